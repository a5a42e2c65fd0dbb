package com.ellazo.eds.utils;

/**
 * A name with its value, as written "name=value" in the DC signature parameters.
 */
public class ElNameValuePair
{
	protected String name;
	protected String value;

	/**
	 * An entry without "=": the whole text is the name and the value is empty.
	 */
	public ElNameValuePair(String name)
	{
		this(name, "");
	}

	public ElNameValuePair(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}

/*
 * Base checked exception with a numeric error code that is zero unless a subclass constructor
 * assigns one.
 */
package com.ellazo.eds.dc;

public class ElDCException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ElDCException()
	{
		super("");
	}
	
	public ElDCException(String text)
	{
		super(text);
	}
	
	protected int errorCode = 0;
	public int getErrorCode()
	{
		return this.errorCode;
	}
}

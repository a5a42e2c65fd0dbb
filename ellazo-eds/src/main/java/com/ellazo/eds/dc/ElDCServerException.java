package com.ellazo.eds.dc;

/**
 * Occurs when the specified message or state is not supported by the component.
 */
public class ElDCServerException extends ElDCException
{
	private static final long serialVersionUID = 1L;

	public ElDCServerException(String text)
	{
		super(text);
		errorCode = 0x0300; // 768;
	}

	/**
	 * Lets the caller set any code in place of the default 0x300.
	 */
	public ElDCServerException(int errCode, String text)
	{
		super(text);
		errorCode = errCode;
	}
}

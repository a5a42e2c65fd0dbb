package com.ellazo.eds.dc;

/**
 * Occurs if the state object is invalid.
 */
public class ElDCAsyncStateException extends ElDCException
{
	private static final long serialVersionUID = 1L;

	public ElDCAsyncStateException(String text)
	{
		super(text);
		// Code 0x100 marks state format errors for callers of getErrorCode.
		errorCode = 0x100; // 256
	}
}

package com.ellazo.eds.dc;

/**
 * Occurs when the message processing fails.
 */
public class ElDCMessageException extends ElDCException
{
	private static final long serialVersionUID = 1L;

	public ElDCMessageException(String text) 
	{
		super(text);	
		// Code 0x200 identifies message processing failures.
		errorCode = 0x200; // 512
	}     
}

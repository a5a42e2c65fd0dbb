package com.ellazo.eds.dc;

/**
 * The operation that an operation request asks for.
 */
public enum ElDCOperation
{
	/** An operation this library does not know. */
	DC_UNKNOWN,

	/** PKCS#7 signing of the request's source (a hash). */
	DC_PKCS7_SIGN;

	/**
	 * These strings are the ones fromString accepts; keep both methods in step.
	 */
	@Override
	public String toString()
	{
		switch (this)
		{
			case DC_PKCS7_SIGN:
				return "PKCS7Sign";

			default:
				return "Unknown";
		}
	}

	/**
	 * Matching ignores case; null and unrecognised strings give DC_UNKNOWN.
	 */
	public static ElDCOperation fromString(String value)
	{
		if (value != null && value.equalsIgnoreCase("PKCS7Sign"))
			return ElDCOperation.DC_PKCS7_SIGN;
		return ElDCOperation.DC_UNKNOWN;
	}
}

package com.ellazo.eds.dc;

/**
 * Chooses PKCS#1 or PKCS#7/CMS output for asynchronous signing.
 */
public enum ElDCAsyncSignMethod {
	/** PKCS#1 signing */
	DC_PKCS1,
	
	/** PKCS#7/CMS signing */
	DC_PKCS7,
}

package com.ellazo.eds.dc.handlers;

import com.ellazo.eds.utils.ElNameValuePair;

import java.util.ArrayList;

/**
 * Checks the signature of a signed request; the caller of the library hands in its own handler.
 */
public abstract class ElDCServerRequestSignatureHandler
{
	/**
	 * The signature type (SigType) that this handler checks; compared ignoring case.
	 */
	public abstract String getName();

	/**
	 * Throws when the signature does not hold.
	 * 
	 * @param aSignature	the signature value
	 * @param aData			canonical bytes of the signed messages
	 * @param aHashAlgorithm	the hash algorithm name (HashAlg)
	 * @param aParams		the signature parameters
	 */
	public abstract void validateSignature(byte[] aSignature, byte[] aData, String aHashAlgorithm, ArrayList<ElNameValuePair> aParams) throws Exception;
}

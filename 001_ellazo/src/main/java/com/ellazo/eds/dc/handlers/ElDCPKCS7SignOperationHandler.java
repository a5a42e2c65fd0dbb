package com.ellazo.eds.dc.handlers;

import com.ellazo.eds.dc.ElDCOperation;
import com.ellazo.eds.dc.ElDCRequestedCertificatesOption;
import com.ellazo.eds.dc.ElDCServerException;
import com.ellazo.eds.dc.messages.ElDCMessageParameter;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Sign operation handler for PKCS7 signing, with its own key stores and one signing certificate
 * and key pair.
 */
public class ElDCPKCS7SignOperationHandler extends ElDCSignOperationHandler {

	protected ArrayList<KeyStore> keyStores;
	protected PrivateKey signingKey;
	protected X509Certificate signingCertificate;
	
	@Override
	public boolean isOperationSupported(ElDCOperation operation, String operationID) {
		// Only the PKCS7 sign operation is considered; every other operation is rejected before
		// the ID is checked.
		boolean result = (operation == ElDCOperation.DC_PKCS7_SIGN);
		if (result) {
			// A missing or empty ID is accepted when acceptedOperationIDs is empty, meaning any ID
			// is allowed. Otherwise it is accepted only if the list contains it.
			if (operationID == null || operationID.length() == 0) {
				result = (acceptedOperationIDs.size() == 0 || indexOfOperationID(operationID) >= 0);
			} else {
				// A given ID must appear in acceptedOperationIDs. With an empty list, "op1" is
				// rejected here, while a null ID would be accepted.
				result = (indexOfOperationID(operationID) >= 0);
			}
		}
		return result;
	}
	
	@Override
	public byte[] sign(
		byte[]                                   data,
		byte[]                                   hashAlgorithm,
        ElDCRequestedCertificatesOption          requestedCertificates,
        ArrayList<ElDCMessageParameter>          signingCertInfo,
        ArrayList<ElDCMessageParameter>          inputParameters,
        ArrayList<ElDCMessageParameter>          keys,
        ArrayList<ElDCMessageParameter>          outputParameters
    ) throws Exception 
	{
		throw new Error("Unresolved compilation problems: \n\tDerValue cannot be resolved to a variable\n\tDerValue cannot be resolved to a variable\n\tDerValue cannot be resolved to a variable\n\tDerValue cannot be resolved to a variable\n\tDerValue cannot be resolved to a variable\n\tDerValue cannot be resolved to a variable\n\tX500Name cannot be resolved to a type\n\tX500Name cannot be resolved\n\tAlgorithmId cannot be resolved to a type\n\tAlgorithmId cannot be resolved to a type\n\tThe method getObjectIdentifier(byte[]) from the type ElDCUtils refers to the missing type ObjectIdentifier\n\tAlgorithmId cannot be resolved to a type\n\tAlgorithmId cannot be resolved to a type\n\tAlgorithmId cannot be resolved to a variable\n\tAlgorithmId cannot be resolved to a type\n\tDerOutputStream cannot be resolved to a type\n");
	}
	
	/**
	 * Null is ignored, and the list is created on the first add. A store already in the list is
	 * not added again.
	 */
	public void addKeyStore(KeyStore keyStore) {
		if (keyStore == null) {
			return;
		}
		if (keyStores == null) {
			keyStores = new ArrayList<>();
		}
		if (!keyStores.contains(keyStore)) {
			keyStores.add(keyStore);
		}
	}
	
	public void removeKeyStore(KeyStore keyStore) {
		// A no-op when the store is null or no store was ever added.
		if (keyStore != null && keyStores != null && keyStores.size() != 0) {
			keyStores.remove(keyStore);
		}
	}
	
	/**
	 * Accepts only an X.509 certificate with an RSA private key. The algorithm name is compared
	 * ignoring case, so "rsa" passes.
	 */
	public void setSigningCertificate(Certificate certificate, Key key) throws ElDCServerException {
		if (!(certificate instanceof X509Certificate)) {
			throw new ElDCServerException("Only X.509 certificates are supported");
		}
		if (!(key instanceof PrivateKey)) {
			throw new ElDCServerException("The key is not a private key");
		}
		if (!key.getAlgorithm().equalsIgnoreCase("RSA")) {
			throw new ElDCServerException("Only RSA keys and certificates are supported");
		}
		// Both fields are assigned only after every check passes, so a rejected pair leaves the
		// previous certificate and key in place.
		signingCertificate = (X509Certificate) certificate;
		signingKey = (PrivateKey) key;
	}
}

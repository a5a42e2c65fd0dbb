/*
 * Builds a detached PKCS#7 signature over a hash that a client sends, using an RSA key and
 * certificate set through setSigningCertificate. sign reads the request's options, collects signed
 * attributes, and either signs the attribute encoding with a hash-with-RSA algorithm or, with no
 * attributes, signs a DigestInfo of the given hash. It then wraps the signature in a SignerInfo
 * and SignedData with no embedded content. Certificates the client asks for are not placed in the
 * return value: they go into the keys list as parameters, the signing certificate first and then
 * any chain or store certificates found in the key stores added through addKeyStore.
 */
package com.ellazo.eds.dc.handlers;

import com.ellazo.eds.dc.ElDCAttributes;
import com.ellazo.eds.dc.ElDCOperation;
import com.ellazo.eds.dc.ElDCRequestedCertificatesOption;
import com.ellazo.eds.dc.ElDCServerException;
import com.ellazo.eds.dc.ElDCUtils;
import com.ellazo.eds.dc.messages.ElDCMessageParameter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import secureblackbox.Base.SBEncoding;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * A simple PKCS&nbsp;#7 sign operation handler.
 */
public class ElDCPKCS7SignOperationHandler extends ElDCSignOperationHandler {
		
	/**
	 * Searched only when DC_CHAIN or DC_ALL_AVAILABLE is requested; stays null until the first
	 * addKeyStore.
	 */
	protected ArrayList <KeyStore> keyStores;
	/**
	 * Set together with signingCertificate by setSigningCertificate; sign refuses to run while
	 * either is null.
	 */
	protected PrivateKey signingKey;
	protected X509Certificate signingCertificate;
	
	@Override
	public boolean isOperationSupported(ElDCOperation operation, String operationID) {
		boolean supported = operation == ElDCOperation.DC_PKCS7_SIGN;
		if(supported){
			if(operationID == null || operationID.length() == 0){
				// An empty or null ID is taken when no IDs are configured, or when that empty
				// value is itself in the list. A non-empty ID must be listed, so with an empty
				// list "op1" is rejected while "" is accepted.
				supported = acceptedOperationIDs.size() == 0 || indexOfOperationID(operationID) >= 0;
			}
			else{
				supported = indexOfOperationID(operationID) >= 0;
			}
		}
		return supported;
	}

	@Override
	public byte[] sign(byte[] data, byte[] hashAlgorithm,
			ElDCRequestedCertificatesOption requestedCertificates,
			ArrayList<ElDCMessageParameter> signingCertInfo,
			ArrayList<ElDCMessageParameter> inputParameters,
			ArrayList<ElDCMessageParameter> keys,
			ArrayList<ElDCMessageParameter> outputParameters) throws Exception {

		System.out.println("data                  = [" + data.length + "]" + ElDCUtils.base16Encode(data));
		System.out.println("hashAlgorithm         = [" + hashAlgorithm.length + "]" +  ElDCUtils.base16Encode(hashAlgorithm));
		System.out.println("requestedCertificates = " +  requestedCertificates.name());
		System.out.println("signingCertInfo       = " +  signingCertInfo.size());
		System.out.println("inputParameters       = " +  inputParameters.size());
		System.out.println("keys                  = " +  keys.size());
		System.out.println("outputParameters      = " +  outputParameters.size());
		
		// A ready-made signature is returned as it stands, and none of the request's signing
		// parameters are read. The certificate from certData is added to keys unless DC_NONE was
		// requested.
		if(signData != null){	// PKCS#7 made elsewhere: answer it as given, with its certificate
			if(certData != null && requestedCertificates != ElDCRequestedCertificatesOption.DC_NONE)
				ElDCUtils.addCertificateToParameters(java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(certData)), keys, "signing-certificate_signokay.kr");
			return signData;
		}
		
		if(signingKey == null || signingCertificate == null){
			throw new ElDCServerException("There is no signing certificate with key available");
		}
		
		ElDCPKCS7SignParameters p7params = new ElDCPKCS7SignParameters();
		// Request options such as which attributes to insert and whether to embed the certificate
		// come from the input parameters.
		p7params.load(inputParameters);
		
		// Add signed attributes if any
		ElDCAttributes signedAttributes = new ElDCAttributes();

		if(p7params.getInsertContentType()){
			byte[] contentType = p7params.getContentType();
			// An insert flag without a value is an error rather than a skipped attribute.
			if(contentType == null){
				throw new ElDCServerException("No required Content Type attribute value provided");
			}
			signedAttributes.add("2A864886F70D010903", DerValue.tag_ObjectId, p7params.getContentType());
		}
		
		if(p7params.getInsertSigningTime()){
			Date signingTime = p7params.getSigningTime();
			if(signingTime == null){
				// The Date is the current instant; the UTC calendar does not change it, and the
				// encoders format it in UTC anyway.
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				signingTime = calendar.getTime();
			}
			
			// The flag chooses between GeneralizedTime (four-digit year) and UTCTime (two-digit
			// year) encoding of the same instant.
			if(p7params.getUseGeneralizedTime()){
				signedAttributes.add("2A864886F70D010905", DerValue.tag_GeneralizedTime, ElDCUtils.getGeneralizedTime(signingTime));
			}
			else{
				signedAttributes.add("2A864886F70D010905", DerValue.tag_UtcTime, ElDCUtils.getUniversalTime(signingTime));
			}
		}
		
		if(p7params.getInsertMessageDigests()){
			// The incoming data is already the hash, so it is used directly as the message digest
			// value.
			signedAttributes.add("2A864886F70D010904", DerValue.tag_OctetString, data);
		}

		if(p7params.getInsertSigningCertificateAttr()){
			// Version 1 carries a SHA-1 hash of the certificate; when forced, version 2 carries a
			// SHA-256 hash.
			if(!p7params.getForceSigningCertificateV2Usage()){
				signedAttributes.add("2A864886F70D010910020C", DerValue.tag_Sequence, ElDCUtils.getSigningCertificateInfo(signingCertificate));
			}
			else{
				signedAttributes.add("2A864886F70D010910022F", DerValue.tag_Sequence, ElDCUtils.getSigningCertificateV2Info(signingCertificate));
			}
		}
				
		signedAttributes.add(p7params.getCustomSignedAttributes());
		// An empty set becomes null so that the SignerInfo carries no signed attributes and the
		// bare hash is signed below.
		if(signedAttributes.size() == 0){
			signedAttributes = null;
		}
		
		byte[] encryptedDigest = null;
		if(signedAttributes == null){
			
			Signature signer = null;
			try {
				// NONEwithRSA pads its input with PKCS#1 v1.5 but does not hash it, so the caller
				// must pass a complete DigestInfo.
				signer = Signature.getInstance("NONEwithRSA");
				signer.initSign(signingKey);
			} catch (NoSuchAlgorithmException e) {
				throw new ElDCServerException(String.format("The specified algorithm is not supported.\nError: %s", e.getMessage()));
			} catch (InvalidKeyException e) {
				throw new ElDCServerException(String.format("The key cannot be used to sign the data.\nError: %s", e.getMessage()));
			}
			
			// The provider is known only after initSign has picked one able to use this key.
			if(signer.getProvider().getName().equals("SunMSCAPI")){
				// Sign the raw hash through the provider's native signHash method

				Method method = null;
				
				String algOID = ElDCUtils.base16Encode(hashAlgorithm);
				String hashName = algOID;
				if(algOID.equals("2A864886F70D0202")){
					hashName = "MD2";
				}
				else if(algOID.equals("2A864886F70D0205")){
					hashName = "MD5";
				}
				else if(algOID.equals("2B0E03021A")){
					hashName = "SHA-1";
				}
				else if(algOID.equals("608648016503040201")){
					hashName = "SHA-256";
				}
				else if(algOID.equals("608648016503040202")){
					hashName = "SHA-384";
				}
				else if(algOID.equals("608648016503040203")){
					hashName = "SHA-512";
				}
				else{
					throw new ElDCServerException(String.format("Unknown hash algorithm: %s", hashName));
				}

				// SHA-2 names are refused when the provider version is below 1.7.
				if(hashName.startsWith("SHA-") && !hashName.equals("SHA-1") && signer.getProvider().getVersion() < 1.7){
					throw new ElDCServerException(String.format("The hash algorithm %s is supported since JRE %s", hashName, "7"));
				}

				// The signature object's inner sigSpi field is read below to reach the provider's
				// signHash.
				if(signer.getProvider().getVersion() < 1.7){
					// Older providers: use a SHA1withRSA instance to get at the native signature object
					signer = Signature.getInstance("SHA1withRSA");
					signer.initSign(signingKey);
				}
				
				long hCrypt = 0;
				method = ElDCUtils.findMethod(signingKey, "getHCryptProvider");
				if(method == null){
					throw new SignatureException(String.format("Failed to call Microsoft CryptoAPI: %s not found", "getHCryptProvider"));
				}
				// The key's native provider and key handles are read reflectively and passed to
				// signHash.
				hCrypt = (Long) method.invoke(signingKey);
				
				long hKey = 0;
				method = ElDCUtils.findMethod(signingKey, "getHCryptKey");
				if(method == null){
					throw new SignatureException(String.format("Failed to call Microsoft CryptoAPI: %s not found", "getHCryptKey"));
				}
				hKey = (Long) method.invoke(signingKey);
				
				
				Field sigSpi = ElDCUtils.findField(signer, "sigSpi");
				if(sigSpi == null){
					throw new SignatureException(String.format("Failed to call Microsoft CryptoAPI: %s not found", "sigSpi"));
				}
				Object rsaSignature = sigSpi.get(signer);

				method = ElDCUtils.findMethod(rsaSignature, "signHash");
				if(method == null){
					throw new SignatureException(String.format("Failed to call Microsoft CryptoAPI: %s not found", "signHash"));
				}
				Object signature = null;
				if(signer.getProvider().getVersion() < 1.7){
					try{
						// signHash with the leading boolean argument
						signature = method.invoke(rsaSignature, new Object[]{false, data, data.length, hashName, hCrypt, hKey});
					}
					catch(IllegalArgumentException e){
						// signHash without the leading boolean argument
						signature = method.invoke(rsaSignature, new Object[]{data, data.length, hashName, hCrypt, hKey});
					}
				}
				else{
					signature = method.invoke(rsaSignature, new Object[]{false, data, data.length, hashName, hCrypt, hKey});
				}
				
				method = ElDCUtils.findMethod(rsaSignature, "convertEndianArray");
				if(method == null){
					throw new SignatureException(String.format("Failed to call Microsoft CryptoAPI: %s not found", "convertEndianArray"));
				}
				// The result of signHash is passed through the provider's convertEndianArray to
				// change its byte order before it is stored as the signature.
				encryptedDigest = (byte[]) method.invoke(rsaSignature, new Object[]{signature});
				
			}
			else{
			
				// Build the DigestInfo structure by hand
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				buffer.write(DerValue.tag_Sequence);
				// Lengths are written as single bytes, so each must stay below 128. With SHA-256,
				// the OID is 9 bytes and the hash 32 bytes, so the outer length is 8 + 9 + 32 = 49
				// and the inner length is 4 + 9 = 13.
				buffer.write(8 + hashAlgorithm.length + data.length);
				buffer.write(DerValue.tag_Sequence);
				buffer.write(4 + hashAlgorithm.length);
				buffer.write(DerValue.tag_ObjectId);
				buffer.write(hashAlgorithm.length);
				buffer.write(hashAlgorithm);
				// The NULL parameters follow the OID inside the AlgorithmIdentifier.
				buffer.write(DerValue.tag_Null);
				buffer.write(0);
				buffer.write(DerValue.tag_OctetString);
				buffer.write(data.length);
				buffer.write(data);
				
				try {
					signer.update(buffer.toByteArray());
					encryptedDigest = signer.sign();
				} catch (SignatureException e) {
					throw new ElDCServerException(String.format("Failed to sign the data.\nError: %s", e.getMessage()));
				}
			}
		}
		else{
			// The signature covers the attributes' DER encoding as a SET OF, and the hash
			// algorithm named in the request is applied to it.
			byte[] signatureInfo = signedAttributes.getDerEncoding();
			
			String signingAlgorithm = ElDCUtils.getSignatureAlgorithmName(hashAlgorithm);
			if(signingAlgorithm == null){
				throw new ElDCServerException(String.format("Unknown hash algorithm: %s", ElDCUtils.base16Encode(hashAlgorithm)));
			}
			
			Signature signature = Signature.getInstance(signingAlgorithm);
			signature.initSign(signingKey);
			signature.update(signatureInfo);
			encryptedDigest = signature.sign();
		}
		
		ElDCAttributes unsignedAttributes = null;
		if(p7params.getCustomUnsignedAttributes().size() != 0){
			
			unsignedAttributes = new ElDCAttributes();
			unsignedAttributes.add(p7params.getCustomUnsignedAttributes());
		}
		X500Name xName = X500Name.asX500Name(signingCertificate.getIssuerX500Principal());
		BigInteger serial = signingCertificate.getSerialNumber();
		AlgorithmId digestAlgId = new AlgorithmId(ElDCUtils.getObjectIdentifier(hashAlgorithm));
		
		AlgorithmId signAlgId = new AlgorithmId(AlgorithmId.RSAEncryption_oid);
		SignerInfo signerInfo = new SignerInfo(xName, serial, digestAlgId, signedAttributes, signAlgId, encryptedDigest, unsignedAttributes);	
		// A data content type with null content makes the SignedData detached: the signed bytes
		// are not embedded.
		ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID, null);
		
		// The certificate is embedded in the SignedData only when the request asks for it. This is
		// apart from the certificates returned through keys.
		PKCS7 p7 = new PKCS7(new AlgorithmId[]{digestAlgId}, contentInfo, p7params.getIncludeCertsToSgnData() ? new X509Certificate[]{signingCertificate} : null, new SignerInfo[]{signerInfo});
		DerOutputStream ds = new DerOutputStream();
		p7.encodeSignedData(ds);
		
		if(requestedCertificates != ElDCRequestedCertificatesOption.DC_NONE){
			// The signing certificate reaches the client as a named parameter in keys, not inside
			// the returned bytes.
			ElDCUtils.addCertificateToParameters(signingCertificate, keys, "signing-certificate_signokay.kr");
			
			System.out.println("Public key = [" +  SBEncoding.base64EncodeArray(signingCertificate.getEncoded(), false) + "]");
		}
		
		if((requestedCertificates == ElDCRequestedCertificatesOption.DC_CHAIN || requestedCertificates == ElDCRequestedCertificatesOption.DC_ALL_AVAILABLE) && keyStores != null && keyStores.size() != 0){
			
			ArrayList <Certificate> selCertificates = new ArrayList<Certificate>();
			KeyStore[] locations = new KeyStore[keyStores.size()];
			keyStores.toArray(locations);
			
			// selectCertificates never returns the signing certificate itself. For DC_CHAIN it
			// stops below the self-signed top-level certificate.
			ElDCUtils.selectCertificates(requestedCertificates, signingCertificate, locations, selCertificates);

			// Other certificates
			for(Certificate cert : selCertificates){

				ElDCUtils.addCertificateToParameters(cert, keys, "certificate_signokay.kr");

				System.out.println("Public key = [" +  SBEncoding.base64EncodeArray(cert.getEncoded(), false) + "]");
			}
		}
		
		String p7Base64;
		p7Base64 = SBEncoding.base64EncodeArray(ds.toByteArray(), false);	
		
		System.out.println("PKCS7 Data= [" + p7Base64 +"]");
		
		return ds.toByteArray();		
		
	}

	/**
	 * Adds another key source.
	 * 
	 * @param keyStore Key store to be used to sign the data
	 */
	public void addKeyStore(KeyStore keyStore){
		// A null store is ignored, and a store already present is not added twice.
		if(keyStore == null){
			return;
		}
		if(keyStores == null){
			keyStores = new ArrayList <KeyStore>();
		}
		if(!keyStores.contains(keyStore)){
			keyStores.add(keyStore);
		}
	}

	/**
	 * Removes a key source.
	 * 
	 * @param keyStore Key store to be removed
	 */
	public void removeKeyStore(KeyStore keyStore){
		// Returns silently when there is nothing to remove.
		if(keyStore == null || keyStores == null || keyStores.size() == 0){
			return;
		}
		keyStores.remove(keyStore);
	}

	/**
	 * Sets the signing certificate + key
	 * 
	 * @param certificate signing certificate
	 * @param key private key
	 * 
	 * @throws ElDCServerException if the certificate is not X.509, the key is not a private key or the key is not an RSA key
	 */
	public void setSigningCertificate(Certificate certificate, Key key) throws ElDCServerException{
		// The checks run before any field is assigned, so a failed call leaves the earlier
		// certificate and key in place.
		if(!(certificate instanceof X509Certificate)){
			throw new ElDCServerException("Only X.509 certificates are supported");
		}
		if(!(key instanceof PrivateKey)){
			throw new ElDCServerException("The key is not a private key");
		}
		if(!key.getAlgorithm().equalsIgnoreCase("RSA")){
			throw new ElDCServerException("Only RSA keys and certificates are supported");
		}
		signingCertificate = (X509Certificate) certificate;
		signingKey = (PrivateKey) key;
	}

}

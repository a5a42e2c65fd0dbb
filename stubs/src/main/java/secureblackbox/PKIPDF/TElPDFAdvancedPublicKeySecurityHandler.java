// Stand-in for the SecureBlackbox TElPDFAdvancedPublicKeySecurityHandler: the PAdES signing and validation settings and results;
// the CMS, timestamp and validation work is done with BouncyCastle (see PAdESCms) and the validator stand-in.
package secureblackbox.PKIPDF;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;

import secureblackbox.Base.SBUtils;
import secureblackbox.Base.TElClientTSPInfo;
import secureblackbox.Base.TElCustomCertStorage;
import secureblackbox.Base.TElX509Certificate;
import secureblackbox.Base.TElX509CertificateValidator;
import secureblackbox.Base.TSBCMSAdvancedSignatureValidity;
import secureblackbox.Base.TSBCertificateValidity;
import secureblackbox.HTTPClient.TElHTTPTSPClient;

public class TElPDFAdvancedPublicKeySecurityHandler {

	private static final int ERROR_CHAIN_VALIDATION_FAILED = 721417;
	/** The stand-in's code for other signing failures. */
	private static final int ERROR_FAILURE = 721409;

	TElCustomCertStorage certStorage;
	TElHTTPTSPClient tspClient;
	TSBPAdESSignatureType padesSignatureType;
	TSBPDFCertValidatorPreparedEvent onCertValidatorPrepared;
	TSBPDFCertValidatorFinishedEvent onCertValidatorFinished;
	String customName;
	int hashAlgorithm;
	boolean autoCollectRevocationInfo;
	boolean ignoreChainValidationErrors;
	Date validationMoment;
	TSBCMSAdvancedSignatureValidity validationDetails = TSBCMSAdvancedSignatureValidity.casvUnknown;
	TElX509Certificate signerCertificate;
	TElClientTSPInfo documentTimestamp;
	final List<TElClientTSPInfo> timestamps = new ArrayList<>();
	final TElDSSRevocationInfo dssRevocationInfo = new TElDSSRevocationInfo();
	byte[] contents;
	byte[] signedContent;
	List<byte[]> dssCrls = new ArrayList<>();
	final List<byte[]> collectedCertificates = new ArrayList<>();
	final List<byte[]> collectedCRLs = new ArrayList<>();
	int lastReason;

	public TElPDFAdvancedPublicKeySecurityHandler() {
	}

	/** Storage with the signing certificate. */
	public void setCertStorage(TElCustomCertStorage certStorage) {
		this.certStorage = certStorage;
	}

	public void setTSPClient(TElHTTPTSPClient tspClient) {
		this.tspClient = tspClient;
	}

	public TSBPAdESSignatureType getPAdESSignatureType() {
		return padesSignatureType;
	}

	public void setPAdESSignatureType(TSBPAdESSignatureType padesSignatureType) {
		this.padesSignatureType = padesSignatureType;
	}

	public void setOnCertValidatorPrepared(TSBPDFCertValidatorPreparedEvent event) {
		this.onCertValidatorPrepared = event;
	}

	public void setOnCertValidatorFinished(TSBPDFCertValidatorFinishedEvent event) {
		this.onCertValidatorFinished = event;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	/** Digest algorithm code (see SBConstants). */
	public int getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setHashAlgorithm(int hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public void setAutoCollectRevocationInfo(boolean autoCollectRevocationInfo) {
		this.autoCollectRevocationInfo = autoCollectRevocationInfo;
	}

	public void setIgnoreChainValidationErrors(boolean ignoreChainValidationErrors) {
		this.ignoreChainValidationErrors = ignoreChainValidationErrors;
	}

	/** The moment at which certificates are validated. */
	public void setValidationMoment(Date validationMoment) {
		this.validationMoment = validationMoment;
	}

	public TSBCMSAdvancedSignatureValidity getValidationDetails() {
		return validationDetails;
	}

	public TElX509Certificate getSignerCertificate() {
		return signerCertificate;
	}

	public TElClientTSPInfo getDocumentTimestamp() {
		return documentTimestamp;
	}

	public int getTimestampCount() {
		return timestamps.size();
	}

	public TElClientTSPInfo getTimestamp(int index) {
		return timestamps.get(index);
	}

	public TElDSSRevocationInfo getDSSRevocationInfo() {
		return dssRevocationInfo;
	}

	// ---- called by the PDF engine stand-in (TElPDFDocument/TElPDFSignature), not by the project ----

	/** The PDF /SubFilter of this handler's signatures. */
	public String getSubFilter() {
		return padesSignatureType == TSBPAdESSignatureType.pastDocumentTimestamp ? "ETSI.RFC3161" : "ETSI.CAdES.detached";
	}

	/** Bytes to reserve for /Contents. */
	public int getReservedSize() {
		return 32768;
	}

	/**
	 * The DER to put into /Contents for signedContent (the byte ranges). Document timestamp: the RFC 3161 token from
	 * the TSP client. Enhanced: validates the signer's chain (events; code 721417 when it fails and chain errors are
	 * not ignored), then a detached CMS with signing-certificate-v2 and the signature timestamp from the TSP client.
	 */
	public byte[] sign(byte[] signedContent, Date signingTime) {
		try {
			if (padesSignatureType == TSBPAdESSignatureType.pastDocumentTimestamp) {
				byte[] token = tspClient.timestamp(signedContent);
				loadToken(new TimeStampToken(PAdESCms.contentInfo(token)));
				return token;
			}
			TElX509Certificate cert = null;
			for (int i = 0; certStorage != null && i < certStorage.getCertificates().size(); i++) {
				if (certStorage.getCertificates().get(i).getPrivateKey() != null) {
					cert = certStorage.getCertificates().get(i);
					break;
				}
			}
			if (cert == null) {
				throw new EElPDFAdvancedPublicKeySecurityHandlerError("No signing certificate with a private key", ERROR_FAILURE);
			}
			signerCertificate = cert;
			clearCollected();
			TSBCertificateValidity validity = checkCertificate(cert, new ArrayList<>(), signingTime != null ? signingTime : new Date());
			if (validity != TSBCertificateValidity.cvOk && !ignoreChainValidationErrors) {
				throw new EElPDFAdvancedPublicKeySecurityHandlerError("Signing certificate chain validation failed: "
						+ validity + " (reason " + lastReason + ")", ERROR_CHAIN_VALIDATION_FAILED);
			}
			CMSSignedData sd = PAdESCms.signDetached(signedContent, cert.getPrivateKey(), cert.getX509(), cert.getChain(), hashAlgorithm);
			return addTimestamp(sd);
		} catch (EElPDFAdvancedPublicKeySecurityHandlerError e) {
			throw e;
		} catch (Exception e) {
			throw new EElPDFAdvancedPublicKeySecurityHandlerError("Signing failed: " + e.getMessage(), ERROR_FAILURE);
		}
	}

	/**
	 * Remote signing: checks that the CMS's message digest is the digest of signedContent and its signature holds,
	 * adds the signature timestamp from the TSP client and returns the DER to put into /Contents.
	 */
	public byte[] completeExternal(byte[] pkcs7, byte[] signedContent) {
		try {
			CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(signedContent), PAdESCms.contentInfo(pkcs7));
			SignerInformation si = PAdESCms.signer(sd);
			X509Certificate cert = PAdESCms.certificate(sd.getCertificates(), si.getSID());
			for (int i = 0; cert == null && certStorage != null && i < certStorage.getCertificates().size(); i++) {
				X509Certificate c = certStorage.getCertificates().get(i).getX509();
				cert = si.getSID().match(new X509CertificateHolder(c.getEncoded())) ? c : null;
			}
			if (cert == null || !PAdESCms.verify(si, cert)) {
				throw new EElPDFAdvancedPublicKeySecurityHandlerError("The PKCS#7 signature does not hold over the document", ERROR_FAILURE);
			}
			signerCertificate = tel(cert);
			hashAlgorithm = PAdESCms.algOf(si.getDigestAlgorithmID().getAlgorithm());
			return addTimestamp(sd);
		} catch (EElPDFAdvancedPublicKeySecurityHandlerError e) {
			throw e;
		} catch (Exception e) {
			throw new EElPDFAdvancedPublicKeySecurityHandlerError("Completing the signature failed: " + e.getMessage(), ERROR_FAILURE);
		}
	}

	/**
	 * Reads one signature of a document: subFilter and /Contents of the field, signedContent = its byte ranges,
	 * the document's DSS certificates and CRLs (DER). Fills the getters.
	 */
	public void load(String subFilter, byte[] contents, byte[] signedContent, List<byte[]> dssCertificates, List<byte[]> dssCrls) {
		this.contents = contents;
		this.signedContent = signedContent;
		this.dssCrls = dssCrls == null ? new ArrayList<>() : dssCrls;
		dssRevocationInfo.getCertificates().certificates.clear();
		for (byte[] der : dssCertificates == null ? new ArrayList<byte[]>() : dssCertificates) {
			TElX509Certificate c = new TElX509Certificate();
			if (c.loadFromBufferAuto(der, 0, der.length, null) == 0) {
				dssRevocationInfo.getCertificates().certificates.add(c);
			}
		}
		timestamps.clear();
		try {
			ContentInfo ci = PAdESCms.contentInfo(contents);
			if ("ETSI.RFC3161".equals(subFilter)) {
				padesSignatureType = TSBPAdESSignatureType.pastDocumentTimestamp;
				loadToken(new TimeStampToken(ci));
			} else {
				padesSignatureType = TSBPAdESSignatureType.pastEnhanced;
				CMSSignedData sd = new CMSSignedData(ci);
				SignerInformation si = PAdESCms.signer(sd);
				hashAlgorithm = PAdESCms.algOf(si.getDigestAlgorithmID().getAlgorithm());
				X509Certificate cert = PAdESCms.certificate(sd.getCertificates(), si.getSID());
				signerCertificate = cert == null ? null : tel(cert);
				for (TimeStampToken t : PAdESCms.timestamps(si)) {
					timestamps.add(info(t));
				}
			}
		} catch (Exception e) {
			validationDetails = TSBCMSAdvancedSignatureValidity.casvCertificateMalformed;
		}
	}

	/**
	 * Validates the loaded (or just made) signature: byte ranges' digest and signature (or the document timestamp's
	 * imprint and signature), signature timestamps, and the chains of the TSA and signer certificates through the
	 * validator events at the validation moment (now when none is set). Sets getValidationDetails(); with
	 * AutoCollectRevocationInfo it collects the chains' certificates and the CRLs used.
	 */
	public boolean validate() {
		clearCollected();
		Date moment = validationMoment != null ? SBUtils.fromUtcClock(validationMoment) : new Date();
		try {
			ContentInfo ci = PAdESCms.contentInfo(contents);
			List<X509Certificate> known = new ArrayList<>();
			for (TElX509Certificate c : dssRevocationInfo.getCertificates().certificates) {
				known.add(c.getX509());
			}
			boolean signatureOk;
			TSBCertificateValidity tsaValidity = TSBCertificateValidity.cvOk;
			int tsaReason = 0;
			TElX509Certificate signer;
			if (padesSignatureType == TSBPAdESSignatureType.pastDocumentTimestamp) {
				TimeStampToken token = new TimeStampToken(ci);
				X509Certificate tsa = PAdESCms.certificate(token.getCertificates(), token.getSID());
				if (tsa == null) {
					validationDetails = TSBCMSAdvancedSignatureValidity.casvSignerNotFound;
					return false;
				}
				known.addAll(PAdESCms.certificates(token.getCertificates()));
				signatureOk = PAdESCms.verifyToken(token, tsa, signedContent);
				signer = tel(tsa);
			} else {
				CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(signedContent), ci);
				SignerInformation si = PAdESCms.signer(sd);
				X509Certificate cert = PAdESCms.certificate(sd.getCertificates(), si.getSID());
				if (cert == null) {
					validationDetails = TSBCMSAdvancedSignatureValidity.casvSignerNotFound;
					return false;
				}
				known.addAll(PAdESCms.certificates(sd.getCertificates()));
				signatureOk = PAdESCms.verify(si, cert);
				for (TimeStampToken t : PAdESCms.timestamps(si)) {
					X509Certificate tsa = PAdESCms.certificate(t.getCertificates(), t.getSID());
					if (tsa == null || !PAdESCms.verifyToken(t, tsa, si.getSignature())) {
						validationDetails = TSBCMSAdvancedSignatureValidity.casvBadTimestamp;
						return false;
					}
					List<X509Certificate> tsaKnown = new ArrayList<>(known);
					tsaKnown.addAll(PAdESCms.certificates(t.getCertificates()));
					TSBCertificateValidity v = checkCertificate(tel(tsa), tsaKnown, moment);
					if (v != TSBCertificateValidity.cvOk && tsaValidity == TSBCertificateValidity.cvOk) {
						tsaValidity = v;
						tsaReason = lastReason;
					}
				}
				signer = tel(cert);
			}
			signerCertificate = signer;
			TSBCertificateValidity validity = checkCertificate(signer, known, moment);
			int reason = lastReason;
			if (validity == TSBCertificateValidity.cvOk) {
				validity = tsaValidity;
				reason = tsaReason;
			}
			validationDetails = !signatureOk ? TSBCMSAdvancedSignatureValidity.casvSignatureCorrupted : details(validity, reason);
			return signatureOk && (validity == TSBCertificateValidity.cvOk || ignoreChainValidationErrors);
		} catch (Exception e) {
			validationDetails = TSBCMSAdvancedSignatureValidity.casvFailure;
			return false;
		}
	}

	/** DER of the chain certificates that validate() (or sign()) collected with AutoCollectRevocationInfo on. */
	public List<byte[]> getCollectedCertificates() {
		return collectedCertificates;
	}

	/** DER of the CRLs that validate() (or sign()) collected with AutoCollectRevocationInfo on. */
	public List<byte[]> getCollectedCRLs() {
		return collectedCRLs;
	}

	private byte[] addTimestamp(CMSSignedData sd) throws Exception {
		timestamps.clear();
		if (tspClient != null) {
			byte[] token = tspClient.timestamp(PAdESCms.signer(sd).getSignature());
			sd = PAdESCms.addTimestamp(sd, token);
			timestamps.add(info(new TimeStampToken(PAdESCms.contentInfo(token))));
		}
		return PAdESCms.der(sd);
	}

	private void loadToken(TimeStampToken token) throws Exception {
		documentTimestamp = info(token);
		signerCertificate = documentTimestamp.getSignerCertificate();
		hashAlgorithm = documentTimestamp.getHashAlgorithm();
	}

	/**
	 * Validates one certificate: a validator goes through the prepared event, validates, and the finished event
	 * gets the result; collects the chain and CRLs when asked. Sets lastReason.
	 */
	private TSBCertificateValidity checkCertificate(TElX509Certificate cert, List<X509Certificate> known, Date moment) {
		TElX509CertificateValidator validator = new TElX509CertificateValidator();
		if (onCertValidatorPrepared != null) {
			// The stub raises both validator events with a null sender, whereas SecureBlackbox
			// passes the handler that raises them as the sender. If the prepared event returns
			// null, validation and revocation collection are skipped, and the result stays
			// cvStorageError.
			validator = onCertValidatorPrepared.callback.tsbpdfCertValidatorPreparedEventCallback(null, validator, cert);
		}
		TSBCertificateValidity validity = TSBCertificateValidity.cvStorageError;
		lastReason = 0;
		if (validator != null) {
			validity = validator.validate(cert, known, dssCrls, moment);
			lastReason = validator.getReason();
			if (autoCollectRevocationInfo) {
				for (X509Certificate c : validator.getValidatedChain()) {
					try {
						addOnce(collectedCertificates, c.getEncoded());
					} catch (Exception e) {
						// a certificate that was parsed encodes again
					}
				}
				for (byte[] crl : validator.getUsedCRLs()) {
					addOnce(collectedCRLs, crl);
				}
			}
		}
		if (onCertValidatorFinished != null) {
			onCertValidatorFinished.callback.tsbpdfCertValidatorFinishedEventCallback(null, validator, cert, validity, lastReason);
		}
		return validity;
	}

	private static TSBCMSAdvancedSignatureValidity details(TSBCertificateValidity validity, int reason) {
		if (validity == TSBCertificateValidity.cvOk) {
			return TSBCMSAdvancedSignatureValidity.casvValid;
		}
		switch (reason) {
		case 2: return TSBCMSAdvancedSignatureValidity.casvCertificateRevoked;
		case 4:
		case 8: return TSBCMSAdvancedSignatureValidity.casvCertificateExpired;
		case 16: return TSBCMSAdvancedSignatureValidity.casvCertificateCorrupted;
		case 32: return TSBCMSAdvancedSignatureValidity.casvUntrustedCA;
		case 128: return TSBCMSAdvancedSignatureValidity.casvRevInfoNotFound;
		default: return TSBCMSAdvancedSignatureValidity.casvChainValidationFailed;
		}
	}

	private void clearCollected() {
		collectedCertificates.clear();
		collectedCRLs.clear();
	}

	private static void addOnce(List<byte[]> list, byte[] der) {
		for (byte[] b : list) {
			if (Arrays.equals(b, der)) {
				return;
			}
		}
		list.add(der);
	}

	private TElClientTSPInfo info(TimeStampToken token) throws Exception {
		X509Certificate tsa = PAdESCms.certificate(token.getCertificates(), token.getSID());
		for (int i = 0; tsa == null && i < dssRevocationInfo.getCertificates().certificates.size(); i++) {
			X509Certificate c = dssRevocationInfo.getCertificates().certificates.get(i).getX509();
			tsa = token.getSID().match(new X509CertificateHolder(c.getEncoded())) ? c : null;
		}
		return new TElClientTSPInfo(token.getTimeStampInfo().getGenTime(),
				PAdESCms.algOf(token.getTimeStampInfo().getMessageImprintAlgOID()), tsa == null ? null : tel(tsa));
	}

	private static TElX509Certificate tel(X509Certificate cert) throws Exception {
		TElX509Certificate c = new TElX509Certificate();
		byte[] der = cert.getEncoded();
		c.loadFromBufferAuto(der, 0, der.length, null);
		return c;
	}
}

// Stand-in for the SecureBlackbox TElX509CertificateValidator: the validation settings the project sets, and the chain validation they steer (JDK and BouncyCastle).
package secureblackbox.Base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class TElX509CertificateValidator {

	final List<TElCustomCertStorage> trustedCertificates = new ArrayList<>();
	boolean checkCRL;
	boolean checkOCSP;
	boolean forceCompleteChainValidationForTrusted;
	boolean ignoreSystemTrust;
	boolean mandatoryCRLCheck;
	boolean mandatoryOCSPCheck;
	boolean useSystemStorages;
	boolean validateInvalidCertificates;
	private int reason;
	private final List<X509Certificate> chain = new ArrayList<>();
	private final List<byte[]> crls = new ArrayList<>();

	public void addTrustedCertificates(TElCustomCertStorage storage) {
		trustedCertificates.add(storage);
	}

	public void setCheckCRL(boolean value) {
		checkCRL = value;
	}

	public void setCheckOCSP(boolean value) {
		checkOCSP = value;
	}

	public void setForceCompleteChainValidationForTrusted(boolean value) {
		forceCompleteChainValidationForTrusted = value;
	}

	public void setIgnoreSystemTrust(boolean value) {
		ignoreSystemTrust = value;
	}

	public void setMandatoryCRLCheck(boolean value) {
		mandatoryCRLCheck = value;
	}

	public void setMandatoryOCSPCheck(boolean value) {
		mandatoryOCSPCheck = value;
	}

	public void setUseSystemStorages(boolean value) {
		useSystemStorages = value;
	}

	public void setValidateInvalidCertificates(boolean value) {
		validateInvalidCertificates = value;
	}

	// ---- stand-in plumbing: the PAdES handler stand-in validates through these (OCSP settings are only kept) ----

	/**
	 * Validates cert at moment with the settings made (the prepared event makes them): builds the chain from known
	 * (certificates of the signature and the DSS), the certificate's own PFX chain, the trusted certificates and,
	 * with UseSystemStorages, the JVM's default trust store (a trust anchor unless IgnoreSystemTrust); checks each
	 * certificate's validity period at moment and, with CheckCRL, the CRL from its distribution point (else one of
	 * knownCrls, DER). getReason() then gives the reason bit: 2 revoked, 4 not yet valid, 8 expired, 16 bad
	 * signature, 32 issuer not found or not trusted, 128 CRL not available while mandatory, 8192 chain loop.
	 */
	public TSBCertificateValidity validate(TElX509Certificate cert, List<X509Certificate> known, List<byte[]> knownCrls,
			Date moment) {
		reason = 0;
		chain.clear();
		crls.clear();
		List<X509Certificate> anchors = new ArrayList<>();
		for (TElCustomCertStorage storage : trustedCertificates) {
			for (TElX509Certificate c : storage.getCertificates()) {
				anchors.add(c.getX509());
			}
		}
		List<X509Certificate> pool = new ArrayList<>(known);
		pool.addAll(cert.getChain());
		pool.addAll(anchors);
		if (useSystemStorages) {
			List<X509Certificate> system = systemCertificates();
			pool.addAll(system);
			if (!ignoreSystemTrust) {
				anchors.addAll(system);
			}
		}
		X509Certificate cur = cert.getX509();
		chain.add(cur);
		boolean trusted = false;
		while (true) {
			trusted |= anchors.contains(cur);
			if ((trusted && !forceCompleteChainValidationForTrusted) || selfSigned(cur)) {
				reason = selfSigned(cur) && !signedBy(cur, cur) ? 16 : 0;
				break;
			}
			X509Certificate issuer = null;
			boolean nameFound = false;
			for (X509Certificate c : pool) {
				if (c.getSubjectX500Principal().equals(cur.getIssuerX500Principal())) {
					nameFound = true;
					if (signedBy(cur, c)) {
						issuer = c;
						break;
					}
				}
			}
			if (issuer == null) {
				reason = trusted ? 0 : nameFound ? 16 : 32;
				break;
			}
			if (chain.contains(issuer)) {
				reason = 8192;
				break;
			}
			chain.add(issuer);
			cur = issuer;
		}
		if (reason == 32 || (reason == 0 && !trusted)) {
			reason = 32;
			return TSBCertificateValidity.cvChainUnvalidated;
		}
		if (reason != 0) {
			return TSBCertificateValidity.cvInvalid;
		}
		for (int i = 0; i < chain.size() && (reason == 0 || validateInvalidCertificates); i++) {
			X509Certificate c = chain.get(i);
			int r = moment.before(c.getNotBefore()) ? 4 : moment.after(c.getNotAfter()) ? 8 : 0;
			if (checkCRL && i + 1 < chain.size() && (r == 0 || validateInvalidCertificates)) {
				int crl = crlCheck(c, chain.get(i + 1), knownCrls, moment);
				r = r == 0 ? crl : r;
			}
			reason = reason == 0 ? r : reason;
		}
		return reason == 0 ? TSBCertificateValidity.cvOk : TSBCertificateValidity.cvInvalid;
	}

	/** Reason bit of the last validate() (0 when valid). */
	public int getReason() {
		return reason;
	}

	/** The chain that the last validate() built, from the certificate up. */
	public List<X509Certificate> getValidatedChain() {
		return chain;
	}

	/** DER of the CRLs that the last validate() used. */
	public List<byte[]> getUsedCRLs() {
		return crls;
	}

	/** 0, 2 (revoked at moment) or 128 (no CRL while the check is mandatory). */
	private int crlCheck(X509Certificate cert, X509Certificate issuer, List<byte[]> knownCrls, Date moment) {
		X509CRL crl = null;
		for (String url : crlUrls(cert)) {
			crl = issuedBy(fetch(url), issuer);
			if (crl != null) {
				break;
			}
		}
		for (int i = 0; crl == null && i < knownCrls.size(); i++) {
			crl = issuedBy(knownCrls.get(i), issuer);
		}
		if (crl == null) {
			return mandatoryCRLCheck ? 128 : 0;
		}
		try {
			crls.add(crl.getEncoded());
		} catch (Exception e) {
			return 128;
		}
		X509CRLEntry entry = crl.getRevokedCertificate(cert);
		return entry != null && !entry.getRevocationDate().after(moment) ? 2 : 0;
	}

	private static X509CRL issuedBy(byte[] der, X509Certificate issuer) {
		try {
			X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
			crl.verify(issuer.getPublicKey());
			return crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()) ? crl : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The body of an HTTP GET of url, or null. */
	private static byte[] fetch(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(10000);
			if (con.getResponseCode() != 200) {
				return null;
			}
			try (InputStream in = con.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** The http(s) URLs of the certificate's CRL distribution points. */
	private static List<String> crlUrls(X509Certificate cert) {
		List<String> urls = new ArrayList<>();
		byte[] ext = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
		if (ext == null) {
			return urls;
		}
		try {
			for (DistributionPoint dp : CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext)).getDistributionPoints()) {
				DistributionPointName name = dp.getDistributionPoint();
				if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
					continue;
				}
				for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames()) {
					if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
						String url = ((ASN1IA5String) gn.getName()).getString();
						if (url.startsWith("http")) {
							urls.add(url);
						}
					}
				}
			}
		} catch (Exception e) {
			// an unreadable extension names no URL
		}
		return urls;
	}

	private static boolean selfSigned(X509Certificate cert) {
		return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
	}

	private static boolean signedBy(X509Certificate cert, X509Certificate issuer) {
		try {
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The certificates of the JVM's default trust store (javax.net.ssl.trustStore, else cacerts). */
	private static List<X509Certificate> systemCertificates() {
		List<X509Certificate> list = new ArrayList<>();
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					list.addAll(Arrays.asList(((X509TrustManager) tm).getAcceptedIssuers()));
				}
			}
		} catch (Exception e) {
			// no default trust store: no system certificates
		}
		return list;
	}
}

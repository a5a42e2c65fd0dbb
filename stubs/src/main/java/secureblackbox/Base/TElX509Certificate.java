// Stand-in for the SecureBlackbox TElX509Certificate: loads a certificate (PEM, DER or PFX) with the JDK and BouncyCastle.
package secureblackbox.Base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Loads one certificate from a byte range and keeps it, its private key and its further chain
 * certificates. loadFromBufferAuto treats the data as PEM when "-----BEGIN" appears in its first
 * 4096 bytes; otherwise it tries DER through the JDK and falls back to PKCS#12 when that throws.
 * Each loader stores its result through set only once loading has succeeded, so a failing load
 * returns its code and leaves the earlier state in place. The name getters report only the first
 * CN of the subject or issuer.
 */
public class TElX509Certificate {

	/** Result code: the password does not open the data. */
	static final int ERROR_INVALID_PASSWORD = 7955;
	/** Result code: the data is no certificate in a known format. */
	static final int ERROR_INVALID_DATA = 7937;

	private X509Certificate x509;
	private PrivateKey privateKey;
	private List<X509Certificate> chain = Collections.emptyList();

	public TElX509Certificate() {
	}

	/** Loads PEM, DER or PFX data; 0 on success, 7955 for a wrong password, another nonzero code otherwise. */
	public int loadFromBufferAuto(byte[] buffer, int offset, int length, String password) {
		byte[] data = Arrays.copyOfRange(buffer, offset, offset + length);
		if (new String(data, 0, Math.min(data.length, 4096), StandardCharsets.ISO_8859_1).contains("-----BEGIN")) {
			return loadPEM(data, password);
		}
		try {
			set((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data)), null, null);
			return 0;
		} catch (Exception e) {
			return loadFromBufferPFX(data, 0, data.length, password);
		}
	}

	/** Loads PFX (PKCS#12) data: the first key entry with its chain, or else the first certificate. */
	public int loadFromBufferPFX(byte[] buffer, int offset, int length, String password) {
		char[] pwd = password == null ? new char[0] : password.toCharArray();
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(buffer, offset, length), pwd);
			X509Certificate firstCert = null;
			for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (ks.isKeyEntry(alias)) {
					Certificate[] certs = ks.getCertificateChain(alias);
					List<X509Certificate> rest = new ArrayList<>();
					for (int i = 1; certs != null && i < certs.length; i++) {
						rest.add((X509Certificate) certs[i]);
					}
					set((X509Certificate) ks.getCertificate(alias), (PrivateKey) ks.getKey(alias, pwd), rest);
					return 0;
				}
				if (firstCert == null && ks.getCertificate(alias) != null) {
					firstCert = (X509Certificate) ks.getCertificate(alias);
				}
			}
			if (firstCert == null) {
				return ERROR_INVALID_DATA;
			}
			set(firstCert, null, null);
			return 0;
		} catch (UnrecoverableKeyException e) {
			return ERROR_INVALID_PASSWORD;
		} catch (Exception e) {
			return e.getCause() instanceof UnrecoverableKeyException ? ERROR_INVALID_PASSWORD : ERROR_INVALID_DATA;
		}
	}

	/** PEM: the first certificate, further certificates as chain, and a (possibly encrypted) private key. */
	private int loadPEM(byte[] data, String password) {
		char[] pwd = password == null ? new char[0] : password.toCharArray();
		BouncyCastleProvider bc = new BouncyCastleProvider();
		JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter().setProvider(bc);
		List<X509Certificate> certs = new ArrayList<>();
		PrivateKey key = null;
		try (PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.US_ASCII))) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
				if (o instanceof X509CertificateHolder) {
					certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(((X509CertificateHolder) o).getEncoded())));
				} else if (o instanceof PrivateKeyInfo) {
					key = keyConverter.getPrivateKey((PrivateKeyInfo) o);
				} else if (o instanceof PEMKeyPair) {
					key = keyConverter.getKeyPair((PEMKeyPair) o).getPrivate();
				} else if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
					try {
						key = keyConverter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) o)
								.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(bc).build(pwd)));
					} catch (Exception e) {
						return ERROR_INVALID_PASSWORD;
					}
				} else if (o instanceof PEMEncryptedKeyPair) {
					try {
						key = keyConverter.getKeyPair(((PEMEncryptedKeyPair) o)
								.decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider(bc).build(pwd))).getPrivate();
					} catch (Exception e) {
						return ERROR_INVALID_PASSWORD;
					}
				}
			}
		} catch (Exception e) {
			return ERROR_INVALID_DATA;
		}
		if (certs.isEmpty()) {
			return ERROR_INVALID_DATA;
		}
		set(certs.get(0), key, certs.subList(1, certs.size()));
		return 0;
	}

	private void set(X509Certificate cert, PrivateKey key, List<X509Certificate> rest) {
		this.x509 = cert;
		this.privateKey = key;
		this.chain = rest == null ? Collections.emptyList() : new ArrayList<>(rest);
	}

	/** DER encoding of the certificate. */
	public byte[] getCertificateBinary() {
		try {
			return x509.getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public TName getSubjectName() {
		return toName(x509.getSubjectX500Principal());
	}

	public TName getIssuerName() {
		return toName(x509.getIssuerX500Principal());
	}

	private static TName toName(X500Principal principal) {
		TName name = new TName();
		RDN[] rdns = X500Name.getInstance(principal.getEncoded()).getRDNs(BCStyle.CN);
		if (rdns.length > 0) {
			Object value = rdns[0].getFirst().getValue();
			name.CommonName = value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
		}
		return name;
	}

	/** The loaded certificate (null before a successful load). */
	public X509Certificate getX509() {
		return x509;
	}

	/** The private key from the PFX/PEM data, or null. */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/** The further certificates of the PFX/PEM chain (without this certificate). */
	public List<X509Certificate> getChain() {
		return chain;
	}
}

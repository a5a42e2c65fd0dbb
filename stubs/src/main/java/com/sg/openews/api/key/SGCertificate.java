// Stand-in for the SG OpenEWS crypto API (com.sg.openews.api), written from the project's callers only.
package com.sg.openews.api.key;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate. Validity dates are given as yyyyMMddHHmmss in the default time zone.
 */
public class SGCertificate {

	private final X509Certificate cert;

	SGCertificate(X509Certificate cert) {
		this.cert = cert;
	}

	/** The java.security certificate behind this one. */
	public X509Certificate getX509Certificate() {
		return cert;
	}

	/** Subject DN in RFC 2253 form, e.g. "CN=Hong,O=Ellazo,C=KR". */
	public String getSubjectDN() {
		return cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
	}

	public String getStartDate() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(cert.getNotBefore());
	}

	public String getEndDate() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(cert.getNotAfter());
	}

	/** e.g. "SHA256withRSA". */
	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	public SGCertificateExtension getExtension() {
		return new SGCertificateExtension(cert);
	}
}

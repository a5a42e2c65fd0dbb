// Stand-in for the SG OpenEWS crypto API (com.sg.openews.api), written from the project's callers only.
package com.sg.openews.api.key;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import com.sg.openews.api.exception.SGCryptoException;

public class SGCertificateFactory {

	public static SGCertificateFactory getInstance() {
		return new SGCertificateFactory();
	}

	/** Parses a DER (or PEM) encoded X.509 certificate. */
	public SGCertificate generateCertificate(byte[] certBytes) throws SGCryptoException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return new SGCertificate((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes)));
		} catch (CertificateException e) {
			throw new SGCryptoException("failed to decode the certificate", e);
		}
	}
}

// Stand-in for the SG OpenEWS crypto API (com.sg.openews.api), written from the project's callers only.
// The real name of this type is not visible to the callers; SGCertificateExtension is the stand-in's choice.
package com.sg.openews.api.key;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

/**
 * Extensions of an SGCertificate.
 */
public class SGCertificateExtension {

	private final X509Certificate cert;

	SGCertificateExtension(X509Certificate cert) {
		this.cert = cert;
	}

	/**
	 * The subject alternative name: key "email" holds the first rfc822Name. Empty when the
	 * certificate has no such entry.
	 */
	public Hashtable<String, String> getSubjectAltName() throws CertificateParsingException {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		Collection<List<?>> names = cert.getSubjectAlternativeNames();
		if (names != null) {
			for (List<?> name : names) {
				if (((Integer) name.get(0)) == 1 && !ht.containsKey("email")) {
					ht.put("email", (String) name.get(1));
				}
			}
		}
		return ht;
	}
}

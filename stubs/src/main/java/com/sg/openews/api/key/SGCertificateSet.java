// Stand-in for the SG OpenEWS crypto API (com.sg.openews.api), written from the project's callers only.
package com.sg.openews.api.key;

/**
 * A signer's certificate and private key.
 */
public class SGCertificateSet {

	private SGCertificate signCertificate;
	private SGPrivateKey signPrivateKey;

	public SGCertificate getSignCertificate() {
		return signCertificate;
	}

	public void setSignCertificate(SGCertificate signCertificate) {
		this.signCertificate = signCertificate;
	}

	public SGPrivateKey getSignPrivateKey() {
		return signPrivateKey;
	}

	public void setSignPrivateKey(SGPrivateKey signPrivateKey) {
		this.signPrivateKey = signPrivateKey;
	}
}

// Stand-in for the SG OpenEWS crypto API (com.sg.openews.api), written from the project's callers only.
package com.sg.openews.api.key;

import java.security.PrivateKey;

public class SGPrivateKey {

	private final PrivateKey key;

	SGPrivateKey(PrivateKey key) {
		this.key = key;
	}

	/** The java.security key behind this one. */
	public PrivateKey getPrivateKey() {
		return key;
	}
}

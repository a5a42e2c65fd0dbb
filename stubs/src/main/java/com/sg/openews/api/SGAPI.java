// Stand-in for the SG OpenEWS crypto API (com.sg.openews.api), written from the project's callers only.
package com.sg.openews.api;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Library start-up. The stand-in registers the BouncyCastle provider that its key and certificate
 * classes use.
 */
public class SGAPI {

	public static void init() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}

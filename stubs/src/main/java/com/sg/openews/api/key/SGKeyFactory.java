// Stand-in for the SG OpenEWS crypto API (com.sg.openews.api), written from the project's callers only.
package com.sg.openews.api.key;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import com.sg.openews.api.exception.SGCryptoException;

public class SGKeyFactory {

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	public static SGKeyFactory getInstance() {
		return new SGKeyFactory();
	}

	/**
	 * Decrypts a DER encoded, password-encrypted PKCS#8 private key (EncryptedPrivateKeyInfo, e.g.
	 * PBES2). A wrong password or a key in another form throws SGCryptoException.
	 */
	public SGPrivateKey generatePrivate(byte[] keyBytes, String password) throws SGCryptoException {
		try {
			PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(keyBytes);
			return new SGPrivateKey(new JcaPEMKeyConverter().getPrivateKey(info.decryptPrivateKeyInfo(
					new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(password.toCharArray()))));
		} catch (Exception e) {
			throw new SGCryptoException("failed to decrypt the private key", e);
		}
	}
}

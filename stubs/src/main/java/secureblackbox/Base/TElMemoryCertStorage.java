// Stand-in for the SecureBlackbox TElMemoryCertStorage: a certificate list loaded from PEM.
package secureblackbox.Base;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;

public class TElMemoryCertStorage extends TElCustomCertStorage {

	public TElMemoryCertStorage() {
	}

	/** Adds every certificate of the PEM stream; a null or empty stream adds none. Password and flags are unused. */
	public void loadFromStreamPEM(InputStream in, String password, int flags) {
		if (in == null) {
			return;
		}
		try (PEMParser parser = new PEMParser(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
			for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
				if (o instanceof X509CertificateHolder) {
					byte[] der = ((X509CertificateHolder) o).getEncoded();
					TElX509Certificate cert = new TElX509Certificate();
					if (cert.loadFromBufferAuto(der, 0, der.length, null) == 0) {
						add(cert, false);
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

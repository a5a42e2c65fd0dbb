// Stand-in for the SecureBlackbox SBUtils unit: only the members that the project calls.
package secureblackbox.Base;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;

public class SBUtils {

	/** This stand-in never accepts a licence key: every key is refused. */
	public static void setLicenseKey(String key) {
		throw new RuntimeException("The licence key is refused: this stand-in accepts no licence key");
	}

	/** Reads the stream to its end (the count argument is ignored, callers pass 0). */
	public static byte[] streamToBuffer(InputStream in, int count) {
		try {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The current moment. */
	public static Date utcNow() {
		return new Date();
	}
}

// Stand-in for the SecureBlackbox SBUtils unit: only the members that the project calls.
package secureblackbox.Base;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.TimeZone;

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

	/**
	 * The current moment as UTC wall-clock time: the library's dates read the UTC clock as if it were local
	 * time, which is why its callers add the local zone's offset before showing them.
	 */
	public static Date utcNow() {
		return toUtcClock(new Date());
	}

	/** An instant as UTC wall-clock time (see utcNow); the stand-in classes give their dates in this form. */
	public static Date toUtcClock(Date instant) {
		return instant == null ? null : new Date(instant.getTime() - TimeZone.getDefault().getOffset(instant.getTime()));
	}

	/** The instant of a UTC wall-clock date (see utcNow). */
	public static Date fromUtcClock(Date utc) {
		if (utc == null) {
			return null;
		}
		long t = utc.getTime();
		return new Date(t + TimeZone.getDefault().getOffset(t + TimeZone.getDefault().getOffset(t)));
	}
}

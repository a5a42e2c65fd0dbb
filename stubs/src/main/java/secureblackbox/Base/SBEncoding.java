// Stand-in for SecureBlackbox's SBEncoding unit (the library is not served by any registry): only the member that the project calls.
package secureblackbox.Base;

import java.util.Base64;

public class SBEncoding {

	/** Base64 of the whole array; with wrapLines true the text is broken into lines of 64 characters. */
	public static String base64EncodeArray(byte[] data, boolean wrapLines) {
		if (wrapLines) {
			return Base64.getMimeEncoder(64, "\r\n".getBytes()).encodeToString(data);
		}
		return Base64.getEncoder().encodeToString(data);
	}
}

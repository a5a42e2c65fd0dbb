// Stand-in for the SecureBlackbox SBHTTPOCSPClient unit: only the member that the project calls.
package secureblackbox.HTTPClient;

public class SBHTTPOCSPClient {

	/** No-op: the stand-in needs no registration. */
	public static void registerHTTPOCSPClientFactory() {
	}
}

// Stand-in for the SecureBlackbox SBHTTPCertRetriever unit: only the member that the project calls.
package secureblackbox.HTTPClient;

public class SBHTTPCertRetriever {

	/** No-op: the stand-in needs no registration. */
	public static void registerHTTPCertificateRetrieverFactory() {
	}
}

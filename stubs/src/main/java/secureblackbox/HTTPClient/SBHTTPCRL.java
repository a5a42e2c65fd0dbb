// Stand-in for the SecureBlackbox SBHTTPCRL unit: only the member that the project calls.
package secureblackbox.HTTPClient;

public class SBHTTPCRL {

	/** No-op: the stand-in needs no registration. */
	public static void registerHTTPCRLRetrieverFactory() {
	}
}

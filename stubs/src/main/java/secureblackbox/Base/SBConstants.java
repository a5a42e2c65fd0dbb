// Stand-in for the SecureBlackbox SBConstants unit: only the member that the project calls.
package secureblackbox.Base;

public class SBConstants {

	public static final int SB_ALGORITHM_DGST_SHA1 = 28929;
	public static final int SB_ALGORITHM_DGST_SHA256 = 28932;
	public static final int SB_ALGORITHM_DGST_SHA384 = 28933;
	public static final int SB_ALGORITHM_DGST_SHA512 = 28934;

	/** Name of a digest algorithm code; "" for a code this stand-in does not know. */
	public static String getAlgorithmNameByAlgorithm(int algorithm) {
		switch (algorithm) {
		case SB_ALGORITHM_DGST_SHA1: return "SHA1";
		case SB_ALGORITHM_DGST_SHA256: return "SHA256";
		case SB_ALGORITHM_DGST_SHA384: return "SHA384";
		case SB_ALGORITHM_DGST_SHA512: return "SHA512";
		default: return "";
		}
	}

	/** Stand-in plumbing: the JCA digest name of a digest code (SHA-256 for a code this stand-in does not know). */
	public static String digestName(int algorithm) {
		switch (algorithm) {
		case SB_ALGORITHM_DGST_SHA1: return "SHA-1";
		case SB_ALGORITHM_DGST_SHA384: return "SHA-384";
		case SB_ALGORITHM_DGST_SHA512: return "SHA-512";
		default: return "SHA-256";
		}
	}
}

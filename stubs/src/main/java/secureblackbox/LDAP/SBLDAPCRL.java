// Stand-in for the SecureBlackbox SBLDAPCRL unit: only the member that the project calls.
package secureblackbox.LDAP;

public class SBLDAPCRL {

	/** No-op: the stand-in needs no registration. */
	public static void registerLDAPCRLRetrieverFactory() {
	}
}

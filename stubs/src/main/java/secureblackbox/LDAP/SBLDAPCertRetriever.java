// Stand-in for the SecureBlackbox SBLDAPCertRetriever unit: only the member that the project calls.
package secureblackbox.LDAP;

public class SBLDAPCertRetriever {

	/** No-op: the stand-in needs no registration. */
	public static void registerLDAPCertificateRetrieverFactory() {
	}
}

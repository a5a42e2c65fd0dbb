// Stand-in for the SecureBlackbox X.509 name holder returned by TElX509Certificate.getSubjectName/getIssuerName.
package secureblackbox.Base;

public class TName {

	/** Common name (CN) of the X.509 name; null when the name has none. */
	public String CommonName;
}

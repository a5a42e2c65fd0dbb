// Stand-in for the SecureBlackbox TElHTTPRequestParams: the request settings the project sets (basic authentication).
package secureblackbox.HTTPClient;

public class TElHTTPRequestParams {

	String username;
	String password;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}

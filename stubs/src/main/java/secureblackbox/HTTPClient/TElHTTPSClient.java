// Stand-in for the SecureBlackbox TElHTTPSClient: an HTTP(S) client holding its request parameters (java.net underneath).
package secureblackbox.HTTPClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class TElHTTPSClient {

	private final TElHTTPRequestParams requestParameters = new TElHTTPRequestParams();

	public TElHTTPSClient() {
	}

	public TElHTTPRequestParams getRequestParameters() {
		return requestParameters;
	}

	/** Stand-in plumbing: POSTs body to url (Basic authentication when a user name is set); the answer's body, or IOException for a status other than 200. */
	public byte[] post(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", contentType);
		if (requestParameters.username != null && !requestParameters.username.isEmpty()) {
			String pass = requestParameters.password == null ? "" : requestParameters.password;
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((requestParameters.username + ":" + pass).getBytes(StandardCharsets.UTF_8)));
		}
		try (OutputStream out = con.getOutputStream()) {
			out.write(body);
		}
		if (con.getResponseCode() != 200) {
			throw new IOException("HTTP " + con.getResponseCode() + " from " + url);
		}
		try (InputStream in = con.getInputStream()) {
			return in.readAllBytes();
		}
	}
}

// Stand-in for the SecureBlackbox TElHTTPTSPClient: a timestamp (RFC 3161) client over HTTP, done with BouncyCastle.
package secureblackbox.HTTPClient;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

import secureblackbox.Base.SBConstants;

public class TElHTTPTSPClient {

	TElHTTPSClient httpClient;
	int hashAlgorithm;
	String url;

	public TElHTTPTSPClient() {
	}

	public void setHTTPClient(TElHTTPSClient httpClient) {
		this.httpClient = httpClient;
	}

	/** Digest algorithm code of the timestamp request (see SBConstants). */
	public void setHashAlgorithm(int hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public void setURL(String url) {
		this.url = url;
	}

	/**
	 * Stand-in plumbing: asks the TSA at the URL (HTTP POST through the HTTP client, with its Basic authentication)
	 * for a timestamp over the digest of data (SBConstants.digestName of the hash algorithm code) and returns the
	 * token (DER ContentInfo). Throws IllegalStateException when the TSA fails or answers badly.
	 */
	public byte[] timestamp(byte[] data) {
		try {
			String name = SBConstants.digestName(hashAlgorithm);
			TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
			gen.setCertReq(true);
			TimeStampRequest req = gen.generate(new DefaultDigestAlgorithmIdentifierFinder().find(name).getAlgorithm(),
					MessageDigest.getInstance(name).digest(data), new BigInteger(64, new SecureRandom()));
			TElHTTPSClient client = httpClient != null ? httpClient : new TElHTTPSClient();
			TimeStampResponse resp = new TimeStampResponse(client.post(url, "application/timestamp-query", req.getEncoded()));
			resp.validate(req);
			if (resp.getTimeStampToken() == null) {
				throw new IllegalStateException("TSA refused the request: status " + resp.getStatus() + " " + resp.getStatusString());
			}
			return resp.getTimeStampToken().getEncoded();
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Timestamp from " + url + " failed: " + e.getMessage(), e);
		}
	}
}

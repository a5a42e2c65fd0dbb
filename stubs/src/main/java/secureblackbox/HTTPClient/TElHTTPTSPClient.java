// Stand-in for the SecureBlackbox TElHTTPTSPClient: a timestamp (RFC 3161) client over HTTP, done with BouncyCastle.
package secureblackbox.HTTPClient;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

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
	 * for a timestamp over the digest of data (SHA-1/384/512 for 28929/28933/28934, else SHA-256) and returns the
	 * token (DER ContentInfo). Throws IllegalStateException when the TSA fails or answers badly.
	 */
	public byte[] timestamp(byte[] data) {
		try {
			String name = hashAlgorithm == 28929 ? "SHA-1" : hashAlgorithm == 28933 ? "SHA-384" : hashAlgorithm == 28934 ? "SHA-512" : "SHA-256";
			TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
			gen.setCertReq(true);
			TimeStampRequest req = gen.generate(hashAlgorithm == 28929 ? OIWObjectIdentifiers.idSHA1
					: hashAlgorithm == 28933 ? NISTObjectIdentifiers.id_sha384
					: hashAlgorithm == 28934 ? NISTObjectIdentifiers.id_sha512 : NISTObjectIdentifiers.id_sha256,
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

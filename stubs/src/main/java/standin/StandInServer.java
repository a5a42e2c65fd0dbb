/*
 * Stand-in for the outside servers the signing jobs call: an RFC 3161 timestamp authority (behind
 * HTTP Basic authentication) and the CA's CRL distribution point. Used by the tests and for trying
 * the library. It also makes, in its folder, a root CA, signer certificates and an eds.properties.
 *
 * Port: the CRL distribution point URL in the issued certificates is fixed at the first start in a
 * folder. Later starts reuse the saved port (standin.port) if it is free; otherwise they take the
 * requested/free port and rewrite eds.properties only, so CRL fetches then fail until the folder
 * is deleted and made again.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	public static final String HOST = "127.0.0.1";
	public static final String PASSWORD = "1234"; // signer.pfx, revoked.pfx, signer.key, ca.p12
	public static final String TSA_USERNAME = "tsa-user", TSA_PASSWORD = "tsa-pass";
	public static final String SIGN_TSA_USERNAME = "sign-tsa-user", SIGN_TSA_PASSWORD = "sign-tsa-pass";
	/**
	 * A day in milliseconds (86,400,000). Because DAY is a long, products such as 3650 * DAY
	 * (315,360,000,000) stay in long range instead of overflowing int.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Shared by serial() for every certificate serial and every timestamp token serial.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private final File folder;
	/**
	 * Set only inside run(). getPort(), url() and stop() read it, so they work only after start()
	 * has returned.
	 */
	private HttpServer http;
	/**
	 * Filled either by makeAll() on a first start or from ca.p12 on later starts. sign(),
	 * makeCrl() and the timestamp handler all need them set.
	 */
	private PrivateKey caKey, tsaKey;
	private X509Certificate caCert, tsaCert;
	/**
	 * Encoded CRL made at each start and served unchanged by the /crl/ca.crl handler.
	 */
	private byte[] crl;

	/**
	 * Private, so instances come only from start(), which always runs run() before returning.
	 */
	private StandInServer(File folder) {
		this.folder = folder;
	}

	/**
	 * With port 0 this is the port the system actually chose, not 0.
	 */
	public int getPort() {
		return http.getAddress().getPort();
	}

	public File getFolder() {
		return folder;
	}

	public void stop() {
		// A delay of 0 stops at once, without waiting for exchanges still in progress.
		http.stop(0);
	}

	/** Starts the server on 127.0.0.1 (port 0 takes a free one, or the saved one in a known folder). */
	public static StandInServer start(File folder, int port) throws Exception {
		// The absolute path makes getFolder(), the printed file list and DOC_DIR absolute even
		// when a relative folder such as "." is given.
		StandInServer s = new StandInServer(folder.getAbsoluteFile());
		s.run(port);
		return s;
	}

	private void run(int port) throws Exception {
		folder.mkdirs();
		File p12 = new File(folder, "ca.p12");
		File portFile = new File(folder, "standin.port");
		// A first start is decided only by whether ca.p12 exists. If ca.p12 exists but
		// standin.port is missing, the read on the next line throws.
		boolean first = !p12.exists();
		int saved = first ? -1 : Integer.parseInt(read(portFile).trim());
		// The saved port is tried only when the caller asks for 0 or for that same port. For
		// example, with 50123 saved, port 0 binds 50123, while port 8080 skips this block and
		// binds 8080.
		if (!first && (port == 0 || port == saved)) {
			try {
				http = HttpServer.create(new InetSocketAddress(HOST, saved), 0);
			} catch (BindException e) {
				// Leaving http null here makes the next step bind the requested port instead,
				// which is a free one when port is 0.
				System.out.println("Saved port " + saved + " is busy; CRL URLs in the certificates still name it.");
			}
		}
		if (http == null)
			http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		if (first) {
			// The port file must be written before makeAll(), because issue() reads it through
			// crlUrl() to build each certificate's CRL URL. In the other order, the first start
			// would fail on a missing file.
			Files.writeString(portFile.toPath(), Integer.toString(getPort()));
			makeAll();
		} else {
			KeyStore ks = load("ca.p12");
			caKey = (PrivateKey) ks.getKey("ca", PASSWORD.toCharArray());
			caCert = (X509Certificate) ks.getCertificate("ca");
			tsaKey = (PrivateKey) ks.getKey("tsa", PASSWORD.toCharArray());
			tsaCert = (X509Certificate) ks.getCertificate("tsa");
			// Only eds.properties follows the new port; the certificates on disk keep naming the
			// saved one.
			if (getPort() != saved)
				writeProperties();
		}
		// This needs caKey and caCert (from either branch) and revoked.pfx on disk, so it can only
		// come after the branch above.
		crl = makeCrl();
		Files.write(new File(folder, "ca.crl").toPath(), crl);
		// HttpServer routes by path prefix, so /tsa/anything also reaches this handler. Each route
		// checks only its own credential pair, so the other pair gets 401.
		http.createContext("/tsa", ex -> timestamp(ex, TSA_USERNAME, TSA_PASSWORD));
		http.createContext("/signtsa", ex -> timestamp(ex, SIGN_TSA_USERNAME, SIGN_TSA_PASSWORD));
		http.createContext("/crl/ca.crl", ex -> reply(ex, 200, "application/pkix-crl", crl));
		http.start();
	}

	/**
	 * Uses the port actually bound. crlUrl() below uses the saved port file instead, and the two
	 * differ when the saved port was busy.
	 */
	private String url(String path) {
		return "http://" + HOST + ":" + getPort() + path;
	}

	private String crlUrl() throws IOException {
		return "http://" + HOST + ":" + read(new File(folder, "standin.port")).trim() + "/crl/ca.crl";
	}

	// ---- first start: CA, TSA and two signers ----

	private void makeAll() throws Exception {
		KeyPair ca = newKeyPair();
		caKey = ca.getPrivate();
		// The same name is used as issuer and subject, making the root self-signed.
		X500Name caName = new X500Name("CN=Stand-in Root CA,O=Stand-in,C=KR");
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		long now = System.currentTimeMillis();
		// Validity starts one day in the past and runs 3650 days ahead, so a check made right away
		// still passes on a clock up to a day behind.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caName, serial(), new Date(now - DAY),
				new Date(now + 3650 * DAY), caName, ca.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(ca.getPublic()));
		// sign() always signs with caKey, so caKey must be set first. Here it is the certificate's
		// own key, giving a self-signature.
		caCert = sign(b);

		KeyPair tsa = newKeyPair();
		tsaKey = tsa.getPrivate();
		// issue() takes its issuer from caCert, so it must follow the CA step. The TSA gets the
		// timeStamping purpose and no email.
		tsaCert = issue("CN=Stand-in TSA,O=Stand-in,C=KR", null, tsa, KeyPurposeId.id_kp_timeStamping);
		KeyStore caStore = KeyStore.getInstance("PKCS12");
		caStore.load(null, null);
		caStore.setKeyEntry("ca", caKey, PASSWORD.toCharArray(), new Certificate[] { caCert });
		// The TSA entry stores the chain leaf first, then the CA. The timestamp handler later
		// reads the key and certificate by the alias "tsa".
		caStore.setKeyEntry("tsa", tsaKey, PASSWORD.toCharArray(), new Certificate[] { tsaCert, caCert });
		save(caStore, "ca.p12");

		KeyPair signer = newKeyPair();
		X509Certificate signerCert = issue("CN=Stand-in Signer,O=Stand-in,C=KR", "signer@example.com", signer, null);
		save(pfx(signer, signerCert), "signer.pfx");
		Files.writeString(new File(folder, "signer.pfx.password").toPath(), PASSWORD);
		Files.write(new File(folder, "signer.der").toPath(), signerCert.getEncoded());
		// PEM-encoded PKCS#8 private key, encrypted with AES-256-CBC under PASSWORD.
		Files.write(new File(folder, "signer.key").toPath(), new JcaPKCS8Generator(signer.getPrivate(),
				new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider())
						.setPassword(PASSWORD.toCharArray()).build()).generate().getContent());

		// Issued exactly like the good signer. Only its serial, which makeCrl() lists, makes it
		// revoked.
		KeyPair revoked = newKeyPair();
		X509Certificate revokedCert = issue("CN=Stand-in Revoked Signer,O=Stand-in,C=KR", "revoked@example.com",
				revoked, null);
		save(pfx(revoked, revokedCert), "revoked.pfx");

		Files.writeString(new File(folder, "ca.pem").toPath(), pem(caCert));
		// The same CA certificate is written under two file names.
		Files.writeString(new File(folder, "trustedcertificate.pem").toPath(), pem(caCert));
		Files.writeString(new File(folder, "tsa.pem").toPath(), pem(tsaCert));
		// Created here so the DOC_DIR path written into eds.properties exists.
		new File(folder, "docs").mkdirs();
		writeProperties();
	}

	/** Issues an end-entity certificate from the CA: RSA, now-1day..+2years, CRL DP of this server. */
	private X509Certificate issue(String subject, String email, KeyPair kp, KeyPurposeId eku) throws Exception {
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		long now = System.currentTimeMillis();
		// The issuer name comes from caCert. Validity runs from one day back to 730 days ahead.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert, serial(), new Date(now - DAY),
				new Date(now + 730 * DAY), new X500Name(subject), kp.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		if (eku != null) // a TSA certificate needs a critical extended key usage timeStamping only
			b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(eku));
		if (email != null)
			b.addExtension(Extension.subjectAlternativeName, false,
					new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
		b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(kp.getPublic()));
		b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(caCert));
		// The URL comes from the saved port file, so all certificates keep naming the port of the
		// first start.
		GeneralNames dp = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl()));
		b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
				new DistributionPoint[] { new DistributionPoint(new DistributionPointName(dp), null, null) }));
		return sign(b);
	}

	/** The CRL lists revoked.pfx's serial; made again on every start so that it stays current. */
	private byte[] makeCrl() throws Exception {
		// The alias "signer" is the one pfx() uses for both signer stores.
		KeyStore revoked = load("revoked.pfx");
		BigInteger serial = ((X509Certificate) revoked.getCertificate("signer")).getSerialNumber();
		long now = System.currentTimeMillis();
		X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
				new Date(now - 60000));
		b.setNextUpdate(new Date(now + 30 * DAY));
		// The revocation is dated 12 hours back with reason keyCompromise.
		b.addCRLEntry(serial, new Date(now - DAY / 2), CRLReason.keyCompromise);
		b.addExtension(Extension.authorityKeyIdentifier, false,
				new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCert));
		// The CRL number is the current time in milliseconds, so it grows with each start as long
		// as the clock moves forward.
		b.addExtension(Extension.cRLNumber, false, new org.bouncycastle.asn1.x509.CRLNumber(BigInteger.valueOf(now)));
		X509CRLHolder h = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey));
		return h.getEncoded();
	}

	private void writeProperties() throws IOException {
		// loadProperty(path) reads path + "eds.properties"; DOC_DIR gets "/" + file name appended by the callers.
		String docs = new File(folder, "docs").getAbsolutePath().replace('\\', '/');
		// The URLs use the port actually bound, so a client reading this file reaches the running
		// server even when the CRL URL names another port.
		String text = "# written by standin.StandInServer\n"
				+ "TSA_URL=" + url("/tsa") + "\n"
				+ "TSA_USERNAME=" + TSA_USERNAME + "\n"
				+ "TSA_PASSWORD=" + TSA_PASSWORD + "\n"
				+ "SIGN_TSA_URL=" + url("/signtsa") + "\n"
				+ "SIGN_TSA_USERNAME=" + SIGN_TSA_USERNAME + "\n"
				+ "SIGN_TSA_PASSWORD=" + SIGN_TSA_PASSWORD + "\n"
				+ "DOC_DIR=" + docs + "\n";
		Files.writeString(new File(folder, "eds.properties").toPath(), text);
	}

	// ---- HTTP ----

	private void timestamp(HttpExchange ex, String user, String password) throws IOException {
		try {
			// The header must match exactly. For example, user a and password b give "Basic " +
			// base64("a:b") = "Basic YTpi".
			String expected = "Basic " + Base64.getEncoder()
					.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			// Authentication is checked before the method, so an unauthenticated GET gets 401, not
			// 405.
			if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in TSA\"");
				reply(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (!"POST".equals(ex.getRequestMethod())) {
				reply(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
				return;
			}
			// A body that is not a valid timestamp request throws here and ends up as the 400
			// reply below.
			TimeStampRequest req = new TimeStampRequest(ex.getRequestBody().readAllBytes());
			TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
					new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey, tsaCert),
					new JcaDigestCalculatorProviderBuilder().build().get(
							new org.bouncycastle.asn1.x509.AlgorithmIdentifier(TSPAlgorithms.SHA256)),
					new ASN1ObjectIdentifier("1.2.3.4.1"));
			// Each token carries the TSA certificate and the CA, so a client can build the chain
			// without fetching anything.
			gen.addCertificates(new JcaCertStore(List.of(tsaCert, caCert)));
			// Each response gets a new random serial from serial() and the current time.
			TimeStampResponse resp = new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED)
					.generate(req, serial(), new Date());
			reply(ex, 200, "application/timestamp-reply", resp.getEncoded());
		} catch (Exception e) {
			// Any failure becomes a 400 with the exception text as body. The reply call itself can
			// still throw IOException.
			reply(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		// The request body is drained before replying. When timestamp() has already read it, this
		// returns an empty array.
		ex.getRequestBody().readAllBytes();
		ex.getResponseHeaders().set("Content-Type", type);
		// For HttpServer a length of 0 means chunked encoding of unknown length, so an empty body
		// would be sent chunked rather than as Content-Length 0.
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		// Closing ends the exchange; without it the client would wait for more data.
		ex.close();
	}

	// ---- small helpers ----

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static BigInteger serial() {
		// 63 random bits plus one gives a value from 1 to 2^63, always positive and non-zero, as
		// certificate serials must be.
		return new BigInteger(63, RANDOM).add(BigInteger.ONE);
	}

	private X509Certificate sign(X509v3CertificateBuilder b) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
	}

	private KeyStore pfx(KeyPair kp, X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The chain is the certificate followed by caCert, and the key is protected by PASSWORD
		// like the store.
		ks.setKeyEntry("signer", kp.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { cert, caCert });
		return ks;
	}

	private KeyStore load(String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(folder, name))) {
			// Every store is opened with PASSWORD; a file written under any other password fails
			// here.
			ks.load(in, PASSWORD.toCharArray());
		}
		return ks;
	}

	private void save(KeyStore ks, String name) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, PASSWORD.toCharArray());
		Files.write(new File(folder, name).toPath(), out.toByteArray());
	}

	private static String pem(Object o) throws IOException {
		StringWriter w = new StringWriter();
		try (JcaPEMWriter p = new JcaPEMWriter(w)) {
			p.writeObject(o);
		}
		return w.toString();
	}

	private static String read(File f) throws IOException {
		return Files.readString(f.toPath());
	}

	/** Arguments: [port (0 = free/saved)] [folder (default: current directory)]. Keeps running. */
	public static void main(String[] args) throws Exception {
		// A first argument that is not a number throws NumberFormatException before anything
		// starts.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File folder = new File(args.length > 1 ? args[1] : ".");
		StandInServer s = start(folder, port);
		String dir = s.getFolder().getPath() + File.separator;
		System.out.println("Stand-in servers running; files in " + dir);
		for (String f : new String[] { "eds.properties", "ca.pem", "trustedcertificate.pem", "tsa.pem", "ca.crl",
				"signer.pfx", "signer.pfx.password", "signer.der", "signer.key", "revoked.pfx", "ca.p12", "docs" })
			System.out.println("  " + dir + f);
		System.out.println("Passwords of the PFX/PKCS#12 files and signer.key: " + PASSWORD);
		System.out.println("TSA:      " + s.url("/tsa") + " (" + TSA_USERNAME + "/" + TSA_PASSWORD + ")");
		System.out.println("Sign TSA: " + s.url("/signtsa") + " (" + SIGN_TSA_USERNAME + "/" + SIGN_TSA_PASSWORD + ")");
		// This is taken from the saved port file, so it can differ from the TSA port printed
		// above.
		System.out.println("CRL:      " + s.crlUrl());
		System.out.println("Property path for SignUtils.loadProperty / setPropertyPath: " + dir);
		System.out.println("Press Ctrl+C to stop.");
		// The main thread joins itself and so waits forever, while HttpServer's own thread keeps
		// serving until the process is killed.
		Thread.currentThread().join();
	}
}

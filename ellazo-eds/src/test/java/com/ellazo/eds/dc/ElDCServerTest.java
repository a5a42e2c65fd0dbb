/*
 * Tests the DC server that answers signing requests carried in an async state document. Each
 * request is built as ElDC messages, written by stateXml and processed by ElDCStandardServer with
 * an operation handler, and answer reads the reply back. signsWithOwnKey runs the whole remote
 * flow: doRemoteSign writes a state file, the server signs it with the signer's key, and
 * doRemoteSignUpdate embeds the resulting PKCS#7. The other tests feed states made here to check a
 * fixed PKCS#7 answer, the validation and listener events, a sign handler with no answer, and
 * encoding set-up under a fresh class loader. The key pair, certificate and content signer are
 * made once in makeKey and shared by the tests that sign locally.
 */
package com.ellazo.eds.dc;

import static org.junit.jupiter.api.Assertions.*;

import com.ellazo.eds.SigningData;
import com.ellazo.eds.SigningResult;
import com.ellazo.eds.TestSupport;
import com.ellazo.eds.dc.encodings.ElDCCanonEncoding;
import com.ellazo.eds.dc.encodings.ElDCEncoding;
import com.ellazo.eds.dc.encodings.ElDCNode;
import com.ellazo.eds.dc.handlers.ElDCPKCS7SignOperationHandler;
import com.ellazo.eds.dc.handlers.ElDCServerRequestSignatureHandler;
import com.ellazo.eds.dc.handlers.ElDCSignOperationHandler;
import com.ellazo.eds.dc.messages.*;
import com.ellazo.eds.utils.ElNameValuePair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class ElDCServerTest {
	/**
	 * request sends only the SHA-256 hash of these bytes, while answersGivenPkcs7 signs the bytes
	 * themselves.
	 */
	static final byte[] CONTENT = "document byte ranges".getBytes();
	static KeyPair keyPair;
	static X509Certificate cert;
	static ContentSigner signer;

	@BeforeAll
	static void makeKey() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		keyPair = gen.generateKeyPair();
		signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
		X500Name name = new X500Name("CN=DC Test Signer");
		// The certificate is self-signed, with the same name as subject and issuer and signed by
		// its own key; it is valid from 60000 ms (one minute) before now to 3600000 ms (one hour)
		// after.
		cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.TEN,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, keyPair.getPublic()).build(signer));
	}

	/** An operation request for PKCS#7 over the SHA-256 hash of CONTENT, with the content-type parameter. */
	static ElDCOperationRequestMessage request() throws Exception {
		ElDCOperationRequestMessage req = new ElDCOperationRequestMessage();
		req.setOperation(ElDCOperation.DC_PKCS7_SIGN);
		req.setSource(MessageDigest.getInstance("SHA-256").digest(CONTENT));
		req.setHashAlgorithm(ElDCUtils.base16DecodeBytes("608648016503040201"));
		// The parameter name is given as the bytes of its string, and its value, like the hash
		// algorithm, as hex-decoded bytes.
		req.getParameters().add(new ElDCMessageParameter(ElDCUtils.bytesOfString("dcp7contenttype_signokay.kr"), ElDCUtils.base16DecodeBytes("2A864886F70D010701")));
		return req;
	}

	static byte[] stateXml(ElDCBaseMessage... messages) throws Exception {
		// The state carries user data {7}, which the server must return unchanged, as answer
		// checks.
		ElDCAsyncState state = new ElDCAsyncState();
		state.setStateType("standard");
		state.setUserData(new byte[] {7});
		for (ElDCBaseMessage m : messages)
			state.getMessages().add(m, false);
		ElDCNode node = new ElDCNode();
		state.saveToNode(node);
		// The root node is renamed after saveToNode and before writing, so this name is the root
		// element of the written document.
		node.setName("SecureBlackboxAsyncState");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Here and in answer the encoding is passed as null, so writing and reading both rely on
		// the node's default, the case defaultEncodingWhenXmlEncodingComesFirst covers.
		node.saveToStream(out, null);
		return out.toByteArray();
	}

	static ElDCAsyncState answer(ByteArrayOutputStream out, byte[] userData) throws Exception {
		ElDCNode node = new ElDCNode();
		node.loadFromStream(new ByteArrayInputStream(out.toByteArray()), null);
		ElDCAsyncState state = new ElDCAsyncState();
		state.loadFromNode(node);
		// Each answer must echo the request's user data: {7} for the states built here, empty for
		// the state that doRemoteSign wrote.
		assertArrayEquals(userData, state.getUserData());
		return state;
	}

	/**
	 * The key holder's side of doRemoteSign: the library's DC server signs the state file that doRemoteSign wrote
	 * with the stand-in signer's own key; doRemoteSignUpdate takes that PKCS#7.
	 */
	@Test
	void signsWithOwnKey(@TempDir Path dir) throws Exception {
		// This class does not extend TestSupport, so the test makes its own StandInServer in its
		// own folder and stops it in finally.
		StandInServer standIn = TestSupport.start(dir);
		try {
			SigningData d = TestSupport.data(standIn, TestSupport.pdf(dir.resolve("dc.pdf"), 1, null), "signer.pfx");
			d.setSignatureFieldName("DC");
			// doRemoteSign only prepares the signature: it writes the state file at the temporary
			// file path plus _xml and returns the hex source to be signed.
			SigningResult prepared = TestSupport.manager(standIn, false).doRemoteSign(d);
			KeyStore pfx = TestSupport.pfx(standIn, "signer.pfx");
			String alias = pfx.aliases().nextElement();
			X509Certificate signerCert = (X509Certificate) pfx.getCertificate(alias);
			ElDCStandardServer server = new ElDCStandardServer();
			ElDCPKCS7SignOperationHandler handler = new ElDCPKCS7SignOperationHandler();
			// The handler signs with the signer's own private key and certificate, taking the key
			// holder's part.
			handler.setSigningCertificate(signerCert, (PrivateKey) pfx.getKey(alias, StandInServer.PASSWORD.toCharArray()));
			server.addOperationHandler(handler);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream state = new FileInputStream(d.getTempFilePath() + "_xml")) {
				server.process(state, out);
			}

			ElDCDataMessage data = (ElDCDataMessage) answer(out, new byte[0]).getMessages().getMessage(0);
			SignerInformation si = new CMSSignedData(data.getData()).getSignerInfos().iterator().next();
			// The messageDigest signed attribute, in hex, must equal the source that doRemoteSign
			// returned, which ties the PKCS#7 to the prepared byte ranges.
			assertEquals(prepared.getSource(), ElDCUtils.base16Encode(((ASN1OctetString) si.getSignedAttributes()
					.get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets()));
			SigningData u = TestSupport.data(standIn, Path.of(d.getDocFilePath()), "signer.pfx");
			u.setSignatureFieldName(prepared.getSignatureFieldName());
			// doRemoteSignUpdate receives the certificate and the PKCS#7 as hex strings for the
			// field that doRemoteSign chose, and completes the signature to B-LT.
			u.setCertData(ElDCUtils.base16Encode(signerCert.getEncoded()));
			u.setP7Message(ElDCUtils.base16Encode(data.getData()));
			assertEquals("B-LT", TestSupport.manager(standIn, false).doRemoteSignUpdate(u).getPadesLvl());
		} finally {
			standIn.stop();
		}
	}

	/** With ElDCXMLEncoding initialised before ElDCEncoding (in a fresh class loader), a node still loads with the default encoding. */
	@Test
	void defaultEncodingWhenXmlEncodingComesFirst() throws Exception {
		// The fresh loader sees only the code location of ElDCNode and has the platform loader as
		// parent, so the DC classes are loaded and initialised again instead of being shared with
		// the test's loader.
		try (URLClassLoader fresh = new URLClassLoader(new URL[] { ElDCNode.class.getProtectionDomain().getCodeSource().getLocation() },
				ClassLoader.getPlatformClassLoader())) {
			// Initialising the XML encoding class first gives the order of class initialisation
			// this test is about.
			Class.forName("com.ellazo.eds.dc.encodings.ElDCXMLEncoding", true, fresh);
			// Classes from the fresh loader are distinct from the compiled ones, so the node is
			// created and called by reflection, with a null encoding.
			Class<?> node = Class.forName(ElDCNode.class.getName(), true, fresh);
			Object root = node.getConstructor().newInstance();
			node.getMethod("loadFromStream", InputStream.class, Class.forName(ElDCEncoding.class.getName(), true, fresh))
					.invoke(root, new ByteArrayInputStream("<State><ID>7</ID></State>".getBytes()), null);
			assertEquals("State", node.getMethod("getName").invoke(root));
		}
	}

	@Test
	void answersGivenPkcs7() throws Exception {
		// A detached PKCS#7 over CONTENT is made in advance, and the handler returns it as given
		// instead of signing.
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
		byte[] p7 = gen.generate(new CMSProcessableByteArray(CONTENT), false).getEncoded();
		ElDCStandardServer server = new ElDCStandardServer();
		ElDCPKCS7SignOperationHandler handler = new ElDCPKCS7SignOperationHandler();
		handler.setSignData(p7);
		handler.setCertData(cert.getEncoded());
		server.addOperationHandler(handler);
		// an unsigned state: every message is processed; an error message in it is unexpected
		ElDCServerRequest request = server.beginProcess(new ByteArrayInputStream(stateXml(request(), new ElDCErrorMessage())));
		// Only the operation request counts as a request; the error message is not one.
		assertEquals(1, request.getRequestCount());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		server.endProcess(request, out);

		// Besides the data message, the answer holds an error for the unexpected message, two
		// messages in all.
		assertTrue(out.toString().contains("<ErrorMessage>Unexpected message</ErrorMessage>"));
		ElDCBatchMessage messages = answer(out, new byte[] {7}).getMessages();
		assertEquals(2, messages.getCount());
		ElDCDataMessage data = (ElDCDataMessage) messages.getMessage(0);
		assertArrayEquals(p7, data.getData());
		// The data message carries the certificate as its first parameter, under the name
		// signing-certificate_signokay.kr.
		ElDCMessageParameter key = data.getParameters().get(0);
		assertEquals("signing-certificate_signokay.kr", ElDCUtils.stringOfBytes(key.getOID()));
		assertArrayEquals(cert.getEncoded(), key.getValue());
	}

	@Test
	void raisesEventsAndAsksSignRequestListener() throws Exception {
		ElDCParametersMessage pars = new ElDCParametersMessage();
		pars.getParameters().add(new ElDCMessageParameter(ElDCUtils.bytesOfString("note"), new byte[] {1}));
		ElDCOperationRequestMessage req = request();
		// the request signs its messages: RSA over ID + canonical encoding of each, in ID order
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		// Comparing the IDs decides which message goes first, so the bytes are signed in ascending
		// ID order.
		for (ElDCBaseMessage m : pars.getID().compareTo(req.getID()) < 0 ? List.of(pars, req) : List.of(req, pars)) {
			ElDCNode node = new ElDCNode();
			m.saveToNode(node);
			signed.write(ElDCUtils.concatArrays(ElDCUtils.stringToUtf8(m.getID()), ElDCCanonEncoding.getInstance().encodeNode(node)));
		}
		Signature rsa = Signature.getInstance("SHA256withRSA");
		rsa.initSign(keyPair.getPrivate());
		rsa.update(signed.toByteArray());
		ElDCSignatureMessage sig = new ElDCSignatureMessage();
		sig.setSignatureType("TestRSA");
		sig.setSignature(rsa.sign());
		// The targets name both signed messages, and the HashAlg value is the algorithm name that
		// validateSignature receives.
		sig.getTargets().addAll(List.of(pars.getID(), req.getID()));
		sig.getSignatureParams().add(new ElNameValuePair("HashAlg", "SHA256withRSA"));

		List<String> events = new ArrayList<>();
		ElDCStandardServer server = new ElDCStandardServer();
		server.addSignatureFoundListener(e -> events.add("found " + e.getSignatureType()));
		// The server asks this listener for a handler for type TestRSA, and that handler checks
		// the signature with the test certificate and records the outcome.
		server.addSignatureHandlerNeededListener(e -> new ElDCServerRequestSignatureHandler() {
			public String getName() { return "TestRSA"; }
			public void validateSignature(byte[] value, byte[] data, String hashAlg, ArrayList<ElNameValuePair> params) throws Exception {
				Signature verifier = Signature.getInstance(hashAlg);
				verifier.initVerify(cert);
				verifier.update(data);
				events.add("valid " + verifier.verify(value));
			}
		});
		// The events list records the order of callbacks, which must be: signature found,
		// validated, parameters received, then the sign request.
		server.addParametersReceivedListener(e -> events.add("params " + e.getParameters().size()));
		ElDCSignOperationHandler handler = new ElDCSignOperationHandler();
		handler.addSignRequestListener(e -> {
			// The listener checks that it is asked to sign the request's source, compared as hex
			// because arrays lack value equality, and what it returns becomes the answer's data.
			events.add("sign " + ElDCUtils.base16Encode(e.getData()).equals(ElDCUtils.base16Encode(req.getSource())));
			return new byte[] {9, 9};
		});
		server.addOperationHandler(handler);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		server.process(new ByteArrayInputStream(stateXml(pars, req, sig)), out);

		// Only one data message, holding {9, 9}, comes back; the parameters and signature messages
		// add none.
		assertEquals(List.of("found TestRSA", "valid true", "params 1", "sign true"), events);
		ElDCBatchMessage messages = answer(out, new byte[] {7}).getMessages();
		assertEquals(1, messages.getCount());
		assertArrayEquals(new byte[] {9, 9}, ((ElDCDataMessage) messages.getMessage(0)).getData());
	}

	@Test
	void signFailsWhenNoListenerAnswers() throws Exception {
		ElDCStandardServer server = new ElDCStandardServer();
		// A sign handler with no sign listener has no signature to return, so process throws
		// ElDCServerException.
		server.addOperationHandler(new ElDCSignOperationHandler());
		ElDCServerException e = assertThrows(ElDCServerException.class,
				() -> server.process(new ByteArrayInputStream(stateXml(request())), new ByteArrayOutputStream()));
		assertTrue(e.getMessage().contains("No signature"));
	}
}

/*
 * Signs one PDF into a new field through SignManager before the tests run, then checks what
 * VerifySignature and VerifyManager report for it and for variants: timestamped, altered, or
 * checked with an empty trust storage. signedHere signs two more PDFs directly with PDFBox and
 * BouncyCastle using the revoked certificate. They cover revocation judged at the right time and a
 * CMS that lacks its signer certificate. Tests that change a document first copy or rewrite it
 * under a new name, so the shared signed file keeps exactly one signature.
 */
package com.ellazo.eds;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ellazo.eds.sign.VerifySignature;
import com.ellazo.eds.utils.SignUtils;

import secureblackbox.Base.TElMemoryCertStorage;
import standin.StandInServer;

/**
 * VerifySignature and VerifyManager on PDFs signed here through SignManager against the stand-in server; the
 * tests begin behind lib_init (VerifySignature gets the CA through setTrustedCert).
 */
public class VerifyTest extends TestSupport {
	/** A PDF that SignManager.doLocalSigning signed in the new field "Sig". */
	static Path signed;

	/**
	 * JUnit runs the superclass's startServer first, so the StandInServer and its properties are
	 * ready here; the IP given as location is what verifiesOneSignature later reads back.
	 */
	@BeforeAll
	static void signDocument() throws Exception {
		signed = TestSupport.pdf(dir.resolve("signed.pdf"), 1, null);
		SigningData d = TestSupport.data(server, signed, "signer.pfx");
		d.setSignatureFieldName("Sig");
		d.setLocationIP("10.0.0.1");
		TestSupport.manager(server, false).doLocalSigning(d);
	}

	/**
	 * A null document becomes an empty path rather than null, which VerifyManager rejects with
	 * 1001 in inputErrors.
	 */
	static SigningData query(Path doc, String field) {
		SigningData d = new SigningData();
		d.setDocFilePath(doc == null ? "" : doc.toString());
		d.setSignatureFieldName(field);
		return d;
	}

	/** A verifier that trusts the stand-in CA, or (false) no CA at all. */
	static VerifySignature verifier(boolean trustCA) throws Exception {
		// When trustCA is false the storage stays empty, so the signer's CA is not in it.
		TElMemoryCertStorage trusted = new TElMemoryCertStorage();
		if (trustCA) {
			try (InputStream in = new FileInputStream(new File(server.getFolder(), "ca.pem"))) {
				trusted.loadFromStreamPEM(in, "", 0);
			}
		}
		VerifySignature v = new VerifySignature();
		v.setTrustedCert(trusted);
		return v;
	}

	@Test
	void verifiesOneSignature() throws Exception {
		// Each expected value traces back to its source: name, reason, IDs and contact come from
		// TestSupport.data, the location from signDocument, the DN, e-mail and issuer from the
		// StandInServer certificates, and B-LT is the level of this signature with no later
		// timestamp.
		VerificationResult r = verifier(true).doSignatureVlid(query(signed, "Sig"), false, 0);
		assertTrue(r.isValid());
		assertEquals("VALID", r.getResultMessage());
		assertEquals(1, r.getPage());
		assertEquals("B-LT", r.getPadesLevel());
		assertEquals("SHA256", r.getAlgorithm());
		assertTrue(r.getUserNameDN().contains("Stand-in Signer"), r.getUserNameDN());
		assertEquals("signer@example.com", r.getSubjectAltName());
		assertNotNull(r.getStartDate());
		assertNotNull(r.getEndDate());
		assertTrue(r.getSignAlgorithm().toUpperCase().contains("SHA256"), r.getSignAlgorithm());
		assertEquals("Stand-in Root CA", r.getIssuerCN());
		assertEquals("Sig", r.getSignatureFieldName());
		assertEquals("홍길동", r.getSignerName());
		assertEquals("승인", r.getReason());
		assertEquals("10.0.0.1", r.getLocation());
		assertNotNull(r.getSigningTime());
		assertNotNull(r.getTimeStampTime());
		assertEquals("SHA256", r.getTimeStampAlgorithm());
		assertEquals("Stand-in TSA", r.getTimeStampIssuer());
		assertEquals("DOC1", r.getDocID());
		assertEquals("user1", r.getSignerID());
		assertEquals("010-0000-0000", r.getContactInfo());
	}

	@Test
	void verifiesSignatureAndLaterDocumentTimestamp() throws Exception {
		// The file is copied so that the shared signed file keeps its single signature for the
		// other tests.
		Path doc = Files.copy(signed, dir.resolve("lta.pdf"));
		SigningData ts = query(doc, null);
		ts.setDocID("DOC1");
		ts.setUnifiedDocID("DOC1");
		ts.setSignerID("tsa");
		// With no field name set, the timestamp field takes the name KICA-TSA, as the second
		// result shows.
		TestSupport.manager(server, false).doTimeStampSign(ts, false);

		// Results come in document order: the signature first, then the later document timestamp,
		// whose presence raises the signature's level from B-LT to B-LTA.
		ArrayList<VerificationResult> all = verifier(true).AllSignatureValidate(query(doc, null));
		assertEquals(2, all.size());
		assertTrue(all.get(0).isValid(), all.get(0).getResultMessage());
		assertEquals("B-LTA", all.get(0).getPadesLevel());
		VerificationResult t = all.get(1);
		assertTrue(t.isValid(), t.getResultMessage());
		assertEquals("KICA-TSA", t.getSignatureFieldName());
		assertEquals("TIMESTAMP SIGNATURE", t.getPadesLevel());
		assertEquals("Stand-in TSA", t.getTimeStampIssuer());
		assertEquals("SHA256", t.getTimeStampAlgorithm());
		assertNotNull(t.getTimeStampTime());
	}

	@Test
	void documentChangedAfterSigningIsCorrupted() throws Exception {
		byte[] pdf = Files.readAllBytes(signed);
		pdf[7] = (byte) (pdf[7] == '4' ? '5' : '4'); // "%PDF-1.x": a byte inside the signed byte range
		// The altered bytes go to a new file, leaving the shared document intact, and only the
		// prefix of the message is checked.
		Path doc = Files.write(dir.resolve("changed.pdf"), pdf);
		VerificationResult r = verifier(true).doSignatureVlid(query(doc, "Sig"), false, 0);
		assertFalse(r.isValid());
		assertTrue(r.getResultMessage().startsWith("Signature is corrupted > "), r.getResultMessage());
	}

	@Test
	void signerFromUntrustedCaIsNotValid() throws Exception {
		// Signature and document are unchanged here, so only the empty trust storage makes the
		// result invalid.
		VerificationResult r = verifier(false).doSignatureVlid(query(signed, "Sig"), false, 0);
		assertFalse(r.isValid());
		assertEquals("CA certificates is not trusted > " + SignUtils.VALID_FAILED_UNKNOWN_CA, r.getResultMessage());
	}

	/**
	 * A PDF signed here (PDFBox, BouncyCastle, no timestamp) with revoked.pfx, whose certificate the stand-in CRL
	 * lists as revoked twelve hours ago; the signing time set 20 hours back, and the certificate in the CMS or not.
	 */
	static Path signedHere(String name, boolean embedCertificate) throws Exception {
		// Both the key and the certificate are stored under the alias signer in revoked.pfx.
		KeyStore ks = TestSupport.pfx(server, "revoked.pfx");
		PrivateKey key = (PrivateKey) ks.getKey("signer", StandInServer.PASSWORD.toCharArray());
		X509Certificate cert = (X509Certificate) ks.getCertificate("signer");
		Path p = TestSupport.pdf(dir.resolve(name), 1, null);
		PDSignature sig = new PDSignature();
		sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
		sig.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
		Calendar time = Calendar.getInstance();
		// Twenty hours back puts the claimed signing time before the revocation twelve hours ago,
		// so checking at that time would find the certificate not yet revoked.
		time.add(Calendar.HOUR, -20);
		sig.setSignDate(time);
		// The file is read into memory before the FileOutputStream opens and truncates it, so
		// saveIncremental can write the original bytes plus the signature back to the same path.
		try (PDDocument doc = PDDocument.load(Files.readAllBytes(p)); OutputStream out = new FileOutputStream(p.toFile())) {
			doc.addSignature(sig, content -> {
				try {
					CMSSignedDataGenerator g = new CMSSignedDataGenerator();
					// PDFBox hands the byte ranges in as content, and generate with false keeps
					// the CMS detached, so the content is not embedded in /Contents.
					g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
							.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
					if (embedCertificate)
						g.addCertificate(new JcaX509CertificateHolder(cert));
					return g.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
				} catch (Exception e) {
					// The callback may throw only IOException, so checked CMS and operator errors
					// are wrapped in one.
					throw new java.io.IOException(e);
				}
			});
			doc.saveIncremental(out);
		}
		return p;
	}

	/** Certificates are checked at the signature timestamp's time, or now: not at the signing time the signer set. */
	@Test
	void backdatedSigningTimeDoesNotHideRevocation() throws Exception {
		// With no timestamp attached, the level is only B-B, and the certificate is judged now,
		// when the CRL already lists it.
		VerificationResult r = verifier(true).AllSignatureValidate(query(signedHere("backdated.pdf", true), null)).get(0);
		assertFalse(r.isValid());
		assertEquals("Certificates is revoked > " + SignUtils.VALID_FAILED_REVOKED, r.getResultMessage());
		assertEquals("B-B", r.getPadesLevel());
	}

	@Test
	void signingCertificateNotInSignatureIsNotValid() throws Exception {
		// Without the embedded certificate the verifier reports the signing certificate as not
		// found and leaves the subject DN null.
		VerificationResult r = verifier(true).AllSignatureValidate(query(signedHere("nocert.pdf", false), null)).get(0);
		assertFalse(r.isValid());
		assertTrue(r.getResultMessage().startsWith("Signing certificate was not found > "), r.getResultMessage());
		assertNull(r.getUserNameDN());
	}

	@Test
	void inputErrors() throws Exception {
		// An unknown field name throws 2000 instead of returning an invalid result, while
		// VerifyManager rejects an empty path with 1001 and an empty field name with 1008.
		assertEquals(2000, assertThrows(SignException.class,
				() -> verifier(true).doSignatureVlid(query(signed, "Nope"), false, 0)).getErrorCode());
		VerifyManager vm = new VerifyManager();
		assertEquals(1001, assertThrows(SignException.class, () -> vm.AllSignatureValidate(query(null, null))).getErrorCode());
		assertEquals(1008, assertThrows(SignException.class, () -> vm.doSignatureVlid(query(signed, ""))).getErrorCode());
	}

	/** VerifyManager gets trust only in lib_init; here its system storage, the JVM's default trust store, holds the CA. */
	@Test
	void verifyManagerTrustsTheJvmTrustStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty key store; it must be called before any entry can
		// be set.
		ks.load(null, null);
		try (InputStream in = new FileInputStream(new File(server.getFolder(), "ca.pem"))) {
			ks.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		File store = dir.resolve("trust.p12").toFile();
		try (OutputStream out = new FileOutputStream(store)) {
			ks.store(out, "changeit".toCharArray());
		}
		// The finally block clears both properties, so the store does not carry over into tests
		// that run later in the same JVM.
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		try {
			VerificationResult r = new VerifyManager().doSignatureVlid(query(signed, "Sig"));
			assertTrue(r.isValid(), r.getResultMessage());
			assertEquals("VALID", r.getResultMessage());
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	@Test
	void digitalSignatureAnnotations() throws Exception {
		Path p = dir.resolve("annot.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			// Only the two DigSign_ annotations yield results, in page order: the one with
			// contents is valid and reports them, the one with null contents is not, and Note adds
			// nothing.
			String[][] annots = { { "DigSign_1", "<approval/>" }, { "DigSign_2", null }, { "Note", "other" } };
			for (String[] a : annots) {
				PDAnnotationText t = new PDAnnotationText();
				t.setAnnotationName(a[0]);
				t.setContents(a[1]);
				t.setRectangle(new PDRectangle(10, 10, 20, 20));
				page.getAnnotations().add(t);
			}
			doc.save(p.toFile());
		}
		ArrayList<VerificationResult> res = new ArrayList<>();
		new VerifySignature().doDigitalSignatureVlid(p.toString(), res);
		assertEquals(2, res.size());
		assertEquals("02", res.get(0).getSignType());
		assertTrue(res.get(0).isValid());
		assertEquals("<approval/>", res.get(0).getSignContents());
		assertEquals("02", res.get(1).getSignType());
		assertFalse(res.get(1).isValid());
	}
}

/*
 * Tests SignUtils: certificate parsing, removal of a PDF signature field, PKCS#12 loading from
 * bytes and from a path, file copy and move, and property loading from a folder, from the
 * class-loader root and from the environment. The static keyPair and cert helpers are also used by
 * PKCS7DetachedTest. loadProperty writes static fields of SignUtils, so its test swaps the
 * thread's context class loader and puts it back in a finally block.
 */
package com.ellazo.eds.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellazo.eds.SignException;

public class SignUtilsTest {
	/**
	 * FROM is cut to whole seconds because certificate validity keeps only seconds, so the parsed
	 * dates format exactly like FROM and TO; TO is 365 days of 86400000 ms later.
	 */
	static final Date FROM = new Date(System.currentTimeMillis() / 1000 * 1000), TO = new Date(FROM.getTime() + 86400000L * 365);
	@TempDir
	Path dir;

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/** Self-signed certificate with an e-mail in the subject alternative name. */
	public static X509Certificate cert(KeyPair kp, String dn) throws Exception {
		// Issuer and subject share the DN, serial is 10, and the certificate is signed with its
		// own private key, which makes it self-signed.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(dn), BigInteger.TEN, FROM, TO, new X500Name(dn), kp.getPublic());
		b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, "hong@ellazo.kr")));
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}

	@Test
	void parseCertificate() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Expected order: subject DN with its parts reversed from the order given to cert, SAN
		// e-mail, start date, end date and signature algorithm.
		assertArrayEquals(new String[] { "CN=Hong Gildong,O=Ellazo,C=KR", "hong@ellazo.kr", f.format(FROM), f.format(TO), "SHA256withRSA" },
				SignUtils.parseCertificate(cert(keyPair(), "C=KR,O=Ellazo,CN=Hong Gildong").getEncoded()));
		// Bytes that are not a certificate yield five nulls rather than an exception.
		assertArrayEquals(new String[5], SignUtils.parseCertificate(new byte[] { 1, 2, 3 }));
	}

	@Test
	void removeField() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			// The widget sits both in the page annotations and behind the form field, so the
			// asserts check that removeField clears both places.
			PDSignatureField field = new PDSignatureField(form);
			field.setPartialName("Sig1");
			PDAnnotationWidget w = field.getWidgets().get(0);
			w.setPage(page);
			page.getAnnotations().add(w);
			form.getFields().add(field);
			assertTrue(SignUtils.removeField(doc, "Sig1"));
			assertNull(form.getField("Sig1"));
			assertTrue(page.getAnnotations().isEmpty());
			// A second removal of a field that is already gone returns false.
			assertFalse(SignUtils.removeField(doc, "Sig1"));
		}
	}

	@Test
	void loadCertAndLoadCertPath() throws Exception {
		KeyPair kp = keyPair();
		X509Certificate c = cert(kp, "CN=PFX");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) starts an empty keystore; setKeyEntry needs a loaded one.
		ks.load(null, null);
		ks.setKeyEntry("k", kp.getPrivate(), "pw".toCharArray(), new Certificate[] { c });
		ByteArrayOutputStream pfx = new ByteArrayOutputStream();
		ks.store(pfx, "pw".toCharArray());
		Path p = Files.write(dir.resolve("a.pfx"), pfx.toByteArray());
		assertArrayEquals(c.getEncoded(), SignUtils.loadCert(pfx.toByteArray(), "pw").getCertificateBinary());
		assertArrayEquals(c.getEncoded(), SignUtils.loadCertPath(p.toString(), "pw").getCertificateBinary());
		// A wrong password is code 3000 when loading from bytes but 3001 from a path, while a
		// missing file from a path is 3000.
		SignException e = assertThrows(SignException.class, () -> SignUtils.loadCert(pfx.toByteArray(), "bad"));
		assertEquals(3000, e.getErrorCode());
		assertTrue(e.getMessage().contains("7955"));
		assertEquals(3001, assertThrows(SignException.class, () -> SignUtils.loadCertPath(p.toString(), "bad")).getErrorCode());
		assertEquals(3000, assertThrows(SignException.class, () -> SignUtils.loadCertPath(p + "x", "pw")).getErrorCode());
	}

	@Test
	void fileCopyAndMove() throws Exception {
		// The target holds longer text, so the exact "new" afterwards shows fileCopy replaces the
		// file rather than overwriting its start.
		Path a = Files.writeString(dir.resolve("a"), "new"), b = Files.writeString(dir.resolve("b"), "older text");
		SignUtils.fileCopy(a.toString(), b.toString());
		assertEquals("new", Files.readString(b));
		// fileMove also deletes this "_xml" companion of the source, as the assert below checks.
		Files.writeString(dir.resolve("b_xml"), "x");
		SignUtils.fileMove(b.toString(), a + "2");
		assertEquals("new", Files.readString(dir.resolve("a2")));
		assertFalse(Files.exists(b) || Files.exists(dir.resolve("b_xml")));
		// Moving the already moved source again fails with code 2006.
		assertEquals(2006, assertThrows(SignException.class, () -> SignUtils.fileMove(b.toString(), a.toString())).getErrorCode());
	}

	@Test
	void loadProperty() throws Exception {
		// The folder argument ends with a separator; DOC_DIR becomes the document path, and
		// SIGNING_TIMESTAMP_URL stays null with this file.
		Files.writeString(dir.resolve("eds.properties"), "TSA_URL=http://127.0.0.1/tsa\nTSA_USERNAME=u\nTSA_PASSWORD=p\nDOC_DIR=" + dir + "\n");
		SignUtils.loadProperty(dir + "/");
		assertEquals("http://127.0.0.1/tsa", SignUtils.TIMESTAMP_URL);
		assertEquals(dir.toString(), SignUtils.getDocumentPath());
		assertNull(SignUtils.SIGNING_TIMESTAMP_URL);
		// loadProperty() reads eds.properties at the class root, as a web container's class loader gives it
		URL root = dir.toUri().toURL();
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		// Only the root resource "/" is redirected to the temporary folder, so the no-argument
		// loadProperty finds eds.properties there.
		t.setContextClassLoader(new ClassLoader(old) {
			@Override
			public URL getResource(String name) {
				return "/".equals(name) ? root : super.getResource(name);
			}
		});
		// Without DOC_DIR, loading fails with code 1018, yet TIMESTAMP_URL already reads "x", so
		// values are stored before that failure.
		Files.writeString(dir.resolve("eds.properties"), "TSA_URL=x\nTSA_USERNAME=u\nTSA_PASSWORD=p\n");
		try {
			assertEquals(1018, assertThrows(SignException.class, () -> SignUtils.loadProperty()).getErrorCode());
			assertEquals("x", SignUtils.TIMESTAMP_URL);
		} finally {
			t.setContextClassLoader(old);
		}
		// no file: the environment, here without TSA_URL
		Assumptions.assumeTrue(System.getenv("TSA_URL") == null);
		assertEquals(1015, assertThrows(SignException.class, () -> SignUtils.loadProperty(dir + "/none/")).getErrorCode());
	}
}

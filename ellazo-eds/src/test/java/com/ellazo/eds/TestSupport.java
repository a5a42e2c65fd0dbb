package com.ellazo.eds;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import com.ellazo.eds.utils.SignUtils;

import secureblackbox.Base.TElMemoryCertStorage;
import standin.StandInServer;

/**
 * Shared set-up of the signing tests: the stand-in server in a folder, then what lib_init does after its licence
 * check (settings from the folder's eds.properties, the CA as trusted certificate), PDFs and images made here.
 */
public class TestSupport {
	/** The folder of the stand-in server that runs while a test class that extends this one runs. */
	@TempDir
	static Path dir;
	static StandInServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = start(dir);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** Starts the stand-in server in the folder and loads its eds.properties. */
	public static StandInServer start(Path dir) throws Exception {
		StandInServer server = StandInServer.start(dir.toFile(), 0);
		SignUtils.loadProperty(dir.toString() + File.separator);
		return server;
	}

	/** A SignManager that trusts the stand-in CA. */
	public static SignManager manager(StandInServer server, boolean emptyFieldSign) throws Exception {
		TElMemoryCertStorage trusted = new TElMemoryCertStorage();
		try (InputStream in = new FileInputStream(new File(server.getFolder(), "ca.pem"))) {
			trusted.loadFromStreamPEM(in, "", 0);
		}
		SignManager sm = new SignManager(emptyFieldSign);
		sm.setTrustedCert(trusted);
		return sm;
	}

	/** A PDF of A4 pages; with a field name, an empty signature field on page 1 at (100, 100), 120 x 60. */
	public static Path pdf(Path file, int pages, String emptyField) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				doc.addPage(new PDPage(PDRectangle.A4));
			}
			if (emptyField != null) {
				PDAcroForm form = new PDAcroForm(doc);
				doc.getDocumentCatalog().setAcroForm(form);
				PDSignatureField field = new PDSignatureField(form);
				field.setPartialName(emptyField);
				field.getWidgets().get(0).setRectangle(new PDRectangle(100, 100, 120, 60));
				field.getWidgets().get(0).setPage(doc.getPage(0));
				doc.getPage(0).getAnnotations().add(field.getWidgets().get(0));
				form.getFields().add(field);
			}
			doc.save(file.toFile());
		}
		return file;
	}

	/** Signing data for the stand-in signer (PFX) with a signature image and the default widget texts. */
	public static SigningData data(StandInServer server, Path doc, String pfx) throws Exception {
		Path img = doc.resolveSibling("sign.jpg");
		ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "jpg", img.toFile());
		SigningData d = new SigningData();
		d.setDocFilePath(doc.toString());
		d.setSignImgPath(img.toString());
		d.setSignReason("승인");
		d.setSignerName("홍길동");
		d.setDocID("DOC1");
		d.setUnifiedDocID("DOC1");
		d.setSignerID("user1");
		d.setContactInfo("010-0000-0000");
		d.setPfxData(Files.readAllBytes(new File(server.getFolder(), pfx).toPath()));
		d.setPassword(StandInServer.PASSWORD);
		return d;
	}

	/** A PKCS#12 file of the stand-in server's folder, loaded with its password. */
	public static KeyStore pfx(StandInServer server, String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(server.getFolder(), name))) {
			ks.load(in, StandInServer.PASSWORD.toCharArray());
		}
		return ks;
	}

	/** Verifies the CMS of a signature over its byte ranges; returns its signer information. */
	public static SignerInformation verifyCms(byte[] pdf, PDSignature sig) throws Exception {
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(pdf)), sig.getContents(pdf));
		SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
		org.bouncycastle.cert.X509CertificateHolder cert = (org.bouncycastle.cert.X509CertificateHolder) cms.getCertificates()
				.getMatches(si.getSID()).iterator().next();
		if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
			throw new AssertionError("CMS does not verify");
		}
		return si;
	}

	/** True when the document timestamp token's imprint is SHA-256 over the byte ranges. */
	public static boolean timestampCovers(byte[] pdf, PDSignature sig) throws Exception {
		TimeStampToken token = new TimeStampToken(new CMSSignedData(sig.getContents(pdf)));
		return Arrays.equals(token.getTimeStampInfo().getMessageImprintDigest(),
				MessageDigest.getInstance("SHA-256").digest(sig.getSignedContent(pdf)));
	}
}

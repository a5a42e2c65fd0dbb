package example;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import com.ellazo.eds.SignManager;
import com.ellazo.eds.SigningData;
import com.ellazo.eds.SigningResult;
import com.ellazo.eds.VerificationResult;
import com.ellazo.eds.sign.VerifySignature;
import com.ellazo.eds.utils.SignUtils;

import secureblackbox.Base.TElMemoryCertStorage;
import standin.StandInServer;

/**
 * What a user of the library does: sign a PDF with a PFX (SignManager.doLocalSigning), then verify the signature
 * (VerifySignature.doSignatureVlid). It runs against the stand-in servers (timestamp authority and CRL) of the stubs
 * module. Argument: a folder for the stand-in's files (default: a new temporary folder).
 */
public class SignAndVerifyExample {

	public static void main(String[] args) throws Exception {
		File folder = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("eds-example").toFile();
		StandInServer server = StandInServer.start(folder, 0);
		try {
			String dir = server.getFolder().getPath() + File.separator;
			System.out.println("Stand-in servers on 127.0.0.1:" + server.getPort() + ", files in " + dir);

			// lib_init would hand the licence key to SBUtils.setLicenseKey, which the stand-in refuses. This example begins
			// behind it and does what lib_init does after the check: the properties and the trusted certificates.
			System.out.println("Beginning behind lib_init (the stand-in refuses every licence key).");
			SignUtils.loadProperty(dir);
			TElMemoryCertStorage trusted = new TElMemoryCertStorage();
			try (FileInputStream in = new FileInputStream(dir + "trustedcertificate.pem")) {
				trusted.loadFromStreamPEM(in, "", 0);
			}

			// A one-page PDF and a signature image.
			File pdf = new File(server.getFolder(), "docs/contract.pdf");
			try (PDDocument doc = new PDDocument()) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 14);
					cs.newLineAtOffset(72, 700);
					cs.showText("Contract 2024-001: signed with ellazo EDS");
					cs.endText();
				}
				doc.save(pdf);
			}
			File img = new File(server.getFolder(), "signature.jpg");
			BufferedImage bi = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 120, 60);
			g.setColor(Color.BLUE);
			g.drawString("Hong Gildong", 20, 35);
			g.dispose();
			ImageIO.write(bi, "jpg", img);

			// Sign into a new visible field "Signature1" on page 1 with the signer's PFX.
			SigningData data = new SigningData();
			data.setDocFilePath(pdf.getPath());
			data.setDocID("DOC-001");
			data.setUnifiedDocID("DOC-001");
			data.setSignerID("user01");
			data.setSignerName("Hong Gildong");
			data.setSignReason("Approval");
			data.setSignImgPath(img.getPath());
			data.setPfxData(Files.readAllBytes(new File(dir + "signer.pfx").toPath()));
			data.setPassword(Files.readString(new File(dir + "signer.pfx.password").toPath()).trim());
			data.setSignatureFieldName("Signature1");
			data.setPage(1);
			data.setOffsetX(72);
			data.setOffsetY(600);
			data.setWidth(150);
			data.setHeight(60);
			data.setChainVaild(true);

			SignManager signer = new SignManager(false);
			signer.setTrustedCert(trusted);
			SigningResult signed = signer.doLocalSigning(data);
			System.out.println("Signing: field " + signed.getSignatureFieldName() + ", signer " + signed.getUserDN()
					+ ", document " + signed.getDocID() + " -> " + pdf);

			// Verify that signature with the stand-in CA as trusted certificate.
			SigningData check = new SigningData();
			check.setDocFilePath(pdf.getPath());
			check.setSignatureFieldName("Signature1");
			VerifySignature verifier = new VerifySignature();
			verifier.setTrustedCert(trusted);
			VerificationResult v = verifier.doSignatureVlid(check, false, 0);
			verifier.clear();
			System.out.println("Verification: valid=" + v.isValid() + ", signer " + v.getSignerName() + " (" + v.getUserNameDN()
					+ "), issuer " + v.getIssuerCN() + ", signed " + v.getSigningTime() + ", timestamp " + v.getTimeStampTime()
					+ ", PAdES " + v.getPadesLevel() + ", LTV " + v.isSetLTV() + ", message: " + v.getResultMessage());
		} finally {
			server.stop();
		}
	}
}

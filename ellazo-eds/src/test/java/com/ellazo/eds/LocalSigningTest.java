/*
 * Runs SignManager.doLocalSigning end to end with PFX keys. TestSupport builds the PDF, the
 * signing data and the manager against the test server. Each signed file is reopened with PDFBox
 * to check its signatures, widgets and DSS dictionary. The first test signs one document twice, so
 * the second signature is added to a file that already holds one. The second test checks each
 * refusal by its error code and that no refusal writes to the file.
 */
package com.ellazo.eds;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.Test;


/** SignManager.doLocalSigning against the stand-in server: PAdES B-LT with a PFX into an empty field and a new visible field. */
public class LocalSigningTest extends TestSupport {

	@Test
	void signsIntoEmptyFieldAndNewVisibleField() throws Exception {
		// A two-page document with an empty signature field Sig1; both signatures below go into
		// this same file.
		Path doc = TestSupport.pdf(dir.resolve("two.pdf"), 2, "Sig1");
		SigningData d = TestSupport.data(server, doc, "signer.pfx");
		d.setSignatureFieldName("Sig1");
		// The boolean passed to manager is true for signing into the empty field and false for
		// adding a new one; Sig1 lies on page 1.
		SigningResult r1 = TestSupport.manager(server, true).doLocalSigning(d);
		assertEquals("Sig1", r1.getSignatureFieldName());
		assertEquals(1, r1.getPage());

		// Fresh signing data for the second signature: a new field on page 2, at x 300 and y 500,
		// in a 200 by 100 box.
		d = TestSupport.data(server, doc, "signer.pfx");
		d.setSignatureFieldName("New");
		d.setPage(2);
		d.setOffsetX(300);
		d.setOffsetY(500);
		d.setWidth(200);
		d.setHeight(100);
		SigningResult r = TestSupport.manager(server, false).doLocalSigning(d);
		assertEquals("New", r.getSignatureFieldName());
		assertEquals(2, r.getPage());
		assertEquals("B-LT", r.getPadesLvl());
		assertTrue(r.getUserDN().contains("Stand-in Signer"), r.getUserDN());
		assertTrue(r.getSubjectAltName().contains("signer@example.com"));
		assertNotNull(r.getStartDate());
		assertNotNull(r.getEndDate());
		assertNotNull(r.getSigningTime());
		// The temp file used during signing is deleted once signing ends.
		assertFalse(new java.io.File(d.getTempFilePath()).exists());

		byte[] pdf = Files.readAllBytes(doc);
		try (PDDocument pd = PDDocument.load(pdf)) {
			List<PDSignature> sigs = pd.getSignatureDictionaries();
			// Both signatures are present; each must pass TestSupport.verifyCms and carry a
			// signature time-stamp token among its unsigned attributes.
			assertEquals(2, sigs.size());
			for (PDSignature sig : sigs) {
				assertEquals("ETSI.CAdES.detached", sig.getSubFilter());
				SignerInformation si = TestSupport.verifyCms(pdf, sig);
				assertNotNull(si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
				assertEquals("홍길동", sig.getName());
			}
			PDSignatureField field = (PDSignatureField) pd.getDocumentCatalog().getAcroForm().getField("New");
			PDAnnotationWidget w = field.getWidgets().get(0);
			// getPage(1) is the second page, matching page 2 in the signing data, where pages
			// count from 1.
			assertEquals(pd.getPage(1), w.getPage());
			assertEquals(300, w.getRectangle().getLowerLeftX());
			// The box keeps the requested offset x of 300 and height of 100.
			assertEquals(100, w.getRectangle().getHeight());
			PDResources res = w.getAppearance().getNormalAppearance().getAppearanceStream().getResources();
			assertTrue(res.getXObjectNames().iterator().hasNext());
			// The appearance uses an embedded Type 0 font under the name T1_0, plus at least one
			// XObject.
			assertTrue(res.getFont(COSName.getPDFName("T1_0")) instanceof PDType0Font);
			assertTrue(((PDType0Font) res.getFont(COSName.getPDFName("T1_0"))).isEmbedded());
			// Signing into the empty field leaves Sig1's widget 120 wide.
			assertEquals(120, pd.getDocumentCatalog().getAcroForm().getField("Sig1").getWidgets().get(0).getRectangle().getWidth());
			// Validation data for B-LT: the catalog's DSS must hold at least two certificates and
			// at least one CRL.
			COSDictionary dss = (COSDictionary) pd.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.getPDFName("DSS"));
			assertTrue(((COSArray) dss.getDictionaryObject(COSName.getPDFName("Certs"))).size() >= 2);
			assertTrue(((COSArray) dss.getDictionaryObject(COSName.getPDFName("CRLs"))).size() >= 1);
		}
	}

	@Test
	void refusesBadInputsAndRevokedSigner() throws Exception {
		Path doc = TestSupport.pdf(dir.resolve("err.pdf"), 1, "Sig1");
		// Compared at the end to show that none of the refusals below wrote to the document.
		byte[] before = Files.readAllBytes(doc);
		SigningData d = TestSupport.data(server, doc, "signer.pfx");
		d.setPassword("wrong");
		// A wrong PFX password is refused with 3002.
		assertCode(3002, TestSupport.manager(server, false), d);
		d = TestSupport.data(server, doc, "signer.pfx");
		d.setSignatureFieldName("Nope");
		// An unknown field name with the empty-field manager gives 2000. The existing Sig1 with
		// the new-field manager gives 2012.
		assertCode(2000, TestSupport.manager(server, true), d);
		d.setSignatureFieldName("Sig1");
		assertCode(2012, TestSupport.manager(server, false), d);
		d.setSignatureFieldName(null);
		d.setPage(2);
		// No field name and page 2 of a one-page document gives 1021.
		assertCode(1021, TestSupport.manager(server, false), d);
		d = TestSupport.data(server, doc, "revoked.pfx");
		// A revoked signer certificate is refused with 4002 while chain validation is on.
		assertCode(4002, TestSupport.manager(server, false), d);
		assertArrayEquals(before, Files.readAllBytes(doc));
		d.setChainVaild(false);
		// With chain validation off, the same revoked PFX signs and still reaches B-LT.
		assertEquals("B-LT", TestSupport.manager(server, false).doLocalSigning(d).getPadesLvl());
	}

	static void assertCode(int code, SignManager sm, SigningData d) {
		// Expects doLocalSigning to throw a SignException and compares its error code with code.
		assertEquals(code, assertThrows(SignException.class, () -> sm.doLocalSigning(d)).getErrorCode());
	}
}

/*
 * Tests SignManager's document timestamps, empty signature fields and lock check against the
 * StandInServer started by TestSupport, then reopen each written file with PDFBox to check its
 * contents. tsData builds the minimal signing data that a timestamp or an empty field needs.
 * assertTsCode gives altered copies of that data to a bare SignManager and checks the error code
 * of each bad input. The tests share TestSupport's temporary folder, so each one writes its own
 * file name.
 */
package com.ellazo.eds;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.jupiter.api.Test;


/** SignManager.doTimeStampSign, doMakeEmptyField, printFieldInfo and isTimeStampLock against the stand-in server. */
public class TimeStampEmptyFieldTest extends TestSupport {

	/**
	 * Only the path, the two document IDs and the signer ID are set, and a null path stays null so
	 * that the missing-document error can be raised; callers add page or visibility settings
	 * afterwards.
	 */
	static SigningData tsData(Path doc) {
		SigningData d = new SigningData();
		d.setDocFilePath(doc == null ? null : doc.toString());
		d.setDocID("DOC2");
		d.setUnifiedDocID("DOC2");
		d.setSignerID("tsa");
		return d;
	}

	@Test
	void timeStampsOnAllPagesThenLocks() throws Exception {
		Path doc = TestSupport.pdf(dir.resolve("ts.pdf"), 2, null);
		SignManager sm = TestSupport.manager(server, false);
		assertFalse(sm.isTimeStampLock(doc.toString()));
		SigningData d = tsData(doc);
		// Page -9999 puts a widget on every page: for this two-page file, the checks below find
		// two widgets under KICA-TSA, and the second is on PDFBox page index 1.
		d.setPage(-9999);
		assertEquals("KICA-TSA", sm.doTimeStampSign(d, false).getSignatureFieldName());
		// A timestamp made with false as second argument leaves the file unlocked; only the later
		// call with true locks it.
		assertFalse(sm.isTimeStampLock(doc.toString()));
		d = tsData(doc);
		d.setSignatureVisible(false);
		// KICA-TSA is already taken, so this field gets the suffix _2, and being invisible, its
		// widget has width 0, as checked below.
		assertEquals("KICA-TSA_2", sm.doTimeStampSign(d, true).getSignatureFieldName());
		assertTrue(sm.isTimeStampLock(doc.toString()));
		try (InputStream in = Files.newInputStream(doc)) {
			assertTrue(sm.isTimeStampLock(in));
		}
		byte[] pdf = Files.readAllBytes(doc);
		try (PDDocument pd = PDDocument.load(pdf)) {
			List<PDSignature> sigs = pd.getSignatureDictionaries();
			assertEquals(2, sigs.size());
			for (PDSignature sig : sigs) {
				// Both signatures, the visible one and the invisible one, must be DocTimeStamp
				// dictionaries in RFC 3161 form whose token imprint matches the byte ranges.
				assertEquals(COSName.DOC_TIME_STAMP, sig.getCOSObject().getCOSName(COSName.TYPE));
				assertEquals("ETSI.RFC3161", sig.getSubFilter());
				assertTrue(TestSupport.timestampCovers(pdf, sig));
			}
			List<PDAnnotationWidget> widgets = pd.getDocumentCatalog().getAcroForm().getField("KICA-TSA").getWidgets();
			assertEquals(2, widgets.size());
			assertEquals(pd.getPage(1), widgets.get(1).getPage());
			assertEquals(0, pd.getDocumentCatalog().getAcroForm().getField("KICA-TSA_2").getWidgets().get(0).getRectangle().getWidth());
		}
		SigningData s = TestSupport.data(server, doc, "signer.pfx");
		// Once the file is locked, ordinary local signing of it is refused with 2013.
		LocalSigningTest.assertCode(2013, TestSupport.manager(server, false), s);
		assertTsCode(1001, tsData(null));
		assertTsCode(1007, tsData(doc), null, "tsa");
		assertTsCode(1012, tsData(doc), "DOC2", null);
	}

	/**
	 * When ids are given they are the document ID and then the signer ID, so a call passes either
	 * no ids or at least two: null docID gives 1007, null signerID 1012, and a null path 1001.
	 */
	static void assertTsCode(int code, SigningData d, String... ids) {
		if (ids.length > 0) {
			d.setDocID(ids[0]);
			d.setSignerID(ids[1]);
		}
		assertEquals(code, assertThrows(SignException.class, () -> new SignManager().doTimeStampSign(d, false)).getErrorCode());
	}

	@Test
	void makesEmptyFieldAndSignsIntoIt() throws Exception {
		Path doc = TestSupport.pdf(dir.resolve("empty.pdf"), 2, null);
		SignManager sm = TestSupport.manager(server, true);
		SigningData d = tsData(doc);
		d.setPage(2);
		d.setOffsetX(50);
		d.setOffsetY(60);
		d.setWidth(150);
		d.setHeight(70);
		// The first field made in a file is named KICA_EDS_1, and page 2 with offsets 50, 60 and
		// size 150 x 70 is what the printout and the signed widget are checked against.
		assertEquals("KICA_EDS_1", sm.doMakeEmptyField(d).getSignatureFieldName());
		// printFieldInfo writes to System.out, so its output is captured as UTF-8, and the finally
		// block restores the old stream even if the call throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			sm.printFieldInfo(doc.toString(), "KICA_EDS_1");
		} finally {
			System.setOut(out);
		}
		// (?s) lets the dot cross line breaks, so the four values must appear in this order
		// anywhere in the output; the captured text serves as the failure message.
		assertTrue(printed.toString("UTF-8").matches("(?s).*OffsetX\\(\\)=50.*OffsetY\\(\\)=60.*Width\\(\\)=150.*Height\\(\\)=70.*"), printed.toString("UTF-8"));

		SigningData s = TestSupport.data(server, doc, "signer.pfx");
		s.setSignatureFieldName("KICA_EDS_1");
		SigningResult r = sm.doLocalSigning(s);
		// The signing data sets no page, so page 2 comes from the existing field.
		assertEquals(2, r.getPage());
		assertFalse(sm.isTimeStampLock(doc.toString()));
		try (PDDocument pd = PDDocument.load(doc.toFile())) {
			PDAnnotationWidget w = pd.getDocumentCatalog().getAcroForm().getField("KICA_EDS_1").getWidgets().get(0);
			assertEquals(pd.getPage(1), w.getPage());
			PDRectangle rect = w.getRectangle();
			// Page 2 is PDFBox index 1, the offsets became the lower-left corner, and the
			// rectangle kept 50, 60, 150, 70 through signing.
			assertArrayEquals(new float[] { 50, 60, 150, 70 }, new float[] { rect.getLowerLeftX(), rect.getLowerLeftY(), rect.getWidth(), rect.getHeight() });
			assertEquals(1, pd.getSignatureDictionaries().size());
		}
		// With no path the call fails with 1001; with a path but no page it fails with 1021;
		// setting page 1 moves the failure to 1012.
		assertEquals(1001, assertThrows(SignException.class, () -> sm.doMakeEmptyField(tsData(null))).getErrorCode());
		SigningData e = tsData(doc);
		assertEquals(1021, assertThrows(SignException.class, () -> sm.doMakeEmptyField(e)).getErrorCode());
		e.setPage(1);
		assertEquals(1012, assertThrows(SignException.class, () -> sm.doMakeEmptyField(e)).getErrorCode());
	}

	@Test
	void encryptedDocumentCountsAsLocked() throws Exception {
		Path doc = TestSupport.pdf(dir.resolve("enc.pdf"), 1, null);
		try (PDDocument pd = PDDocument.load(doc.toFile())) {
			// The owner password plus an empty user password let PDFBox reopen the file without a
			// password, so the encryption alone makes isTimeStampLock answer true.
			pd.protect(new StandardProtectionPolicy("owner", "", new AccessPermission()));
			pd.save(doc.toFile());
		}
		assertTrue(TestSupport.manager(server, false).isTimeStampLock(doc.toString()));
	}
}

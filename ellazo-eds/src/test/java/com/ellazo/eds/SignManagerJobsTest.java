/*
 * Tests SignManager's document lock files and its PDFBox jobs in a temp directory. Before each
 * test, eds.properties makes that directory the work folder. Each job reads a document built by
 * pdf(), works through a temp file named after the document and user IDs, and leaves it moved over
 * the document, as moved() checks. A job on a document that cannot be read answers false rather
 * than throwing. Input checks are verified by the SignException error code each case gives. The
 * last test shows that lib_init stops at its licence check before touching the settings loaded
 * here.
 */
package com.ellazo.eds;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.ellazo.eds.sign.SigningDocument;
import com.ellazo.eds.utils.SignUtils;

/** The lock files and the PDFBox jobs of SignManager, its input checks and the licence check of lib_init. */
public class SignManagerJobsTest {
	/**
	 * JUnit gives each test a new directory; work() points DOC_DIR at it.
	 */
	@TempDir
	Path dir;
	/**
	 * JUnit makes a new test instance per test method, so each test has its own manager.
	 */
	SignManager sm = new SignManager();

	@BeforeEach
	void work() throws Exception {
		// DOC_DIR is written with forward slashes; libInitStopsAtLicence compares
		// WORK_DOCUMENT_PATH with this same form.
		Files.writeString(dir.resolve("eds.properties"), "TSA_URL=http://127.0.0.1:1/\nTSA_USERNAME=u\nTSA_PASSWORD=p\n"
				+ "SIGN_TSA_URL=http://127.0.0.1:1/\nSIGN_TSA_USERNAME=u\nSIGN_TSA_PASSWORD=p\nDOC_DIR=" + dir.toString().replace("\\", "/") + "\n");
		SignUtils.loadProperty(dir + File.separator);
	}

	/** Pages 200, 300 and 400 points wide; on page 1 the text fields "name" and "addr", the signature field "Sig1" and a link. */
	Path pdf() throws Exception {
		Path p = dir.resolve("doc.pdf");
		try (PDDocument doc = new PDDocument()) {
			// Three pages 200, 300 and 400 wide, each 500 high, so widths() can tell which pages
			// an output holds.
			for (int w = 200; w <= 400; w += 100)
				doc.addPage(new PDPage(new PDRectangle(w, 500)));
			PDPage page = doc.getPage(0);
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			PDResources dr = new PDResources();
			dr.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
			form.setDefaultResources(dr);
			// Size 0 in the form default means auto size; each text field sets its own 10-point
			// appearance.
			form.setDefaultAppearance("/Helv 0 Tf 0 g");
			String[] names = { "name", "addr" };
			for (int i = 0; i < names.length; i++) {
				PDTextField t = new PDTextField(form);
				t.setPartialName(names[i]);
				t.setDefaultAppearance("/Helv 10 Tf 0 g");
				// The text fields sit at y 400 and y 360 (400 minus 40 times i, for i 0 and 1);
				// Sig1 follows at y 300.
				place(page, t.getWidgets().get(0), 400 - 40 * i);
				form.getFields().add(t);
			}
			PDSignatureField s = new PDSignatureField(form);
			s.setPartialName("Sig1");
			place(page, s.getWidgets().get(0), 300);
			s.getWidgets().get(0).setLocked(false); // PDFBox makes a new signature widget locked
			form.getFields().add(s);
			// A link that is not a widget, so page 1 carries four annotations: two text widgets,
			// Sig1's widget and this link.
			PDAnnotationLink link = new PDAnnotationLink();
			link.setRectangle(new PDRectangle(10, 10, 50, 20));
			page.getAnnotations().add(link);
			doc.save(p.toFile());
		}
		return p;
	}

	static void place(PDPage page, PDAnnotationWidget w, float y) throws Exception {
		// Each widget is 150 by 20 with lower-left x 20. It is tied to the page and listed in the
		// page's annotations, so it counts among page 1's annotations.
		w.setRectangle(new PDRectangle(20, y, 150, 20));
		w.setPage(page);
		page.getAnnotations().add(w);
	}

	/**
	 * Document ID and unified ID are both D1, so the user's temp and lock files are named D1_
	 * followed by the user ID.
	 */
	SigningData data(Path doc, String user) {
		SigningData d = new SigningData();
		d.setDocFilePath(doc == null ? null : doc.toString());
		d.setDocID("D1");
		d.setUnifiedDocID("D1");
		d.setSignerID(user);
		return d;
	}

	/**
	 * Page widths in order, read from each page's media box.
	 */
	static float[] widths(Path p) throws Exception {
		try (PDDocument d = PDDocument.load(p.toFile())) {
			float[] w = new float[d.getNumberOfPages()];
			for (int i = 0; i < w.length; i++)
				w[i] = d.getPage(i).getMediaBox().getWidth();
			return w;
		}
	}

	static int code(Executable e) {
		// Fails the test if e throws no SignException; otherwise returns its error code.
		return assertThrows(SignException.class, e).getErrorCode();
	}

	/** After a job the temp file has replaced the document. */
	void moved() {
		assertFalse(Files.exists(dir.resolve("D1_u1.pdf")));
	}

	@Test
	void docLockAndUnlock() throws Exception {
		sm.setDocLock("D1", "u1");
		// The same user may lock the same document twice; the lock shows as the file D1_u1.lock.
		sm.setDocLock("D1", "u1");
		assertTrue(Files.exists(dir.resolve("D1_u1.lock")));
		// Another user on a document already locked gets 2011.
		assertEquals(2011, code(() -> sm.setDocLock("D1", "u2")));
		// every setSignInfo checks the lock: another user's job on the document stops with 2011
		Path doc = pdf();
		assertEquals(2011, code(() -> sm.setAnnotationLock(data(doc, "u2"))));
		// A document ID with a parent-directory step is refused with 1007, and no lock file
		// appears outside the work folder.
		assertEquals(1007, code(() -> sm.setDocLock("../x", "u1")));
		assertFalse(Files.exists(dir.getParent().resolve("x_u1.lock")));
		// Unlocking by the holder deletes the file, after which another user can take the lock.
		sm.setDocUnLock("D1", "u1");
		assertFalse(Files.exists(dir.resolve("D1_u1.lock")));
		sm.setDocLock("D1", "u2");
		assertTrue(Files.exists(dir.resolve("D1_u2.lock")));
		// users who lock a document at the same moment: one at most holds it
		ExecutorService pool = Executors.newFixedThreadPool(8);
		// Twenty rounds, each on its own document ID, with eight users racing for the lock in each
		// round.
		for (int round = 0; round < 20; round++) {
			String docID = "R" + round;
			CyclicBarrier together = new CyclicBarrier(8);
			List<Future<Boolean>> locked = new ArrayList<>();
			for (int u = 0; u < 8; u++) {
				String userID = "u" + u;
				locked.add(pool.submit(() -> {
					// All eight tasks wait here so their setDocLock calls overlap.
					together.await();
					try {
						sm.setDocLock(docID, userID);
						return true;
					} catch (SignException e) {
						// A refused lock counts as not holding the document.
						return false;
					}
				}));
			}
			int holders = 0;
			for (Future<Boolean> f : locked)
				holders += f.get() ? 1 : 0;
			// Zero holders still passes; more than one fails.
			assertTrue(holders <= 1, holders + " users hold " + docID);
		}
		pool.shutdown();
	}

	@Test
	void annotationLock() throws Exception {
		Path doc = pdf();
		// A readable document answers true.
		assertTrue(sm.setAnnotationLock(data(doc, "u1")));
		moved();
		// A document that does not exist answers false rather than throwing.
		assertFalse(sm.setAnnotationLock(data(dir.resolve("none.pdf"), "u1")));
		try (PDDocument d = PDDocument.load(doc.toFile())) {
			PDAcroForm form = d.getDocumentCatalog().getAcroForm();
			PDAnnotationWidget sig = form.getField("Sig1").getWidgets().get(0);
			List<PDAnnotation> annots = d.getPage(0).getAnnotations();
			// Every annotation except Sig1's widget ends up locked, including the link.
			assertEquals(4, annots.size());
			for (PDAnnotation a : annots)
				assertEquals(!a.getCOSObject().equals(sig.getCOSObject()), a.isLocked());
		}
	}

	@Test
	void acroFormLock() throws Exception {
		Path doc = pdf();
		// Names Sig1 and a field that does not exist. Only name becomes read-only, Sig1 stays
		// writable, and the unknown name causes no error.
		assertTrue(sm.setAcroFormLock(data(doc, "u1"), new ArrayList<>(Arrays.asList("name", "Sig1", "missing"))));
		moved();
		assertFalse(sm.setAcroFormLock(data(dir.resolve("none.pdf"), "u1"), new ArrayList<>(Arrays.asList("name"))));
		try (PDDocument d = PDDocument.load(doc.toFile())) {
			PDAcroForm form = d.getDocumentCatalog().getAcroForm();
			assertTrue(form.getField("name").isReadOnly());
			assertFalse(form.getField("addr").isReadOnly());
			assertFalse(form.getField("Sig1").isReadOnly());
		}
	}

	@Test
	void textFieldValue() throws Exception {
		Path doc = pdf();
		HashMap<String, String> in = new HashMap<>();
		in.put("name", "Hong Gildong");
		assertTrue(sm.setTextFieldValue(data(doc, "u1"), in));
		moved();
		assertFalse(sm.setTextFieldValue(data(dir.resolve("none.pdf"), "u1"), in));
		try (PDDocument d = PDDocument.load(doc.toFile())) {
			PDAcroForm form = d.getDocumentCatalog().getAcroForm();
			assertEquals("Hong Gildong", form.getField("name").getValueAsString());
			// Only the named field changes; addr keeps its empty value.
			assertEquals("", form.getField("addr").getValueAsString());
		}
	}

	@Test
	void textFieldAlign() throws Exception {
		Path doc = pdf();
		HashMap<String, Integer> in = new HashMap<>();
		// In PDF terms, quadding 2 is right alignment; name keeps the default 0, which is left.
		in.put("addr", 2);
		assertTrue(sm.setTextFieldAlign(data(doc, "u1"), in));
		moved();
		assertFalse(sm.setTextFieldAlign(data(dir.resolve("none.pdf"), "u1"), in));
		try (PDDocument d = PDDocument.load(doc.toFile())) {
			PDAcroForm form = d.getDocumentCatalog().getAcroForm();
			assertEquals(2, ((PDTextField) form.getField("addr")).getQ());
			assertEquals(0, ((PDTextField) form.getField("name")).getQ());
		}
	}

	@Test
	void extractLast2Pages() throws Exception {
		Path doc = pdf(), out = dir.resolve("last2.pdf");
		assertTrue(sm.extractLast2Pages(data(doc, "u1"), out.toString()));
		// The output holds the last two pages (widths 300 and 400), and the source still has all
		// three.
		assertArrayEquals(new float[] { 300, 400 }, widths(out));
		assertArrayEquals(new float[] { 200, 300, 400 }, widths(doc));
		// an unreadable document: the job answers false
		assertFalse(sm.extractLast2Pages(data(dir.resolve("none.pdf"), "u1"), dir.resolve("o.pdf").toString()));
	}

	@Test
	void extractPages() throws Exception {
		// SignManager has no caller of extractPages: used as a caller would, after setSignInfo
		Path doc = pdf(), out = dir.resolve("pages.pdf");
		SigningDocument sd = new SigningDocument();
		// setSignInfo comes first so that extractPages knows the document.
		sd.setSignInfo(data(doc, "u1"));
		// Page numbers count from 1 and keep the order given: pages 3 and 1 give widths 400 then
		// 200.
		assertTrue(sd.extractPages(new int[] { 3, 1 }, out.toString()));
		assertArrayEquals(new float[] { 400, 200 }, widths(out));
		// An empty page list is refused with 1021.
		assertEquals(1021, code(() -> sd.extractPages(new int[0], out.toString())));
	}

	@Test
	void localSigningInputChecks() throws Exception {
		// Each call fails at the first input still unset, so the codes give the check order:
		// document path 1001, signature image 1002, reason 1004, signer name 1003, document ID
		// 1007, then 1012 once all of these are set.
		SigningData d = new SigningData();
		assertEquals(1001, code(() -> sm.doLocalSigning(d)));
		d.setDocFilePath(dir.resolve("doc.pdf").toString());
		assertEquals(1002, code(() -> sm.doLocalSigning(d)));
		d.setSignImgPath(dir.resolve("sign.jpg").toString());
		assertEquals(1004, code(() -> sm.doLocalSigning(d)));
		d.setSignReason("approval");
		assertEquals(1003, code(() -> sm.doLocalSigning(d)));
		d.setSignerName("Hong Gildong");
		assertEquals(1007, code(() -> sm.doLocalSigning(d)));
		d.setDocID("D1");
		assertEquals(1012, code(() -> sm.doLocalSigning(d)));
	}

	@Test
	void libInitStopsAtLicence() throws Exception {
		// no key file is shipped: loadLicenseKey gets no stream and lib_init ends in a NullPointerException
		assertNull(SignUtils.class.getResourceAsStream(SignUtils.license_file));
		assertThrows(NullPointerException.class, () -> sm.lib_init());
		// VerifyManager fails in the same way, and its license_file can be pointed at another
		// resource.
		VerifyManager vm = new VerifyManager();
		assertThrows(NullPointerException.class, () -> vm.lib_init());
		// a file at the key path (here a bundled non-key resource) reaches setLicenseKey, which refuses it
		vm.license_file = SignUtils.trustedCert_file;
		RuntimeException e = assertThrows(RuntimeException.class, () -> vm.lib_init());
		// Any runtime exception other than a NullPointerException shows that setLicenseKey itself
		// rejected the file.
		assertFalse(e instanceof NullPointerException);
		// nothing after the check ran: the settings are still the test's
		assertEquals(dir.toString().replace("\\", "/"), SignUtils.WORK_DOCUMENT_PATH);
	}
}

// Stand-in for the SecureBlackbox TElPDFDocument: a PDF document being signed or verified.
// PDFBox 2.0 does the PDF work; the CMS and timestamp work is the security handler's (TElPDFAdvancedPublicKeySecurityHandler).
package secureblackbox.PDF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.util.encoders.Hex;

import secureblackbox.Base.SBUtils;
import secureblackbox.Base.TElDCAsyncState;
import secureblackbox.Base.TElMemoryStream;
import secureblackbox.Base.TSBDCAsyncSignMethod;
import secureblackbox.PKIPDF.TElPDFAdvancedPublicKeySecurityHandler;

public class TElPDFDocument {

	/** Key of the signature's custom data in its signature dictionary (a byte string). */
	static final COSName CUSTOM_DATA = COSName.getPDFName("Prop_CustomData");
	private static final COSName LOCK = COSName.getPDFName("Lock");
	private static final COSName ACTION = COSName.getPDFName("Action");
	private static final COSName DSS = COSName.getPDFName("DSS");
	private static final COSName CERTS = COSName.getPDFName("Certs");
	private static final COSName CRLS = COSName.getPDFName("CRLs");
	private static final COSName[] LOCK_ACTIONS = { null, COSName.getPDFName("All"), COSName.getPDFName("Include"), COSName.getPDFName("Exclude") };

	private TElMemoryStream stream;
	private byte[] source;
	private PDDocument doc;
	private Object encryption;
	private final List<TElPDFPageInfo> pages = new ArrayList<>();
	private final List<TElPDFSignature> signatures = new ArrayList<>();
	private final List<TElPDFSignatureInfo> emptyFields = new ArrayList<>();
	/** Signatures found on open; those after it were added since. */
	private int openedCount;
	/** Signatures whose handler's revocation info goes into the DSS on the next close(true). */
	final List<TElPDFSignature> dssPending = new ArrayList<>();

	public TElPDFDocument() {
	}

	/** Opens the PDF held by the stream (an encrypted one with the empty user password); close(true) writes back into it. */
	public void open(TElMemoryStream stream) {
		this.stream = stream;
		source = stream.toByteArray();
		try {
			doc = PDDocument.load(source, "");
		} catch (IOException e) {
			throw new IllegalStateException("stand-in: cannot open the PDF: " + e.getMessage(), e);
		}
		encryption = doc.isEncrypted() ? doc.getEncryption() : null;
		for (PDPage p : doc.getPages()) {
			TElPDFPageInfo info = new TElPDFPageInfo();
			info.height = Math.round(p.getMediaBox().getHeight());
			pages.add(info);
		}
		PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
		if (form == null) {
			return;
		}
		List<byte[]> dssCerts = dssStreams(doc, CERTS);
		List<byte[]> dssCrls = dssStreams(doc, CRLS);
		for (PDField f : form.getFieldTree()) {
			if (!(f instanceof PDSignatureField)) {
				continue;
			}
			PDSignatureField field = (PDSignatureField) f;
			PDSignature sig = field.getSignature();
			List<PDAnnotationWidget> widgets = field.getWidgets();
			PDAnnotationWidget widget = widgets.isEmpty() ? null : widgets.get(0);
			PDRectangle rect = widget == null ? null : widget.getRectangle();
			if (sig == null || sig.getByteRange().length != 4) {
				TElPDFSignatureInfo info = new TElPDFSignatureInfo();
				info.fieldName = field.getFullyQualifiedName();
				info.page = pageOf(widget);
				if (rect != null) {
					info.offsetX = Math.round(rect.getLowerLeftX());
					info.offsetY = Math.round(rect.getLowerLeftY());
					info.width = Math.round(rect.getWidth());
					info.height = Math.round(rect.getHeight());
				}
				emptyFields.add(info);
			} else {
				signatures.add(loadSignature(field, sig, widget, rect, dssCerts, dssCrls));
			}
		}
		// in signing order, so that a signature added now is the last one when the document is opened again
		signatures.sort(Comparator.comparingInt(s -> s.byteRange[1]));
		openedCount = signatures.size();
	}

	private TElPDFSignature loadSignature(PDSignatureField field, PDSignature sig, PDAnnotationWidget widget, PDRectangle rect,
			List<byte[]> dssCerts, List<byte[]> dssCrls) {
		TElPDFSignature s = new TElPDFSignature();
		s.document = this;
		s.signatureName = field.getFullyQualifiedName();
		s.page = pageOf(widget);
		s.invisible = rect == null || rect.getWidth() == 0 || rect.getHeight() == 0;
		if (rect != null) {
			TElPDFSignatureWidgetProps p = s.getWidgetProps();
			p.offsetX = Math.round(rect.getLowerLeftX());
			p.offsetY = Math.round(rect.getLowerLeftY());
			p.width = Math.round(rect.getWidth());
			p.height = Math.round(rect.getHeight());
		}
		s.authorName = sig.getName();
		s.reason = sig.getReason();
		s.location = sig.getLocation();
		Calendar time = sig.getSignDate();
		s.signingTime = time == null ? null : SBUtils.toUtcClock(time.getTime());
		COSBase custom = sig.getCOSObject().getDictionaryObject(CUSTOM_DATA);
		s.customData = custom instanceof COSString ? ((COSString) custom).getBytes() : new byte[0]; // an entry without custom data reads as empty, as its callers take it
		s.signatureType = 1;
		COSBase refs = sig.getCOSObject().getDictionaryObject(COSName.REFERENCE);
		for (int i = 0; refs instanceof COSArray && i < ((COSArray) refs).size(); i++) {
			COSBase ref = ((COSArray) refs).getObject(i);
			if (ref instanceof COSDictionary && COSName.DOCMDP.equals(((COSDictionary) ref).getDictionaryObject(COSName.TRANSFORM_METHOD))) {
				COSDictionary params = (COSDictionary) ((COSDictionary) ref).getDictionaryObject(COSName.TRANSFORM_PARAMS);
				s.signatureType = 2;
				s.allowedChanges = allowedChanges(params == null ? 2 : params.getInt(COSName.P, 2));
			}
		}
		COSBase lock = field.getCOSObject().getDictionaryObject(LOCK);
		if (lock instanceof COSDictionary) {
			COSBase action = ((COSDictionary) lock).getDictionaryObject(ACTION);
			s.lockAction = (short) Math.max(0, Arrays.asList(LOCK_ACTIONS).indexOf(action));
			s.lockAllowedChanges = (short) allowedChanges(((COSDictionary) lock).getInt(COSName.P, 2));
		}
		s.byteRange = sig.getByteRange();
		TElPDFAdvancedPublicKeySecurityHandler handler = new TElPDFAdvancedPublicKeySecurityHandler();
		try {
			handler.load(sig.getSubFilter(), sig.getContents(source), signedContent(source, s.byteRange), dssCerts, dssCrls);
		} catch (IOException e) {
			throw new IllegalStateException("stand-in: cannot read the signature " + s.signatureName + ": " + e.getMessage(), e);
		}
		s.handler = handler;
		return s;
	}

	/** DocMDP/FieldMDP permission P (1 no changes, 2 form filling and signing, 3 also annotations) to allowed-changes bits. */
	private static int allowedChanges(int p) {
		return p <= 1 ? 0 : p == 2 ? 1 : 3;
	}

	private static int permission(int allowedChanges) {
		return allowedChanges == 0 ? 1 : (allowedChanges & 2) == 0 ? 2 : 3;
	}

	private int pageOf(PDAnnotationWidget widget) {
		if (widget == null) {
			return 0;
		}
		int i = widget.getPage() == null ? -1 : doc.getPages().indexOf(widget.getPage());
		for (int n = 0; i < 0 && n < doc.getNumberOfPages(); n++) {
			COSBase annots = doc.getPage(n).getCOSObject().getDictionaryObject(COSName.ANNOTS);
			if (annots instanceof COSArray && ((COSArray) annots).toList().stream()
					.anyMatch(a -> a == widget.getCOSObject() || a instanceof COSObject && ((COSObject) a).getObject() == widget.getCOSObject())) {
				i = n;
			}
		}
		return Math.max(i, 0);
	}

	private static List<byte[]> dssStreams(PDDocument d, COSName key) {
		List<byte[]> list = new ArrayList<>();
		COSBase dss = d.getDocumentCatalog().getCOSObject().getDictionaryObject(DSS);
		COSBase arr = dss instanceof COSDictionary ? ((COSDictionary) dss).getDictionaryObject(key) : null;
		if (arr instanceof COSArray) {
			for (int i = 0; i < ((COSArray) arr).size(); i++) {
				COSBase st = ((COSArray) arr).getObject(i);
				if (st instanceof COSStream) {
					try (InputStream in = ((COSStream) st).createInputStream()) {
						list.add(in.readAllBytes());
					} catch (IOException e) {
						throw new IllegalStateException("stand-in: cannot read the DSS: " + e.getMessage(), e);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Closes the document. With saveChanges true the added signatures and empty fields and a pending DSS are written
	 * as incremental updates into the stream given to open; with false the changes are dropped.
	 */
	public void close(boolean saveChanges) {
		if (doc == null) {
			return;
		}
		try {
			if (saveChanges) {
				byte[] pdf = source;
				for (int i = openedCount; i < signatures.size(); i++) {
					TElPDFSignature s = signatures.get(i);
					pdf = s.emptyField ? addEmptyField(pdf, s) : sign(pdf, s);
				}
				if (!dssPending.isEmpty()) {
					pdf = addDSS(pdf);
				}
				if (pdf != source) {
					stream.setBytes(pdf);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("stand-in: cannot write the PDF: " + e.getMessage(), e);
		} finally {
			try {
				doc.close();
			} catch (IOException e) {
				// nothing held open but memory
			}
			doc = null;
		}
	}

	/** Non-null for an encrypted document. */
	public Object getEncryptionHandler() {
		// Returns PDFBox's encryption dictionary object, not a SecureBlackbox security handler as
		// the library does, so callers can only test it for null.
		return encryption;
	}

	public int getPageInfoCount() {
		return pages.size();
	}

	public TElPDFPageInfo getPageInfo(int index) {
		return pages.get(index);
	}

	public int getSignatureCount() {
		return signatures.size();
	}

	public TElPDFSignature getSignatureEntry(int index) {
		return signatures.get(index);
	}

	public int getEmptySignatureFieldCount() {
		return emptyFields.size();
	}

	public TElPDFSignatureInfo getEmptySignatureField(int index) {
		return emptyFields.get(index);
	}

	/** Adds a new signature (name "SignatureN", first page); returns its index. */
	public int addSignature() {
		TElPDFSignature s = new TElPDFSignature();
		s.document = this;
		s.signatureType = 1;
		int n = signatures.size() + emptyFields.size();
		do {
			s.signatureName = "Signature" + ++n;
		} while (nameUsed(s.signatureName));
		signatures.add(s);
		return signatures.size() - 1;
	}

	private boolean nameUsed(String name) {
		return signatures.stream().anyMatch(s -> name.equals(s.signatureName))
				|| emptyFields.stream().anyMatch(f -> name.equals(f.fieldName));
	}

	/** Adds a signature into the empty signature field of that index; returns the signature index. */
	public int addSignature(int emptyFieldIndex) {
		TElPDFSignatureInfo field = emptyFields.get(emptyFieldIndex);
		int index = addSignature();
		TElPDFSignature s = signatures.get(index);
		s.emptyFieldInfo = field;
		s.signatureName = field.fieldName;
		s.page = field.page;
		TElPDFSignatureWidgetProps p = s.getWidgetProps();
		p.offsetX = field.offsetX;
		p.offsetY = field.offsetY;
		p.width = field.width;
		p.height = field.height;
		return index;
	}

	public TElDCAsyncState initiateAsyncOperation(TSBDCAsyncSignMethod method) {
		// The method argument is ignored: the stub always prepares a PKCS#7 request over a SHA-256
		// hash for the last signature entry, whereas the library chooses the kind of request from
		// the method it is given.
		return PDFAsyncSigning.initiate(this, stream, signatures.get(signatures.size() - 1));
	}

	public void completeAsyncOperation(TElMemoryStream stream, TElDCAsyncState state, TElPDFAdvancedPublicKeySecurityHandler handler) {
		PDFAsyncSigning.complete(stream, state, handler);
	}

	/** Signs a new signature: reserve its place, let the handler sign the byte ranges, write the CMS in. */
	private byte[] sign(byte[] pdf, TElPDFSignature s) throws IOException {
		byte[] prepared = reserve(pdf, s);
		int[] byteRange = lastByteRange(prepared);
		byte[] cms = s.handler.sign(signedContent(prepared, byteRange), SBUtils.fromUtcClock(s.signingTime));
		return writeContents(prepared, byteRange, cms);
	}

	/**
	 * Step 1 of signing: the PDF with the signature's field, widget and dictionary added as an incremental update,
	 * /Contents reserved (zeros, handler.getReservedSize() bytes) and /ByteRange filled in.
	 */
	byte[] reserve(byte[] pdf, TElPDFSignature s) throws IOException {
		TElPDFAdvancedPublicKeySecurityHandler handler = s.handler;
		try (PDDocument d = PDDocument.load(pdf, ""); SignatureOptions options = new SignatureOptions()) {
			PDSignature sig = new PDSignature();
			if ("ETSI.RFC3161".equals(handler.getSubFilter())) {
				sig.setType(COSName.DOC_TIME_STAMP);
			}
			sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			sig.setSubFilter(COSName.getPDFName(handler.getSubFilter()));
			sig.setName(s.authorName);
			sig.setReason(s.reason);
			sig.setLocation(s.location);
			if (s.signingTime != null) {
				Calendar time = Calendar.getInstance();
				time.setTime(SBUtils.fromUtcClock(s.signingTime));
				sig.setSignDate(time);
			}
			if (s.customData != null) {
				sig.getCOSObject().setItem(CUSTOM_DATA, new COSString(s.customData));
			}
			PDSignatureField field = null;
			if (s.emptyFieldInfo != null) {
				field = (PDSignatureField) d.getDocumentCatalog().getAcroForm().getField(s.emptyFieldInfo.fieldName);
				field.getCOSObject().setItem(COSName.V, sig);
			}
			if (s.lockAction != 0) {
				COSDictionary params = new COSDictionary();
				params.setItem(COSName.TYPE, COSName.getPDFName("TransformParams"));
				params.setItem(ACTION, LOCK_ACTIONS[s.lockAction]);
				params.setInt(COSName.P, permission(s.lockAllowedChanges));
				params.setName(COSName.V, "1.2");
				COSDictionary ref = new COSDictionary();
				ref.setItem(COSName.TYPE, COSName.getPDFName("SigRef"));
				ref.setItem(COSName.TRANSFORM_METHOD, COSName.getPDFName("FieldMDP"));
				ref.setItem(COSName.TRANSFORM_PARAMS, params);
				COSArray refs = new COSArray();
				refs.add(ref);
				sig.getCOSObject().setItem(COSName.REFERENCE, refs);
			}
			options.setPreferredSignatureSize(handler.getReservedSize());
			options.setPage(s.page);
			d.addSignature(sig, options);
			if (field == null) {
				for (PDField f : d.getDocumentCatalog().getAcroForm().getFieldTree()) {
					if (f instanceof PDSignatureField && ((PDSignatureField) f).getSignature() != null
							&& ((PDSignatureField) f).getSignature().getCOSObject() == sig.getCOSObject()) {
						field = (PDSignatureField) f;
					}
				}
				field.setPartialName(s.signatureName);
			}
			if (s.lockAction != 0) {
				COSDictionary lock = new COSDictionary();
				lock.setItem(COSName.TYPE, COSName.getPDFName("SigFieldLock"));
				lock.setItem(ACTION, LOCK_ACTIONS[s.lockAction]);
				lock.setInt(COSName.P, permission(s.lockAllowedChanges));
				field.getCOSObject().setItem(LOCK, lock);
			}
			placeWidgets(d, field, s);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ExternalSigningSupport external = d.saveIncrementalForExternalSigning(out);
			external.setSignature(new byte[0]);
			return out.toByteArray();
		}
	}

	/** The /ByteRange of the signature written last. */
	static int[] lastByteRange(byte[] pdf) {
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		int at = text.lastIndexOf("/ByteRange");
		String[] parts = text.substring(text.indexOf('[', at) + 1, text.indexOf(']', at)).trim().split("\\s+");
		int[] range = new int[4];
		for (int i = 0; i < 4; i++) {
			range[i] = Integer.parseInt(parts[i]);
		}
		return range;
	}

	/** The bytes that the byte range covers. */
	static byte[] signedContent(byte[] pdf, int[] byteRange) {
		byte[] content = Arrays.copyOfRange(pdf, byteRange[0], byteRange[0] + byteRange[1] + byteRange[3]);
		System.arraycopy(pdf, byteRange[2], content, byteRange[1], byteRange[3]);
		return content;
	}

	/** Step 2 of signing: the DER of the signature written (hex) into the reserved /Contents. */
	static byte[] writeContents(byte[] pdf, int[] byteRange, byte[] cms) {
		int room = (byteRange[2] - byteRange[1] - 2) / 2;
		if (cms.length > room) {
			throw new IllegalStateException("stand-in: signature of " + cms.length + " bytes does not fit into " + room + " bytes");
		}
		byte[] out = pdf.clone();
		byte[] hex = Hex.toHexString(cms).toUpperCase().getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(hex, 0, out, byteRange[1] + 1, hex.length);
		return out;
	}

	/** The widget rectangle and appearance: invisible (zero rectangle), on the signature's page, or on every page. */
	private void placeWidgets(PDDocument d, PDSignatureField field, TElPDFSignature s) throws IOException {
		PDAnnotationWidget widget = field.getWidgets().get(0);
		widget.getCOSObject().setNeedToBeUpdated(true);
		TElPDFSignatureWidgetProps p = s.getWidgetProps();
		if (s.invisible) {
			widget.setRectangle(new PDRectangle());
			return;
		}
		PDRectangle rect = new PDRectangle(p.offsetX, p.offsetY, p.width, p.height);
		PDAppearanceDictionary appearance = new PDAppearanceDictionary();
		appearance.setNormalAppearance(appearance(d, p));
		if (!p.showOnAllPages || d.getNumberOfPages() < 2) {
			widget.setRectangle(rect);
			widget.setAppearance(appearance);
			return;
		}
		// one widget on every page: the field keeps only its field keys, the widgets become its kids
		setAnnots(d.getPage(s.page), null, field.getCOSObject());
		for (COSName key : new COSName[] { COSName.TYPE, COSName.SUBTYPE, COSName.RECT, COSName.AP, COSName.P, COSName.F }) {
			field.getCOSObject().removeItem(key);
		}
		List<PDAnnotationWidget> kids = new ArrayList<>();
		for (PDPage page : d.getPages()) {
			PDAnnotationWidget kid = new PDAnnotationWidget();
			kid.setRectangle(rect);
			kid.setAppearance(appearance);
			kid.setPage(page);
			kid.setPrinted(true);
			setAnnots(page, kid, null);
			kids.add(kid);
		}
		field.setWidgets(kids);
	}

	/** Rewrites the page's /Annots (direct) with add appended and remove left out; the page is written again. */
	private static void setAnnots(PDPage page, PDAnnotation add, COSDictionary remove) {
		COSArray annots = new COSArray();
		COSBase old = page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
		if (old instanceof COSArray) {
			for (int i = 0; i < ((COSArray) old).size(); i++) {
				if (((COSArray) old).getObject(i) != remove) {
					annots.add(((COSArray) old).get(i));
				}
			}
		}
		if (add != null) {
			annots.add(add);
		}
		page.getCOSObject().setItem(COSName.ANNOTS, annots);
		page.getCOSObject().setNeedToBeUpdated(true);
	}

	/**
	 * The widget's appearance: the images and custom texts placed by the caller's numbers, read as percent of the
	 * widget's width and height (font size as percent of the height); texts in the TrueType font of the font descriptor.
	 */
	private static PDAppearanceStream appearance(PDDocument d, TElPDFSignatureWidgetProps p) throws IOException {
		float w = p.width, h = p.height;
		PDAppearanceStream stream = new PDAppearanceStream(d);
		stream.setBBox(new PDRectangle(w, h));
		stream.setResources(new PDResources());
		try (PDPageContentStream cs = new PDPageContentStream(d, stream)) {
			for (TElPDFSignatureWidgetProps.PlacedImage placed : p.images) {
				PDImageXObject image = JPEGFactory.createFromByteArray(d, placed.image.data);
				if (!placed.image.maskColorComponents.isEmpty()) {
					COSArray mask = new COSArray();
					for (int[] range : placed.image.maskColorComponents) {
						mask.add(COSInteger.get(range[0]));
						mask.add(COSInteger.get(range[1]));
					}
					image.getCOSObject().setItem(COSName.MASK, mask);
				}
				cs.drawImage(image, placed.x * w / 100, placed.y * h / 100, placed.scaleX * w / 100, placed.scaleY * h / 100);
			}
			List<TElPDFSignatureWidgetTextList.Entry> texts = p.getCustomText().entries;
			TElPDFCompositeFont composite = null;
			for (Object f : p.fonts) {
				if (f instanceof TElPDFCompositeFont && ((TElPDFCompositeFont) f).descendantFonts != null
						&& ((TElPDFCompositeFont) f).descendantFonts.fontDescriptor != null
						&& ((TElPDFCompositeFont) f).descendantFonts.fontDescriptor.fontFile2 != null) {
					composite = (TElPDFCompositeFont) f;
				}
			}
			if (texts.isEmpty() || composite == null) {
				return stream;
			}
			PDType0Font font = PDType0Font.load(d, new ByteArrayInputStream(composite.descendantFonts.fontDescriptor.fontFile2), true);
			if (composite.resourceName != null) {
				stream.getResources().put(COSName.getPDFName(composite.resourceName), font);
			}
			for (TElPDFSignatureWidgetTextList.Entry text : texts) {
				cs.beginText();
				cs.setFont(font, text.fontSize * h / 100);
				cs.newLineAtOffset(text.x * w / 100, text.y * h / 100);
				cs.showText(text.text);
				cs.endText();
			}
		}
		return stream;
	}

	/** Adds an unsigned signature field with its widget (rectangle from the widget props) on the signature's page. */
	private byte[] addEmptyField(byte[] pdf, TElPDFSignature s) throws IOException {
		try (PDDocument d = PDDocument.load(pdf, "")) {
			PDDocumentCatalog catalog = d.getDocumentCatalog();
			PDAcroForm form = catalog.getAcroForm();
			if (form == null) {
				form = new PDAcroForm(d);
				catalog.setAcroForm(form);
			}
			PDSignatureField field = new PDSignatureField(form);
			field.setPartialName(s.signatureName);
			PDAnnotationWidget widget = field.getWidgets().get(0);
			TElPDFSignatureWidgetProps p = s.getWidgetProps();
			widget.setRectangle(new PDRectangle(p.offsetX, p.offsetY, p.width, p.height));
			PDPage page = d.getPage(s.page);
			widget.setPage(page);
			widget.setPrinted(true);
			setAnnots(page, widget, null);
			COSArray fields = new COSArray();
			COSBase old = form.getCOSObject().getDictionaryObject(COSName.FIELDS);
			if (old instanceof COSArray) {
				fields.addAll((COSArray) old);
			}
			fields.add(field);
			form.getCOSObject().setItem(COSName.FIELDS, fields);
			Set<COSDictionary> changed = new HashSet<>(Arrays.asList(catalog.getCOSObject(), form.getCOSObject(), page.getCOSObject()));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			d.saveIncremental(out, changed);
			return out.toByteArray();
		}
	}

	/** Writes (or extends) the DSS with the certificates and CRLs that the pending signatures' handlers collected. */
	private byte[] addDSS(byte[] pdf) throws IOException {
		try (PDDocument d = PDDocument.load(pdf, "")) {
			COSDictionary catalog = d.getDocumentCatalog().getCOSObject();
			COSBase old = catalog.getDictionaryObject(DSS);
			COSDictionary dss = new COSDictionary();
			if (old instanceof COSDictionary) {
				dss.addAll((COSDictionary) old);
			}
			List<byte[]> certs = new ArrayList<>(), crls = new ArrayList<>();
			for (TElPDFSignature s : dssPending) {
				certs.addAll(s.handler.getCollectedCertificates());
				crls.addAll(s.handler.getCollectedCRLs());
			}
			dss.setItem(CERTS, dssArray(d, dss, CERTS, certs));
			dss.setItem(CRLS, dssArray(d, dss, CRLS, crls));
			catalog.setItem(DSS, dss);
			catalog.setNeedToBeUpdated(true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			d.saveIncremental(out);
			return out.toByteArray();
		}
	}

	/** The DSS array under key with the streams it had and one new stream for each item not yet in it. */
	private static COSArray dssArray(PDDocument d, COSDictionary dss, COSName key, List<byte[]> items) throws IOException {
		COSArray array = new COSArray();
		List<byte[]> have = new ArrayList<>();
		COSBase old = dss.getDictionaryObject(key);
		if (old instanceof COSArray) {
			array.addAll((COSArray) old);
			have.addAll(dssStreams(d, key));
		}
		for (byte[] item : items) {
			if (have.stream().anyMatch(h -> Arrays.equals(h, item))) {
				continue;
			}
			have.add(item);
			COSStream st = d.getDocument().createCOSStream();
			try (OutputStream os = st.createOutputStream()) {
				os.write(item);
			}
			array.add(st);
		}
		return array;
	}
}

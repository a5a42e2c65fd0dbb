// Stand-in for the SecureBlackbox TElPDFSignature: one signature entry of a document.
package secureblackbox.PDF;

import java.util.Date;

import secureblackbox.PKIPDF.TElPDFAdvancedPublicKeySecurityHandler;

public class TElPDFSignature {

	private final TElPDFSignatureWidgetProps widgetProps = new TElPDFSignatureWidgetProps();
	TElPDFAdvancedPublicKeySecurityHandler handler;
	String signatureName;
	String authorName;
	String reason;
	String location;
	byte[] customData;
	Date signingTime;
	int page;
	short signatureType;
	short lockAction;
	short lockAllowedChanges;
	int allowedChanges;
	boolean emptyField;
	boolean invisible;
	/** The document that holds it (update() asks it for a DSS). */
	TElPDFDocument document;
	/** The empty field that addSignature(int) bound it to, else null. */
	TElPDFSignatureInfo emptyFieldInfo;
	/** /ByteRange of a signature found on open. */
	int[] byteRange;

	public TElPDFSignatureWidgetProps getWidgetProps() {
		return widgetProps;
	}

	/** The security handler of the signature (a TElPDFAdvancedPublicKeySecurityHandler here). */
	public Object getHandler() {
		return handler;
	}

	public void setHandler(TElPDFAdvancedPublicKeySecurityHandler handler) {
		this.handler = handler;
	}

	public String getSignatureName() {
		return signatureName;
	}

	public void setSignatureName(String signatureName) {
		this.signatureName = signatureName;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public byte[] getCustomData() {
		return customData;
	}

	public void setCustomData(byte[] customData) {
		this.customData = customData;
	}

	public Date getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	/** Zero-based page index of the widget. */
	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public short getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(short signatureType) {
		this.signatureType = signatureType;
	}

	public short getLockAction() {
		return lockAction;
	}

	public void setLockAction(short lockAction) {
		this.lockAction = lockAction;
	}

	public void setLockAllowedChanges(short lockAllowedChanges) {
		this.lockAllowedChanges = lockAllowedChanges;
	}

	/** Permitted changes (DocMDP) of a certifying signature. */
	public int getAllowedChanges() {
		return allowedChanges;
	}

	public void setEmptyField(boolean emptyField) {
		this.emptyField = emptyField;
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}

	/** Validates through the handler, which got the signature and its signed bytes when the document was opened. */
	public boolean validate() {
		return handler != null && handler.validate();
	}

	/** The next close(true) of the document writes a DSS with the revocation info that the handler collected. */
	public void update() {
		document.dssPending.add(this);
	}
}

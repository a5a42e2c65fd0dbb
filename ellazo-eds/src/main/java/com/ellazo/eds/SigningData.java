package com.ellazo.eds;

/**
 * Carries every input for one signing or verification call: file paths, credentials, the text
 * stamped into the signature appearance and its layout. The defaults set here are what a fresh
 * object uses.
 */
public class SigningData {
	
	/**
	 * PDF 문서 파일 (PKCS#7 서명할 원문, 입력파일)
	 */
	private String docFilePath = null;
	
	/**
	 * 임시 저장용 파일
	 */
	private String tempFilePath = null;
	
	/**
	 * 서명 이미지
	 */
	private String signImgPath = null;
	
	/**
	 * 인증서 파일 (pem 또는 der 파일, pfx 입력시 null로 설정), base64 인코딩
	 */
	private String certData = null;
	
	/**
	 * 서명 생성 완료된 p7 메시지(base64 인코딩), 없는경우 "" 
	 */
	private String p7Message = null;
	
	/**
	 * 인증서 파일 (pfx 파일 입력시에 사용)
	 */
	private byte[] pfxData = null;
	
	/**
	 * 키파일 암호
	 */
	private String password = null;
	
	/**
	 * 서명필드명
	 */
	private String signatureFieldName = null;
	
	/**
	 * 서명 사유
	 */
	private String signReason = null;
	
	/**
	 * 서명자 이름
	 */
	private String signerName = null;
	
	/**
	 * 대표 문서번호
	 */
	private String docID = null;
	
	/**
	 * 통합문서번호
	 */
	private String UnifiedDocID = null;
	
	
	/**
	 * 회원번호
	 */
	private String signerID = null;
	
	/**
	 * 연락처
	 */
	private String contactInfo = null;
	
	/**
	 * 서명 생성시 접속자의 IP
	 */
	private String locationIP = null;
	
	/**
	 * 서명 생성시 적용되는 글자 폰트 크기
	 */
	private int fontSize = 3;
	
	/**
	 * 서명 생성시 서명사유 필드 표시 여부, default: true
	 */
	private boolean isReasnVisible = true;

	/**
	 * 서명 생성시 서명사유 X pos 조절
	 */
	private int reasonX = 1;
	
	/**
	 * 서명 생성시 서명사유 Y pos 조절
	 */
	private int reasonY = 7;
	
	/**
	 * 서명 생성시 서명자 이름 필드 표시 여부, default: true
	 */
	private boolean isSignerVisible = true;
	
	/**
	 * 서명 생성시 서명자 X pos 조절
	 */
	private int signerX = 1;
	
	/**
	 * 서명 생성시 서명자 Y pos 조절
	 */
	private int signerY = 11;
	
	/**
	 * 서명 생성시 서명일자 필드 표시 여부, default: true
	 */
	private boolean isSignDateVisible = true;
	
	/**
	 * 서명 생성시 서명일자 X pos 조절
	 */
	private int signDateX = 1;
	
	/**
	 * 서명 생성시 서명일자 Y pos 조절
	 */
	private int signDateY = 58;
	
	/**
	 * 서명 생성시 대표문서번호 필드 표시 여부, default: true
	 */
	private boolean isDocIDVisible = true;
	
	/**
	 * 서명 생성시 대표문서번호 X pos 조절
	 */
	private int docIDX = 1;
	
	/**
	 * 서명 생성시 대표문서번호 Y pos 조절
	 */
	private int docIDY = 62;
	
	/**
	 * 서명 생성시 서명시간 필드 표시 여부, default: true
	 */
	private boolean isSignTimeVisible = true;
	
	
	/**
	 * 서명 생성시 서명시간 X pos 조절
	 */
	private int signTimeX = 1;
	
	/**
	 * 서명 생성시 서명시간 Y pos 조절
	 */
	private int signTimeY = 54;
	
	
	/**
	 * 서명 생성시 서명 필드 표시 여부, default: true
	 */
	private boolean isSignatureVisible = true;
	
	/**
	 * 서명 생성시 사용하는 서명 알고리즘
	 *  0: SHA1RSA (default)
	 *  1: SHA256RSA
	 *	2: SHA384ECDSA NIST
	 *	3: SHA512ECDSA NIST
	 *	4: SHA384ECDSA 국정원 WHCON
	 *  5: SHA512ECDSA 국정원 WHCON
	 */
	private int signMethod = 0;
	
	/**
	 * 서명 생성시 사용하는 TSA 알고리즘
	 *  0: SHA1 (default)
	 *  1: SHA256
	 *	2: SHA384
	 *	3: SHA512
	 */
	private int tsaMethod = 0;
	
	/**
	 * Chain Vaild 결과, default: true 
	 */
	boolean isChainVaild = true;
	
	
	/**
	 * 모든 페이지에 서명이미지 생성 여부, default: false
	 */
	boolean isAllPageShow = false;
	

	/**
	 * pdf parsing 시 offset 위치
	 */
	private int offsetX = -1;
	/**
	 * pdf parsing 시 offset 위치
	 */
	private int offsetY = -1;
	/**
	 * 대상 page 위치
	 */
	private int Page    = 0;
	/**
	 * 지정한 페이지의 좌우 길이
	 */
	private int sWidth  = 0;
	/**
	 * 지정한 페이지의 상하 길이
	 */
	private int sHeight = 0;	
	
	/**
	 * Resets the object so it can be reused for another document. Text fields, credentials, five
	 * visibility flags and page geometry return to their initial values, including -1 for both
	 * offsets. Fields not listed here keep what was last set: UnifiedDocID, fontSize, every X/Y
	 * position, isSignTimeVisible, signMethod, tsaMethod, isChainVaild and isAllPageShow.
	 */
	public void clear() {
		docFilePath = null;
		tempFilePath = null;
		signImgPath = null;
		certData = null;
		p7Message = null;
		password = null;
		signatureFieldName = null;
		signReason = null;
		signerName = null;
		docID = null;
		signerID = null;
		contactInfo = null;
		locationIP = null;
		
		isReasnVisible = true;
		isSignerVisible = true;
		isSignDateVisible = true;
		isDocIDVisible = true;
		isSignatureVisible = true;
		
		pfxData = null;
		Page = 0;
		sWidth = 0;
		sHeight = 0;
		offsetX = -1;
		offsetY = -1;
	}

	public String getTempFilePath() {
		return tempFilePath;
	}

	public void setTempFilePath(String tempFilePath) {
		this.tempFilePath = tempFilePath;
	}

	public String getDocFilePath() {
		return docFilePath;
	}

	public void setDocFilePath(String docFilePath) {
		this.docFilePath = docFilePath;
	}

	public String getSignImgPath() {
		return signImgPath;
	}

	public void setSignImgPath(String signImgPath) {
		this.signImgPath = signImgPath;
	}

	public String getCertData() {
		return certData;
	}

	public void setCertData(String certData) {
		this.certData = certData;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in this object.
	 */
	public byte[] getPfxData() {
		return pfxData;
	}

	/**
	 * Keeps the caller's array reference rather than a copy.
	 */
	public void setPfxData(byte[] pfxData) {
		this.pfxData = pfxData;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSignatureFieldName() {
		return signatureFieldName;
	}

	public void setSignatureFieldName(String signatureFieldName) {
		this.signatureFieldName = signatureFieldName;
	}

	public String getSignReason() {
		return signReason;
	}

	public void setSignReason(String signReason) {
		this.signReason = signReason;
	}

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	public String getDocID() {
		return docID;
	}

	public void setDocID(String docID) {
		this.docID = docID;
	}

	public boolean isReasnVisible() {
		return isReasnVisible;
	}

	public void setReasnVisible(boolean isReasnVisible) {
		this.isReasnVisible = isReasnVisible;
	}

	public boolean isSignerVisible() {
		return isSignerVisible;
	}

	public void setSignerVisible(boolean isSignerVisible) {
		this.isSignerVisible = isSignerVisible;
	}

	public boolean isSignDateVisible() {
		return isSignDateVisible;
	}

	public void setSignDateVisible(boolean isSignDateVisible) {
		this.isSignDateVisible = isSignDateVisible;
	}

	public boolean isDocIDVisible() {
		return isDocIDVisible;
	}

	public void setDocIDVisible(boolean isDocIDVisible) {
		this.isDocIDVisible = isDocIDVisible;
	}

	/**
	 * Unlike the other visibility flags, this accessor is named get rather than is.
	 */
	public boolean getSignatureVisible() {
		return isSignatureVisible;
	}

	public void setSignatureVisible(boolean isSignatureVisible) {
		this.isSignatureVisible = isSignatureVisible;
	}
	
	public String getP7Message() {
		return p7Message;
	}

	public void setP7Message(String p7Message) {
		this.p7Message = p7Message;
	}

	public String getSignerID() {
		return signerID;
	}

	public void setSignerID(String signerID) {
		this.signerID = signerID;
	}

	public String getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	public String getLocationIP() {
		return locationIP;
	}

	public void setLocationIP(String locationIP) {
		this.locationIP = locationIP;
	}

	/**
	 * Only these four fields are printed, so password, certData and pfxData never appear in the
	 * output. The label signId holds the signature field name.
	 */
	@Override
	public String toString() {
		return "{" + "signId=" + signatureFieldName + ", signReason=" + signReason + ", signerName=" + signerName
				+ ", docId=" + docID + "}";
	}

	/**
	 * Returns sWidth, the width given for the target page. The accessor name drops the s prefix.
	 */
	public int getWidth() {
		return sWidth;
	}

	public void setWidth(int sWidth) {
		this.sWidth = sWidth;
	}

	public int getHeight() {
		return sHeight;
	}

	public void setHeight(int sHeight) {
		this.sHeight = sHeight;
	}
	
	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	/**
	 * Returns 0 unless set, and again after clear().
	 */
	public int getPage() {
		return Page;
	}

	public void setPage(int page) {
		this.Page = page;
	}

	public boolean isChainVaild() {
		return isChainVaild;
	}

	public void setChainVaild(boolean isChainVaild) {
		this.isChainVaild = isChainVaild;
	}
	
	public boolean isAllPageShow() {
		return isAllPageShow;
	}

	public void setAllPageShow(boolean val) {
		this.isAllPageShow = val;
	}

	public String getUnifiedDocID() {
		return UnifiedDocID;
	}

	/**
	 * Not reset by clear(), so it carries over when the object is reused.
	 */
	public void setUnifiedDocID(String unifiedDocID) {
		UnifiedDocID = unifiedDocID;
	}

	public int getSignMethod() {
		return signMethod;
	}

	/**
	 * Stored unchecked. The field comment lists codes 0 to 5, with 0 as the default.
	 */
	public void setSignMethod(int signMethod) {
		this.signMethod = signMethod;
	}

	public int getTsaMethod() {
		return tsaMethod;
	}

	/**
	 * Stored unchecked. The field comment lists codes 0 to 3, with 0 as the default.
	 */
	public void setTsaMethod(int tsaMethod) {
		this.tsaMethod = tsaMethod;
	}

	public int getReasonX() {
		return reasonX;
	}

	/**
	 * Position setters like this one accept any int and keep their value through clear().
	 */
	public void setReasonX(int reasonX) {
		this.reasonX = reasonX;
	}

	public int getReasonY() {
		return reasonY;
	}

	public void setReasonY(int reasonY) {
		this.reasonY = reasonY;
	}

	public int getSignerX() {
		return signerX;
	}

	public void setSignerX(int signerX) {
		this.signerX = signerX;
	}

	public int getSignerY() {
		return signerY;
	}

	public void setSignerY(int signerY) {
		this.signerY = signerY;
	}

	public int getSignDateX() {
		return signDateX;
	}

	public void setSignDateX(int signDateX) {
		this.signDateX = signDateX;
	}

	public int getSignDateY() {
		return signDateY;
	}

	public void setSignDateY(int signDateY) {
		this.signDateY = signDateY;
	}

	public int getDocIDX() {
		return docIDX;
	}

	public void setDocIDX(int docIDX) {
		this.docIDX = docIDX;
	}

	public int getDocIDY() {
		return docIDY;
	}

	public void setDocIDY(int docIDY) {
		this.docIDY = docIDY;
	}

	public boolean isSignTimeVisible() {
		return isSignTimeVisible;
	}

	public void setSignTimeVisible(boolean isSignTimeVisible) {
		this.isSignTimeVisible = isSignTimeVisible;
	}

	public int getSignTimeX() {
		return signTimeX;
	}

	public void setSignTimeX(int signTimeX) {
		this.signTimeX = signTimeX;
	}

	public int getSignTimeY() {
		return signTimeY;
	}

	public void setSignTimeY(int signTimeY) {
		this.signTimeY = signTimeY;
	}

	public int getFontSize() {
		return fontSize;
	}

	/**
	 * Stored unchecked. Defaults to 3 and is not reset by clear().
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
}

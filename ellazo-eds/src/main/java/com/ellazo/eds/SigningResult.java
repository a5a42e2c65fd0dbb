package com.ellazo.eds;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Output of one signing job (SignManager.doLocalSigning, doRemoteSign, doRemoteSignUpdate,
 * doTimeStampSign, doMakeEmptyField). Fields stay null (page 0) unless the job sets them.
 */
public class SigningResult {
	/**
	 * getDocID() - 대표문서번호
	 */
	private String docID = null;

	/**
	 * getSource() - 원격 서명시 서명할 해시 (Hex)
	 */
	private String source = null;

	/**
	 * getSignerID() - 서명자 회원번호
	 */
	private String signerID = null;

	/**
	 * getSignatureFieldName() - 서명 필드명
	 */
	private String signatureFieldName = null;

	/**
	 * getUserDN() - 사용자 DN
	 */
	private String userDN = null;

	/**
	 * 서명자 인증서 Alternative Name
	 */
	private String subjectAltName = null;

	/**
	 * 서명자 인증서 시작 / 만료 일자
	 */
	private String startDate = null;
	private String endDate = null;

	/**
	 * getPadesLvl() - PADES 레벨
	 */
	private String padesLvl = null;

	/**
	 * getSigningTime() - 서명 시간 (yyyy-MM-dd HH:mm:ss)
	 */
	private String signingTime = null;

	private int page = 0;

	public String getDocID() {
		return docID;
	}
	public void setDocID(String docID) {
		this.docID = docID;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getSignerID() {
		return signerID;
	}
	public void setSignerID(String signerID) {
		this.signerID = signerID;
	}
	public String getSignatureFieldName() {
		return signatureFieldName;
	}
	public void setSignatureFieldName(String signatureFieldName) {
		this.signatureFieldName = signatureFieldName;
	}
	public String getUserDN() {
		return userDN;
	}
	public void setUserDN(String userDN) {
		this.userDN = userDN;
	}
	public String getSubjectAltName() {
		return subjectAltName;
	}
	public void setSubjectAltName(String subjectAltName) {
		this.subjectAltName = subjectAltName;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getPadesLvl() {
		return padesLvl;
	}
	public void setPadesLvl(String padesLvl) {
		this.padesLvl = padesLvl;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public String getSigningTime() {
		return signingTime;
	}
	/**
	 * Same conversion as VerificationResult.setSigningTime: the UTC time is shifted by the default
	 * zone's offset and kept as yyyy-MM-dd HH:mm:ss text.
	 */
	public void setSigningTime(Date signingTime) {
		long longUtcTime = signingTime.getTime();
		int offset = TimeZone.getDefault().getOffset(longUtcTime);
		SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.signingTime = sDate.format(new Date(longUtcTime + offset));
	}
	/**
	 * 서명 일자 (yyyy-MM-dd), null until setSigningTime
	 */
	public String getSignDate() {
		return signingTime == null ? null : signingTime.substring(0, 10);
	}
	/**
	 * 서명 시각 (HH:mm:ss), null until setSigningTime
	 */
	public String getSignTime() {
		return signingTime == null ? null : signingTime.substring(11);
	}
}

/*
 * Holds the outcome of verifying one PDF signature as plain mutable fields: a validity flag,
 * signer and certificate details, timestamp data, the signature field name and page, and a result
 * message. A verifier fills it through the setters and callers read it back through the getters,
 * and no method needs another to be called first. Only the two time setters do more than store a
 * value. Each takes a Date, shifts its epoch milliseconds by the default time zone's offset, and
 * stores the result as a "yyyy-MM-dd HH:mm:ss" string, so the matching getters return text rather
 * than a Date.
 */
package com.ellazo.eds;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VerificationResult {
	/**
	 * isValid() - 서명 검증 최종 결과, true / false
	 */
	private boolean isValid = false;
	
	/**
	 * getDocID() - 대표문서번호
	 */
	private String docID = null;
	
	/**
	 * getSignerID() - 서명자 회원번호
	 */
	private String signerID = null;
	
	
	/**
	 * getSignerName() - 서명자 이름
	 */
	private String signerName = null;
	
	/**
	 * getReason() - 서명 사유 
	 */
	private String reason = null;
	
	/**
	 * getContactInfo() - 연락처 
	 */
	private String ContactInfo = null;
	 
	/**
	 * getLocation() - 서명 위치
	 */
	private String location = null;
	
	/**
	 * getUserNameDN() - 사용자 DN
	 */
	private String userNameDN = null;
	
	/**
	 * getIssuerCN() - 발급자 이름
	 */
	private String issuerCN = null;
	
	/**
	 * 서명자 인증서 시작 일자
	 */
	private String startDate = null;
	
	/**
	 * 서명자 인증서 만료 일자
	 */
	private String endDate = null;
	
	/**
	 * 서명자 인증서 Alternative Name 
	 */
	private String subjectAltName = null;
	
	/**
	 * getSignatureFieldName() - 서명 필드명
	 */
	private String signatureFieldName = null;
	
	/**
	 * getSigningTime() - 서명 시간
	 */
	private String signingTime = null;
	
	/**
	 * getPadesLevel() - PADES 레벨
	 */
	private String padesLevel = null;
	
	/**
	 * getResultMessage() - 결과 메시지
	 */
	private String resultMessage = null;
	
	/**
	 * getAlgorithm() - 서명시 사용한 알고리즘 
	 */
	private String algorithm = null;
	
	/**
	 * getSignAlgorithm() - 서명시 사용한 해쉬 알고리즘 
	 */
	private String SignAlgorithm = null;
	
	/**
	 * timestamp 서명 시간
	 */
	private String timeStampTime = null;
	
	/**
	 * timestamp 발급자 (TSA)
	 */
	private String timeStampIssuer = null;
	
	/**
	 * timestamp 서명 알고리즘
	 */
	private String timeStampAlgorithm = null;
	
	/**
	 * 전자서명 유형 - 01: 일반전자서명 / 02: 전자결재
	 */
	private String signType = "01";
	
	/**
	 * 전자결재 유형일경우 전자결재 결과 XML
	 */
	private String signContents = null;
	
	/**
	 * DSS Valid 정보 삽입 여부 - add LTV info
	 */
	private boolean isSetLTV = false; 
	
	/**
	 * Page of the verified signature. It stays 0 until setPage is called, and setPage stores any
	 * int without a range check.
	 */
	private int page = 0;
	/**
	 * Returns false unless setValid(true) has been called, because the field starts out false.
	 */
	public boolean isValid() {
		return isValid;
	}
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	
	public String getDocID() {
		return docID;
	}
	public void setDocID(String docID) {
		this.docID = docID;
	}
	public String getSignerID() {
		return signerID;
	}
	public void setSignerID(String signerID) {
		this.signerID = signerID;
	}
	public String getSignerName() {
		return signerName;
	}
	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public String getContactInfo() {
		return ContactInfo;
	}
	public void setContactInfo(String contactInfo) {
		ContactInfo = contactInfo;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getUserNameDN() {
		return userNameDN;
	}
	public void setUserNameDN(String userNameDN) {
		this.userNameDN = userNameDN;
	}
	public String getIssuerCN() {
		return issuerCN;
	}
	public void setIssuerCN(String issuerCN) {
		this.issuerCN = issuerCN;
	}
	public String getSignatureFieldName() {
		return signatureFieldName;
	}
	public void setSignatureFieldName(String signatureFieldName) {
		this.signatureFieldName = signatureFieldName;
	}
	public String getSigningTime() {
		return signingTime;
	}
	/**
	 * Expects a non-null Date. A null argument throws NullPointerException at getTime() before
	 * anything is assigned, so the previously stored string stays as it was.
	 */
	public void setSigningTime(Date signingTime) {
		
		long longUtcTime = signingTime.getTime();
		TimeZone zone = TimeZone.getDefault();
		// The offset is looked up for this exact instant, so the default zone's daylight saving
		// rules for that date decide how many milliseconds are added.
		int offset = zone.getOffset(longUtcTime);
		
		// Example: with a default zone of UTC+9, an input of 0 ms has 32,400,000 ms added, and
		// that shifted value is what gets formatted.
		long longLocalTime = longUtcTime + offset;
		
		Date dateLocalTime = new Date();
		dateLocalTime.setTime(longLocalTime);
		
		// A new SimpleDateFormat is created on every call, so threads never share a formatter
		// instance. It formats the shifted value in the default time zone with 24-hour hours.
		SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		this.signingTime = sDate.format(dateLocalTime);
	}
	public String getPadesLevel() {
		return padesLevel;
	}
	public void setPadesLevel(String padesLevel) {
		this.padesLevel = padesLevel;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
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
	public String getSubjectAltName() {
		return subjectAltName;
	}
	public void setSubjectAltName(String subjectAltName) {
		this.subjectAltName = subjectAltName;
	}	
	
	public String getResultMessage() {
		return resultMessage;
	}
	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}	
		
	/**
	 * Starts false and returns whatever the last setSetLTV call stored.
	 */
	public boolean isSetLTV() {
		return isSetLTV;
	}
	public void setSetLTV(boolean isSetLTV) {
		this.isSetLTV = isSetLTV;
	}
		
	public String getAlgorithm() {
		return algorithm;
	}
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}
	
	
	public String getTimeStampTime() {
		return timeStampTime;
	}
	
	/**
	 * Applies the same offset shift and string formatting as setSigningTime, this time to the
	 * timestamp's time. A null argument likewise throws at getTime(), and the old string is kept.
	 */
	public void setTimeStampTime(Date timeStampTime) {
		
		long longUtcTime = timeStampTime.getTime();
		TimeZone zone = TimeZone.getDefault();
		int offset = zone.getOffset(longUtcTime);
		
		long longLocalTime = longUtcTime + offset;
		
		Date dateLocalTime = new Date();
		dateLocalTime.setTime(longLocalTime);
		
		SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		this.timeStampTime = sDate.format(dateLocalTime);
	}
	
	public String getTimeStampIssuer() {
		return timeStampIssuer;
	}
	public void setTimeStampIssuer(String timeStampIssuer) {
		this.timeStampIssuer = timeStampIssuer;
	}
	public String getTimeStampAlgorithm() {
		return timeStampAlgorithm;
	}
	public void setTimeStampAlgorithm(String timeStampAlgorithm) {
		this.timeStampAlgorithm = timeStampAlgorithm;
	}
	
	public String getSignAlgorithm() {
		return SignAlgorithm;
	}
	public void setSignAlgorithm(String signAlgorithm) {
		SignAlgorithm = signAlgorithm;
	}
	
	/**
	 * Returns "01" unless setSignType has replaced it, because the field is initialised to that
	 * code. The setter stores any string as it is, without checking it against the two documented
	 * codes.
	 */
	public String getSignType() {
		return signType;
	}
	public void setSignType(String signType) {
		this.signType = signType;
	}
	
	public String getSignContents() {
		return signContents;
	}
	public void setSignContents(String signContents) {
		this.signContents = signContents;
	}
}

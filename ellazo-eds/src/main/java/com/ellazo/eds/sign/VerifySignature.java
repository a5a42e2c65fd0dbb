/*
 * Checks the signatures in a PDF and reports each one as a VerificationResult. One path scans page
 * annotations with PDFBox and counts a matching annotation as valid when its contents are
 * non-empty. The other path opens the file with the signature library and validates either one
 * named signature field or every signature entry. It then fills the result with validity, PAdES
 * level, signer certificate, timestamp and custom-data details. The open document, the
 * document-timestamp flag and the latest certificate-validation message are fields shared across
 * calls. AllSignatureValidate must therefore open the document before it calls doSignatureVlid
 * with isAll true, and one instance works on one document at a time.
 */
package com.ellazo.eds.sign;

import com.ellazo.eds.SignException;
import com.ellazo.eds.SigningData;
import com.ellazo.eds.VerificationResult;
import com.ellazo.eds.utils.SignUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.freepascal.rtl.TObject;

import secureblackbox.Base.SBConstants;
import secureblackbox.Base.SBUtils;
import secureblackbox.Base.TElClientTSPInfo;
import secureblackbox.Base.TElCustomCertStorage;
import secureblackbox.Base.TElMemoryStream;
import secureblackbox.Base.TElX509Certificate;
import secureblackbox.Base.TElX509CertificateValidator;
import secureblackbox.Base.TSBCMSAdvancedSignatureValidity;
import secureblackbox.Base.TSBCertificateValidity;
import secureblackbox.PDF.TElPDFDocument;
import secureblackbox.PDF.TElPDFSignature;
import secureblackbox.PKIPDF.EElPDFAdvancedPublicKeySecurityHandlerError;
import secureblackbox.PKIPDF.TElPDFAdvancedPublicKeySecurityHandler;
import secureblackbox.PKIPDF.TSBPAdESSignatureType;
import secureblackbox.PKIPDF.TSBPDFCertValidatorFinishedEvent;
import secureblackbox.PKIPDF.TSBPDFCertValidatorPreparedEvent;

/**
 * Ets 문서 서명 검증 클래스
 */
public class VerifySignature {
	/**
	 * This holds the document opened by AllSignatureValidate, or by doSignatureVlid when isAll is
	 * false. With isAll true, doSignatureVlid reads its signature entry from whatever document is
	 * held here.
	 */
	private TElPDFDocument pdfDoc = null;
	/**
	 * Set by existTimeStampSignature for the current document and read by getPAdESLevel to tell
	 * B-LT from B-LTA.
	 */
	private boolean existTimeStamp = false;
	/**
	 * Reset to null before each validate call and written by finishedEv during certificate
	 * validation. checkSignatureValid appends this value to its failure text, so if the callback
	 * never runs, the text ends in "null".
	 */
	private String resultMessage = null;
	/**
	 * Optional extra trust anchors. When non-null, preparedEv adds them to every certificate
	 * validator, and clear() empties and drops them.
	 */
	private TElCustomCertStorage trustedCert = null;

	/**
	 * 디지털 Annotation Verify 문서 서명 검증
	 * 
	 * @param filepath 서명 된 문서
	 * @param result 검증결과를 추가할 목록
	 */
	public void doDigitalSignatureVlid(String filepath, ArrayList<VerificationResult> result)
	{
		PDDocument document = null;
		List<PDAnnotation> annotations = null;

		File file = new File(filepath);
		try
		{
			// If the file cannot be loaded, the method prints a message and returns, leaving
			// result unchanged.
			document = PDDocument.load(file);
		}
		catch (IOException e)
		{
			System.out.println(filepath + " load Error");
			return;
		}

		int cnt = document.getNumberOfPages();
		for (int i = 0; i < cnt; i++) {
			annotations = null;
			try {
				// A page whose annotations cannot be read is skipped, and the remaining pages are
				// still scanned.
				annotations = document.getPage(i).getAnnotations();
			} catch (IOException e) {
				System.out.println(filepath + " Page "  + (i + 1) + " Get Annotation Error");
				continue;
			}
			if (annotations == null)
				continue;

			for (PDAnnotation annot : annotations) {
				System.out.println("annotation name = " + annot.getAnnotationName());
				// Only annotations whose name contains "DigSign" produce a result. The name is
				// checked for null before contains is called, to avoid a NullPointerException.
				if (annot.getAnnotationName() != null && annot.getAnnotationName().contains("DigSign")) {
					VerificationResult verify = new VerificationResult();
					verify.setSignType("02");
					String contentTmp = annot.getContents();
					// On this path, validity means only that the annotation carries non-empty
					// contents; no signature bytes are checked.
					if (contentTmp != null && contentTmp.length() > 0) {
						verify.setValid(true);
						verify.setSignContents(annot.getContents());
					} else {
						verify.setValid(false);
					}
					result.add(verify);
				}
			}
		}

		try {
			// Reached after all pages are scanned. A close failure is printed, and the results
			// already added stay in the list.
			document.close();
		} catch (IOException e) {
			System.out.println("Doucment[" + filepath + "] close ERROR[" + e.getMessage() + "]");
		}

	}
	
	
	/**
	 * 전자서명 문서 서명 검증
	 * 
	 * @param signdata 서명 데이터(문서 경로, 서명필드명)
	 * @param isAll 전체 서명 검증 중 호출인지 여부
	 * @param signIndex 검증할 서명 인덱스(isAll인 경우)
	 */
	public VerificationResult doSignatureVlid(SigningData signdata, boolean isAll, int signIndex) throws SignException 
	{
		TElMemoryStream mstream = null;
		VerificationResult result = new VerificationResult();
		boolean isvalid = false;

		// => 특정 서명 검증인 경우
		if(!isAll)
		{
			try {
				mstream = SignUtils.getFileStream(signdata.getDocFilePath());
			} catch (SignException e) {
				throw e;
			}
					
			pdfDoc = new TElPDFDocument();  
			pdfDoc.open(mstream);
			// 타임스탬프서명 존재여부 확인
			existTimeStampSignature();
			
			// 서명필드명 검증
			signIndex = findSignatureField(signdata.getSignatureFieldName());
			// An unknown field name closes the document and clears the stream before the exception
			// with code 2000 is thrown.
			if(signIndex < 0) {
				pdfDoc.close(false);
				mstream.clear();
				SignUtils.throwSignException(String.format(SignUtils.ERROR_PRE_UNDEFINED_FIELD,signdata.getSignatureFieldName()), 2000);
			}
		}
		
		// 서명엔트리 load
		TElPDFSignature sign = pdfDoc.getSignatureEntry(signIndex);
		
		// 서명 핸들러 load
		TElPDFAdvancedPublicKeySecurityHandler handler = (TElPDFAdvancedPublicKeySecurityHandler)sign.getHandler();
		// 서명자가 정하는 서명시각이 아닌 서명 타임스탬프 시각(없으면 현재)에 인증서를 검증
		handler.setValidationMoment(handler.getTimestampCount() > 0 ? handler.getTimestamp(0).getTime() : SBUtils.utcNow());
		
		// event 등록
		handler.setOnCertValidatorPrepared(new TSBPDFCertValidatorPreparedEvent(preparedEv));
		// Both callbacks are attached before validate, so the trust settings apply and
		// resultMessage is captured during this signature's check.
		handler.setOnCertValidatorFinished(new TSBPDFCertValidatorFinishedEvent(finishedEv));


		// Cleared so that a message left by an earlier signature in the same document is not
		// reported for this one.
		resultMessage = null;
		try {
			// 서명검증 실행
			isvalid = sign.validate();
		} catch (EElPDFAdvancedPublicKeySecurityHandlerError e) {
			// A validation exception is only printed. isvalid stays false, and the handler's
			// validation details are still read below.
			System.out.println("서명검증 오류 : Error Code=" + e.getErrorCode() + ", Error Message=" + e.getMessage());
		}
		
		// 검증결과 처리
		TSBCMSAdvancedSignatureValidity validity = handler.getValidationDetails();  // 서명검증결과
		result.setResultMessage(checkSignatureValid(validity));
		
		// Enhanced signatures and document timestamps are flagged as LTV; any other type leaves
		// the flag unset.
		if(handler.getPAdESSignatureType() == TSBPAdESSignatureType.pastEnhanced
				|| handler.getPAdESSignatureType() == TSBPAdESSignatureType.pastDocumentTimestamp)
			result.setSetLTV(true);
		
		
		// The reported page is the entry's page value plus one, matching the one-based page
		// numbers printed by doDigitalSignatureVlid.
		result.setPage(sign.getPage() + 1);
		result.setPadesLevel(getPAdESLevel(handler));
		result.setAlgorithm(SBConstants.getAlgorithmNameByAlgorithm(handler.getHashAlgorithm()));  // 해시알고리즘
		
		// 서명자 인증서 파싱
		if (handler.getSignerCertificate() != null) {
			// parseCertificate's array is read at indexes 0 to 4 in this fixed order: subject DN,
			// alternative name, start date, end date and signature algorithm. With no signer
			// certificate, these fields stay unset.
			String[] certinfo = SignUtils.parseCertificate(handler.getSignerCertificate().getCertificateBinary());  //서명자 인증서 정보
			result.setUserNameDN(certinfo[0]);
			result.setSubjectAltName(certinfo[1]);
			result.setStartDate(certinfo[2]);
			result.setEndDate(certinfo[3]);
			result.setSignAlgorithm(certinfo[4]);
			result.setIssuerCN(handler.getSignerCertificate().getIssuerName().CommonName);
		}
		result.setSignatureFieldName(sign.getSignatureName());
		result.setSignerName(sign.getAuthorName());
		result.setReason(sign.getReason());
		result.setLocation(sign.getLocation());
		result.setSigningTime(sign.getSigningTime());
		
		// A document timestamp reports its own token. A regular signature reports its last
		// embedded timestamp, even though the validation moment above was taken from the first
		// one.
		if(handler.getPAdESSignatureType() == TSBPAdESSignatureType.pastDocumentTimestamp)  // 타임스탬프서명인 경우
		{
			TElClientTSPInfo tspinfo = handler.getDocumentTimestamp();
			result.setTimeStampTime(tspinfo.getTime());
			result.setTimeStampAlgorithm(SBConstants.getAlgorithmNameByAlgorithm(tspinfo.getHashAlgorithm()));
			// A signer common name containing "SignGATETSA" gets a fixed suffix appended; any
			// other name is reported unchanged.
			if(tspinfo.getSignerCertificate().getSubjectName().CommonName.contains("SignGATETSA"))
				result.setTimeStampIssuer(tspinfo.getSignerCertificate().getSubjectName().CommonName + "(한국정보인증)");
			else
				result.setTimeStampIssuer(tspinfo.getSignerCertificate().getSubjectName().CommonName);
		}
		else  // 서명 + 타임스탬프서명인 경우
		{
			if(handler.getTimestampCount() > 0)
			{
				TElClientTSPInfo tspinfo = handler.getTimestamp(handler.getTimestampCount() -1 );
				result.setTimeStampTime(tspinfo.getTime());
				result.setTimeStampAlgorithm(SBConstants.getAlgorithmNameByAlgorithm(tspinfo.getHashAlgorithm()));
				if(tspinfo.getSignerCertificate().getSubjectName().CommonName.contains("SignGATETSA"))
					result.setTimeStampIssuer(tspinfo.getSignerCertificate().getSubjectName().CommonName + "(한국정보인증)");
				else
					result.setTimeStampIssuer(tspinfo.getSignerCertificate().getSubjectName().CommonName);
			}
		}
		 
		
		// The final validity mirrors the boolean from validate, not the detailed validity text set
		// earlier.
		if (!isvalid) {
			result.setValid(false);
		} else {
			result.setValid(true);
		}	
		
		// CustomData ('/'로 구분)
		String[] cusdata = new String(sign.getCustomData()).split("/");
		// Example: "DOC1/SIGNER" splits into two parts and sets DocID and SignerID. "DOC1/" yields
		// one part because split drops trailing empty strings. Four or more parts store the whole
		// raw string as DocID.
		switch (cusdata.length) {
			case 1:  // ID_DOC_IDA 포함
				result.setDocID(cusdata[0]);
				break;
			case 2:  // ID_DOC_IDA + '/' + 서명자 이름
				result.setDocID(cusdata[0]);
				result.setSignerID(cusdata[1]);
				break;
			case 3:  // ID_DOC_IDA + '/' + 서명자 이름 + '/' + 연락처
				result.setDocID(cusdata[0]);
				result.setSignerID(cusdata[1]);
				result.setContactInfo(cusdata[2]);
				break;
			default:  //에러 상황
				result.setDocID(new String(sign.getCustomData()));
				break;
		}

		// Only the single-signature path closes the document here; on the isAll path,
		// AllSignatureValidate closes it once after all entries are done.
		if(!isAll)
		{
			pdfDoc.close(false);
			mstream.clear();
		}		
		
		return result;
	}
	
	/**
	 * 모든 전자서명 문서 서명 검증
	 * 
	 * @param signdata 서명 데이터(문서 경로)
	 */
	public ArrayList<VerificationResult> AllSignatureValidate(SigningData signdata) throws SignException 
	{
		TElMemoryStream mstream = null;
		ArrayList<VerificationResult> result = new ArrayList<VerificationResult>();
		
		try {
			mstream = SignUtils.getFileStream(signdata.getDocFilePath());
		} catch (SignException e) {
			throw e;
		}
				
		// The document is kept in pdfDoc so that each doSignatureVlid call with isAll true reads
		// entry i from it.
		pdfDoc = new TElPDFDocument();  
		pdfDoc.open(mstream);
		
		VerificationResult signvaild = null;
		
		// 타임스탬프서명 존재여부 확인
		existTimeStampSignature();
		
		// 문서 내 모든 서명 검증
		int cnt = pdfDoc.getSignatureCount();
		// A document with no signature entries yields an empty list. Each entry is validated in
		// index order, and the results appear in that order.
		for(int i = 0; i < cnt; i++)
		{
			signvaild = doSignatureVlid(signdata, true, i);
			result.add(signvaild);
		}
		
		// Closing happens once, after the loop, because every doSignatureVlid call above shares
		// this open document.
		pdfDoc.close(false);
		mstream.clear();

		return result;
	}
	
	
	/**
	 * 타임스탬프서명의 존재 여부를 확인하는 메소드
	 */
	private void existTimeStampSignature(){
		TElPDFSignature signField = null;
		TElPDFAdvancedPublicKeySecurityHandler handler = null;
		int signCount = pdfDoc.getSignatureCount();
		
		// Stops at the first document-timestamp entry. Entries whose handler is not the advanced
		// public-key handler are skipped. If no entry matches, the flag is explicitly reset to
		// false for this document.
		for(int i = 0; i < signCount; i++)
		{
			signField = pdfDoc.getSignatureEntry(i);
			if(signField.getHandler() instanceof TElPDFAdvancedPublicKeySecurityHandler){
				handler = (TElPDFAdvancedPublicKeySecurityHandler)signField.getHandler();
				if(handler.getPAdESSignatureType().equals(TSBPAdESSignatureType.pastDocumentTimestamp)){
					existTimeStamp = true;
					return;
				}
			}
			
		}
		existTimeStamp = false;
	}
	
	/**
	 * 사용자가 지정한 이름의 서명필드를 가진 서명필드정보를 찾는 메소드
	 * 
	 * @param fieldName
	 *            해당하는 인덱스를 알고 싶은 서명필드의 이름
	 * @return 서명필드의 인덱스(찾지 못했으면 -1 반환)
	 */
	private int findSignatureField(String fieldName)
	{
	    TElPDFSignature signFieldInfo = null;
	    int signCount = pdfDoc.getSignatureCount();

	    for (int i = 0; i < signCount; i++) {
	    	signFieldInfo = pdfDoc.getSignatureEntry(i);
	    	// The first matching name wins, so with duplicate field names the lowest index is
	    	// returned. The comparison is case-sensitive.
	    	if(signFieldInfo.getSignatureName().equals(fieldName)){
	    		return i;
	    	}
	    }

	    return -1;
	}
	
	/**
	 * PAdES Level을 확인하는 메소드
	 * 
	 * @return PAdES Level(B-B, B-T, B-LT, B-LTA), TIMESTAMP SIGNATURE 또는 unknown
	 */
	private String getPAdESLevel(TElPDFAdvancedPublicKeySecurityHandler handler){
		
		// Example: an enhanced signature with one timestamp and certificates in the DSS gives
		// B-LT, or B-LTA if the document also holds a document timestamp. With no DSS
		// certificates, it stops at B-T.
		String padesLvl = "B-";
		if(handler.getPAdESSignatureType().equals(TSBPAdESSignatureType.pastEnhanced)){  // CAdES 서명인 경우
			if(handler.getTimestampCount() == 0)  //타임스탬프서명 없는 경우
				padesLvl += "B";  // B-B
			else
			{
				if(handler.getDSSRevocationInfo().getCertificates().getCount() == 0)  // DSS 내 인증서 없는 경우
					padesLvl += "T";  // B-T
				else
				{
					// existTimeStamp covers the whole document, so it must have been refreshed for
					// the current document before this runs.
					if(!existTimeStamp)  // 문서 타임스탬프 없는 경우
						padesLvl += "LT";  // B-LT
					else
						padesLvl += "LTA";  // B-LTA
				}
			}
		}
		else if(handler.getPAdESSignatureType().equals(TSBPAdESSignatureType.pastDocumentTimestamp))
		{
			padesLvl = "TIMESTAMP SIGNATURE";
		}
		else
			padesLvl = "unknown";
		return padesLvl;
	}
	
	/**
	 * 서명검증결과를 사용하기 좋은 {@link String} 타입으로 변환하는 메소드
	 * 
	 * @param validity
	 *            {@link TSBCMSAdvancedSignatureValidity} 검증결과
	 * @return 검증실패 사유를 포함하는 {@link String} 형태의 검증결과
	 */
	private String checkSignatureValid(TSBCMSAdvancedSignatureValidity validity)
	{
	    String validDetail = null;

	    // Each validity value matches at most one of these branches. A value not listed here, or
	    // null, falls through to the Unknown text at the end. Every non-valid text ends with the
	    // current resultMessage.
	    if (validity == TSBCMSAdvancedSignatureValidity.casvValid) {
	      validDetail = "VALID";
	    }
	    if (validity == TSBCMSAdvancedSignatureValidity.casvSignatureCorrupted) {
	      validDetail = "Signature is corrupted > " + resultMessage;
	    }
	    if (validity == TSBCMSAdvancedSignatureValidity.casvSignerNotFound) {
	      validDetail = "Signing certificate was not found > " + resultMessage;
	    }
	    if (validity == TSBCMSAdvancedSignatureValidity.casvIncompleteChain) {
	      validDetail = "Incomplete certificate chain > " + resultMessage;
	    }
	    if (validity == TSBCMSAdvancedSignatureValidity.casvBadCountersignature) {
	      validDetail = "Bad countersignature(s) > " + resultMessage;
	    }
	    if (validity == TSBCMSAdvancedSignatureValidity.casvBadTimestamp) {
	      validDetail = "Bad timestamp(s) > " + resultMessage;
	    }
	    if (validity == TSBCMSAdvancedSignatureValidity.casvCertificateExpired) {
	      validDetail = "Certificates is expired or not yet valid > " + resultMessage;
	    }
	    if (validity == TSBCMSAdvancedSignatureValidity.casvCertificateRevoked) {
	      validDetail = "Certificates is revoked > " + resultMessage;
	    }
	    if (validity == TSBCMSAdvancedSignatureValidity.casvCertificateCorrupted) {
	      validDetail = "Certificates is corrupted > " + resultMessage;
	    }
	    if (validity == TSBCMSAdvancedSignatureValidity.casvUntrustedCA) {
	      validDetail = "CA certificates is not trusted > " + resultMessage;
	    }
	    if (validity == TSBCMSAdvancedSignatureValidity.casvRevInfoNotFound) {
	      validDetail = "Revocation information is incomplete > " + resultMessage;
	    }
	    if (validity == TSBCMSAdvancedSignatureValidity.casvTimestampInfoNotFound) {
	      validDetail = "Timestamp information is incomplete > " + resultMessage;
	    }
	    if (validity == TSBCMSAdvancedSignatureValidity.casvFailure) {
	      validDetail = "General failure > " + resultMessage;
	    }
	    if (validity == TSBCMSAdvancedSignatureValidity.casvCertificateMalformed) {
	      validDetail = "Invalid certificate format > " + resultMessage;
	    }
	    if (validity == TSBCMSAdvancedSignatureValidity.casvUnknown) {
	      validDetail = "Unknown signature > " + resultMessage;
	    }
	    if (validity == TSBCMSAdvancedSignatureValidity.casvChainValidationFailed) {
	      validDetail = "Chain validation failed > " + resultMessage;
	    }
		
	    if (validDetail == null) {
	      validDetail = "Unknown signature > " + resultMessage;
	    }

	    return validDetail;
	}
	
	/**
	 * Sets up each validator the library prepares. It adds the trusted storage when present, makes
	 * CRL checking mandatory, turns OCSP off and uses the system stores and system trust. It also
	 * keeps validating invalid certificates and forces complete chain checks even for trusted
	 * certificates.
	 */
	TSBPDFCertValidatorPreparedEvent.Callback preparedEv = new TSBPDFCertValidatorPreparedEvent.Callback() {
		@Override
		public TElX509CertificateValidator tsbpdfCertValidatorPreparedEventCallback(TObject sender,
				TElX509CertificateValidator certValidator, TElX509Certificate cert) {
			try {
				if(trustedCert != null){
					certValidator.addTrustedCertificates(trustedCert);
				}
				
				certValidator.setMandatoryCRLCheck(true);
				certValidator.setCheckCRL(true);
				
				certValidator.setMandatoryOCSPCheck(false);
				certValidator.setCheckOCSP(false);
				certValidator.setValidateInvalidCertificates(true);
				certValidator.setUseSystemStorages(true);
				certValidator.setIgnoreSystemTrust(false);
				certValidator.setForceCompleteChainValidationForTrusted(true);
				
			} catch (Exception e) {
				// If throwSignException raises a SignException, it is caught here and a null
				// validator is returned; otherwise the validator is returned as configured.
				try {
					SignUtils.throwSignException(e.getMessage());
				} catch (SignException e1) {
					certValidator = null;
				}
			}
			return certValidator;
		}
	};
	
	/**
	 * Sets resultMessage to VALID first. It is changed to the matching message constant only when
	 * reason equals one of the single listed values, so any other value, including zero or a sum
	 * of these, leaves VALID. Each call overwrites the previous message, so the last call before
	 * checkSignatureValid decides the text.
	 */
	TSBPDFCertValidatorFinishedEvent.Callback finishedEv = new TSBPDFCertValidatorFinishedEvent.Callback() {
		
		@Override
		public void tsbpdfCertValidatorFinishedEventCallback(TObject sender,
				TElX509CertificateValidator certValidator, TElX509Certificate cert, TSBCertificateValidity validity,
				int reason) {
		
			resultMessage = "VALID";
			if(reason == 1){
				resultMessage = SignUtils.VALID_FAILED_BAD_DATA;
			}else if(reason == 2){
				resultMessage = SignUtils.VALID_FAILED_REVOKED;
			}else if(reason == 4){
				resultMessage = SignUtils.VALID_FAILED_NOT_YET_VALID;
			}else if(reason == 8){
				resultMessage = SignUtils.VALID_FAILED_EXPIRED;
			}else if(reason == 16){
				resultMessage = SignUtils.VALID_FAILED_INVALID_SIGNATURE;
			}else if(reason == 32){
				resultMessage = SignUtils.VALID_FAILED_UNKNOWN_CA;
			}else if(reason == 64){
				resultMessage = SignUtils.VALID_FAILED_CA_UNAUTHORIZED;
			}else if(reason == 128){
				resultMessage = SignUtils.VALID_FAILED_CRL_NOT_VERIFIED;
			}else if(reason == 256){
				resultMessage = SignUtils.VALID_FAILED_OCSP_NOT_VERIFIED;
			}else if(reason == 512){
				resultMessage = SignUtils.VALID_FAILED_IDENTITY_MISMATCH;	
			}else if(reason == 1024){
				resultMessage = SignUtils.VALID_FAILED_NO_KEY_USAGE;
			}else if(reason == 2048){
				resultMessage = SignUtils.VALID_FAILED_BLOCKED;
			}else if(reason == 4096){
				resultMessage = SignUtils.VALID_FAILED_FAILURE;
			}else if(reason == 8192){
				resultMessage = SignUtils.VALID_FAILED_CHAIN_LOOP;
			}else if(reason == 16384){
				resultMessage = SignUtils.VALID_FAILED_WEAK_ALGORITHM;
			}
		}
	};
	

	public TElCustomCertStorage getTrustedCert() {
		return trustedCert;
	}
	public void setTrustedCert(TElCustomCertStorage trustedCert) {
		this.trustedCert = trustedCert;
	}

	/**
	 * Closes any held document and empties the trusted storage. pdfDoc keeps its reference after
	 * closing, while trustedCert is set to null.
	 */
	public void clear() {
		if(pdfDoc != null){
			pdfDoc.close(false);
		}
		
		if(trustedCert != null){
			trustedCert.clear();
			trustedCert = null;
		}
	}
}

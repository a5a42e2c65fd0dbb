package com.ellazo.eds;

import com.ellazo.eds.sign.VerifySignature;
import com.ellazo.eds.utils.SignUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import secureblackbox.Base.SBUtils;
import secureblackbox.Base.TElMemoryCertStorage;
import secureblackbox.HTTPClient.SBHTTPCRL;
import secureblackbox.HTTPClient.SBHTTPCertRetriever;
import secureblackbox.HTTPClient.SBHTTPOCSPClient;
import secureblackbox.LDAP.SBLDAPCRL;
import secureblackbox.LDAP.SBLDAPCertRetriever;
import secureblackbox.PDF.SBPDF;
import secureblackbox.PDF.SBPDFSecurity;
import secureblackbox.PKIPDF.SBPAdES;

/**
 * Entry point for verification. lib_init sets the license and gives the single VerifySignature
 * held here its trusted certificates; both verify methods delegate to that same instance.
 */
public class VerifyManager {
	public String license_file = "/com/ellazo/eds/resource/license";
	private VerifySignature verify = new VerifySignature(); 
	
	/**
	 * 라이센스 및 라이브러리 최종 초기화,
	 * 전역변수 및 환경변수 설정 로딩, 
	 * 검증 서버 인증서 파일 로딩, 
	 * 라이선스파일 로딩, 
	 * @throws SignException
	 */
	public void lib_init()  throws SignException {
		
		String key = SignUtils.loadLicenseKey(license_file);
		// The license key is set before the initialize calls below.
		SBUtils.setLicenseKey(key);
		
		SBPDF.initialize();
		SBPAdES.initialize();
		SBPDFSecurity.initialize();
		JNI_New.initialize();		
		
		// Registers HTTP and LDAP retrievers for CRLs, OCSP and certificates, so revocation data
		// and issuers can be fetched online.
		SBHTTPCRL.registerHTTPCRLRetrieverFactory();
		SBLDAPCRL.registerLDAPCRLRetrieverFactory();
		SBHTTPOCSPClient.registerHTTPOCSPClientFactory();
		SBHTTPCertRetriever.registerHTTPCertificateRetrieverFactory();
        
		SBLDAPCertRetriever.registerLDAPCertificateRetrieverFactory();		
		
		SignUtils.loadProperty();
		
		// 신뢰 인증서 저장소 (환경변수 파일, 실패 시 내장 리소스)
		TElMemoryCertStorage trustedCert = new TElMemoryCertStorage();
		
		// An unset or empty TRUSTED_CERT_FILE falls back to the bundled resource. A missing file
		// does too, after printing an error; other exceptions from loading propagate.
		if(System.getenv("TRUSTED_CERT_FILE") != null && ! System.getenv("TRUSTED_CERT_FILE").equals("")) {
			try {
				trustedCert.loadFromStreamPEM(new FileInputStream(System.getenv("TRUSTED_CERT_FILE")), "", 0);
			} catch (FileNotFoundException e) {
			  	System.out.println("[ERROR] Failed to get a trusted certificate.");
			  	trustedCert.loadFromStreamPEM(SignUtils.class.getResourceAsStream(SignUtils.trustedCert_file), "", 0);
			}	
		}
		else {
			trustedCert.loadFromStreamPEM(SignUtils.class.getResourceAsStream(SignUtils.trustedCert_file), "", 0);
		}
		
		verify.setTrustedCert(trustedCert);
	}	
	
	/**
	 * 단일 서명 검증
	 * @param signdata SigningData 데이터 객체
	 * @param signdata.setDocFilePath( String ) - 검증 원문 파일경로, 필수 값
	 * @param signdata.setSignatureFieldName( String ) - 검증 필드명, 필수 값
	 * @return VerificationResult 결과 셋팅된 객체
	 * @throws SignException 에러 발생 시 예외처리
	 */
	public VerificationResult doSignatureVlid(SigningData signdata) throws SignException {
		long start = System.currentTimeMillis();
		
		VerificationResult result = null;
		
		// Checked before calling verify. Error code 1001 is for the file path, 1008 for the field
		// name.
		if(signdata.getDocFilePath() == null || signdata.getDocFilePath().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCFILEPATH, signdata.getDocFilePath()), 1001);
		}
		
		if(signdata.getSignatureFieldName() == null || signdata.getSignatureFieldName().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_FIELDNAME, signdata.getSignatureFieldName()), 1008);     	
		}

		result = verify.doSignatureVlid(signdata, false, 0);
		
		// Reached only when verification returns normally; clears the shared verifier before the
		// next call.
		verify.clear();
		// Elapsed wall time in milliseconds.
		System.out.println("doSignatureVlid 처리 시간: " + (System.currentTimeMillis() - start));
		return result;
	}
	
	/**
	 * 서명 전체 검증
	 * @param signdata SigningData 데이터 객체
	 * @param signdata.setDocFilePath( String ) - 검증 원문 파일경로, 필수 값
	 * @return ArrayList<VerificationResult> 결과 셋팅된 객체 리스트
	 * @throws SignException 에러 발생 시 예외처리
	 */
	public ArrayList<VerificationResult> AllSignatureValidate(SigningData signdata) throws SignException {
		ArrayList<VerificationResult> result = null;
		
		if(signdata.getDocFilePath() == null || signdata.getDocFilePath().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCFILEPATH, signdata.getDocFilePath()), 1001);
		}
		
		result = verify.AllSignatureValidate(signdata);
		verify.clear();
		
		return result;
	}
}

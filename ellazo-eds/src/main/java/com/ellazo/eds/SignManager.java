/*
 * Front end that drives one SigningDocument through PDF signing jobs. lib_init sets the
 * SecureBlackbox license, initializes its PDF, PAdES and security units, registers HTTP and LDAP
 * CRL, OCSP and certificate retrievers, loads properties and gives the document a
 * trusted-certificate store. Each later operation checks its SigningData, loads it (and a fresh
 * SignatureInfo where needed) into the shared document and runs one document call. On success it
 * hands the temp file to SignUtils.fileMove with the document path as target, then clears the
 * document. Lock files under SignUtils.WORK_DOCUMENT_PATH record which user holds a document.
 */
package com.ellazo.eds;

import com.ellazo.eds.sign.SigningDocument;
import com.ellazo.eds.utils.SignUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.filefilter.WildcardFileFilter;

import secureblackbox.Base.SBUtils;
import secureblackbox.Base.TElCustomCertStorage;
import secureblackbox.Base.TElMemoryCertStorage;
import secureblackbox.HTTPClient.SBHTTPCRL;
import secureblackbox.HTTPClient.SBHTTPCertRetriever;
import secureblackbox.HTTPClient.SBHTTPOCSPClient;
import secureblackbox.LDAP.SBLDAPCRL;
import secureblackbox.LDAP.SBLDAPCertRetriever;
import secureblackbox.PDF.SBPDF;
import secureblackbox.PDF.SBPDFSecurity;
import secureblackbox.PKIPDF.SBPAdES;

public class SignManager {

	/**
	 * Shared by every operation; each call overwrites the sign info it needs before use, and clear
	 * resets it afterwards on the normal path.
	 */
	private SigningDocument weSign;
	/** properies file 경로 
	 * 경로 지정되면 해당 경로에서 확인, 아니면 기본 프로퍼티 파일 확인
	 * 내부에서 trustedcertificate.pem 자동 추가 됨 **/
	private String propertyPath="";
	
	/**
	 * Empty-field signing is on by default; the boolean constructor lets the caller choose.
	 */
	public SignManager(){
		weSign = new SigningDocument();
		weSign.setEmptyFieldSign(true);
	}
	
	public SignManager( boolean isEmptyField ){
		weSign = new SigningDocument();
		weSign.setEmptyFieldSign(isEmptyField);
	}

	public void setEmptyFieldSign( boolean isEmptyFieldSign ){
		if(weSign != null) weSign.setEmptyFieldSign(isEmptyFieldSign);
	}
	
	public void setFontFilePath( String fontFilePath ) {
		if(weSign != null) weSign.setFontFilePath(fontFilePath);
	}
	
	public void clear() {
		if(weSign != null) weSign.clear();
	}
	
	/**
	 * Run before any signing call, because the license key is set before the library units
	 * initialize and the trusted store is installed only here. setPropertyPath must be called
	 * first for its path to be used.
	 */
	public void lib_init() throws SignException {
		String key = SignUtils.loadLicenseKey(SignUtils.license_file);
		SBUtils.setLicenseKey( key );
		
        SBPDF.initialize();
        SBPAdES.initialize();
        SBPDFSecurity.initialize();
        
        JNI_New.initialize();
		
		SBHTTPCRL.registerHTTPCRLRetrieverFactory();
		SBLDAPCRL.registerLDAPCRLRetrieverFactory();
		SBHTTPOCSPClient.registerHTTPOCSPClientFactory();
		SBHTTPCertRetriever.registerHTTPCertificateRetrieverFactory();
		SBLDAPCertRetriever.registerLDAPCertificateRetrieverFactory(); 
		
		 // With no property path, both properties and trusted certificates come from the
		 // class-path root; otherwise both come from propertyPath.
		 if (propertyPath.equals("")){
			SignUtils.loadProperty();
		}else{
			SignUtils.loadProperty(propertyPath);
		}
		TElMemoryCertStorage trustedCert = new TElMemoryCertStorage();
		java.io.InputStream inputStream;
		if (propertyPath.equals("")){
			try { 
				String rootpath = "";
				try {
					// getResource("/") can give null under some class loaders. The
					// NullPointerException falls through to the path of the loader's own root URL.
					rootpath = Thread.currentThread().getContextClassLoader().getResource("/").getPath();
				} catch (Exception e) {
					ClassLoader loader = SignUtils.class.getClassLoader();
					rootpath = loader.getResource("").getPath();
				}
				// If the root resolves to "/app/classes/", the file read is
				// "/app/classes/trustedcertificate.pem".
				System.out.println("read trustedcertificate.pem file at class root path." + rootpath + "trustedcertificate.pem");
				inputStream = new FileInputStream(rootpath + "trustedcertificate.pem");
				trustedCert.loadFromStreamPEM( inputStream, "", 0);
			} catch (FileNotFoundException e){
				// Only a missing file leads to the bundled certificate file named by
				// SignUtils.trustedCert_file.
				System.out.println("Use default trustedcertificate.pem file in libs.");
				trustedCert.loadFromStreamPEM( SignUtils.class.getResourceAsStream(SignUtils.trustedCert_file), "", 0);
			}
		}else{
			try {
				// propertyPath is joined to the file name with no separator added, so it needs a
				// trailing one.
				System.out.println("read trustedcertificate.pem file at property path." + propertyPath + "trustedcertificate.pem");
				trustedCert.loadFromStreamPEM(new FileInputStream(propertyPath + "trustedcertificate.pem"), "", 0);
			} catch(FileNotFoundException e) {
				System.out.println("trustedcertificate.pem file is not found. use default trustedcertificate.pem file in libs.");
				trustedCert.loadFromStreamPEM( SignUtils.class.getResourceAsStream(SignUtils.trustedCert_file), "", 0);
			}
		}
		// Replaces any store set earlier through setTrustedCert.
		weSign.setTrustedCert(trustedCert);
		
	}
	
	public void setTrustedCert(TElCustomCertStorage trustedCert){
		weSign.setTrustedCert(trustedCert);
	}
	
	/**
	 * Only the document path comes from the caller; the IDs get "-" values. clear runs only when
	 * isTSLock returns normally.
	 */
	public boolean isTimeStampLock(String docPath) throws SignException  {
		boolean result = false;
		SigningData signdata = new SigningData();
		signdata.setDocFilePath(docPath);
		signdata.setDocID("-");
		signdata.setUnifiedDocID("-");
		signdata.setSignerID("-");
		weSign.setSignInfo(signdata);
		
		try {
			result = weSign.isTSLock();
			weSign.clear();
		} catch (SignException e) {
			throw e;
		}
		return result;
	}
	
	/**
	 * Checks the stream directly, without setting new sign info.
	 */
	public boolean isTimeStampLock(InputStream stream) throws SignException  {
		boolean result = false;
		try {
			result = weSign.isTSLock(stream);
			weSign.clear();
		} catch (SignException e) {
			throw e;
		}
		return result;
	}
	
	/**
	 * The checks need a document path, sign image, reason, signer name, document ID and signer ID.
	 * A fresh SignatureInfo is set on each call, so geometry from an earlier call is not reused.
	 */
	public SigningResult doLocalSigning(SigningData signdata) throws SignException {
		SigningResult result = null;
		
		//입력값 Check
		checkSigningData(signdata);

		SignatureInfo signatureInfo = new SignatureInfo();
		
		weSign.setSignatureInfo(signatureInfo);
		weSign.setSignInfo(signdata);
		
		try {
			result = weSign.doSigningProcess();
			// The signed result is read from the temp path and handed to fileMove with the
			// document path as target; the original is replaced only after signing succeeds.
			SignUtils.fileMove(signdata.getTempFilePath(), signdata.getDocFilePath());
			weSign.clear();
		} catch (SignException e) {
			// On failure the temp file is deleted and the exception rethrown. clear is skipped, so
			// the document keeps this call's data until the next set or clear.
			File file = new File(signdata.getTempFilePath());
			file.delete();
			throw e;
		}
			
		return result;
	}
	
	/**
	 * Same checks as local signing, but doPrepareSign's result goes back to the caller and the
	 * document file is not replaced.
	 */
	public SigningResult doRemoteSign(SigningData signdata) throws SignException {
		SigningResult result = null;
		
		//입력값 Check
		checkSigningData(signdata);

		SignatureInfo signatureInfo = new SignatureInfo();
		
		weSign.setSignatureInfo(signatureInfo);
		weSign.setSignInfo(signdata);
		
		try {
			result = weSign.doPrepareSign();
			weSign.clear();
		} catch (SignException e) {
			// Failure removes both the temp file and its "_xml" companion.
			File file = new File(signdata.getTempFilePath());
			file.delete();
			file = new File(signdata.getTempFilePath() + "_xml");
			file.delete();
			throw e;
		}

		return result;
	}
	
	/**
	 * Instead of image, reason and signer name, the checks require the P7 message and certificate
	 * data. Only this step, not doRemoteSign, hands the temp file over to replace the document.
	 */
	public SigningResult doRemoteSignUpdate(SigningData signdata) throws SignException {
		SigningResult result = null;
		
		//입력값 Check
		checkSigningDataUpdate(signdata);
		
		SignatureInfo signatureInfo = new SignatureInfo();
		
		weSign.setSignatureInfo(signatureInfo);
		weSign.setSignInfo(signdata);
		
		try {
			result = weSign.doFinishSign();
			SignUtils.fileMove(signdata.getTempFilePath(), signdata.getDocFilePath());
			weSign.clear();
		} catch (SignException e) {
			File file = new File(signdata.getTempFilePath());
			file.delete();
			file = new File(signdata.getTempFilePath() + "_xml");
			file.delete();
			throw e;
		}
		return result;
	}
	
	/**
	 * 문서에 TimeStamp를 부가한 서명을 생성하고 그 서명 결과 데이터를 리턴한다.
	 */
	
	public SigningResult doTimeStampSign(SigningData signdata, boolean isLock) throws SignException {
		SigningResult result = null;

		//입력값 Check
		checkSigningDataTimeStamp(signdata);
		SignatureInfo signatureInfo = new SignatureInfo();
		weSign.setSignatureInfo(signatureInfo);
		weSign.setSignInfo(signdata);

		// isLock is passed straight to the document. There is no try here: on failure nothing in
		// this method deletes the temp file or calls clear.
		result = weSign.doTimeStampSign(isLock);
		SignUtils.fileMove(signdata.getTempFilePath(), signdata.getDocFilePath());
		weSign.clear();
		return result;
	}
	
	public SigningResult doMakeEmptyField(SigningData signdata) throws SignException {
		SigningResult result = null;

		//입력값 Check
		checkSigningDataEmpty(signdata);
		SignatureInfo signatureInfo = new SignatureInfo();
		weSign.setSignatureInfo(signatureInfo);
		weSign.setSignInfo(signdata);

		// Needs page, width and height other than 0 and offsets other than -1; failure handling is
		// the same as in doTimeStampSign.
		result = weSign.makeEmptyField();
		SignUtils.fileMove(signdata.getTempFilePath(), signdata.getDocFilePath());
		weSign.clear();
		return result;
	}

	/**
	 * Takes its own file path and field name, so no sign info is loaded first.
	 */
	public void printFieldInfo( String filePath, String fieldName){
		weSign.printEmptyFieldInfo(filePath, fieldName);	
		weSign.clear();
	}
	
	/**
	 * Takes a per-user lock on a document. If docID is "D1" and user "u1" asks, an existing
	 * "D1_u1.lock" lets the call return at once; "D1_u2.lock" gives error 2011; with no D1 lock
	 * present, "D1_u1.lock" is created.
	 */
	public void setDocLock(String docID,  String userID) throws SignException {
		
		if(docID == null) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCID , docID), 1007);
		}
		
		if(userID == null) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_SIGNER , userID), 1003);
		}
		
		File lockDir = new File(SignUtils.WORK_DOCUMENT_PATH);
		// docID and userID go straight into the file name, so the path check below runs before
		// anything is listed or created.
		File userLockFile = new File(SignUtils.WORK_DOCUMENT_PATH+"/"+docID+"_"+userID+".lock");
		checkLockFilePath(userLockFile, docID);
		// Matches the lock files of every user for this docID.
		FileFilter docLockFilter = new WildcardFileFilter(docID+"_*.lock");
		File[] lockfiles = lockDir.listFiles(docLockFilter);
		boolean userLockExists = userLockFile.exists();
		if(lockfiles.length > 0) { //대기 파일 잇을때 
			if(userLockExists) { //이미 잠금처리 해놓음 >> 넘어감
				
			}else{ //잠금 안해놓음 >>대기처리
				SignUtils.throwSignException(SignUtils.ERROR_PRE_SIGN_PROGRESS , 2011);
			}
			
		}else{ //대기 파일 없을때 >> 잠금처리
			try {
				// A failure to create the file is reported as "sign in progress" (2011), not as an
				// I/O error. Another user's lock made at the same time makes this one give way.
				userLockFile.createNewFile();
				// A count of 1 means only this user's new file is present.
				if(lockDir.listFiles(docLockFilter).length > 1) {
					userLockFile.delete();
					SignUtils.throwSignException(SignUtils.ERROR_PRE_SIGN_PROGRESS , 2011);
				}
			}catch(Exception e) {
				SignUtils.throwSignException(SignUtils.ERROR_PRE_SIGN_PROGRESS , 2011);
			} 
		}
	}
	
	/**
	 * Deletes only this user's lock file. File.delete returns false rather than throwing when the
	 * file is absent, and that result is ignored.
	 */
	public void setDocUnLock(String docID,String userID) throws SignException {
		if(docID == null) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCID , docID), 1007);
		}
		
		if(userID == null) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_SIGNER , userID), 1003);
		}
		
		File userLockFile = new File(SignUtils.WORK_DOCUMENT_PATH+"/"+docID+"_"+userID+".lock");
		checkLockFilePath(userLockFile, docID);
		userLockFile.delete();
	}
	
	/**
	 * Rejects any lock file whose canonical parent is not the work directory itself. For example,
	 * a docID of "../x" resolves outside it and gives code 1007. An IOException while resolving
	 * gives the same code.
	 */
	private void checkLockFilePath(File lockFile, String docID) throws SignException {
		try {
			File base = new File(SignUtils.WORK_DOCUMENT_PATH + "/").getCanonicalFile();
			File parent = lockFile.getCanonicalFile().getParentFile();
			if (parent == null || !parent.equals(base)) {
				SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCID , docID), 1007);
			}
		} catch (IOException e) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCID , docID), 1007);
		}
	}
	
	
	/**
	 * Returns false when nothing was locked or the lock failed; then the temp file is not moved over the document.
	 */
	public boolean setAnnotationLock( SigningData signdata) throws SignException{
		boolean rtn = true;
		//입력값 Check
		
		if(signdata.getDocFilePath() == null || signdata.getDocFilePath().equals("") ) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCFILEPATH , signdata.getDocFilePath()), 1001);
		}
		// Only the document path is checked; the other SigningData fields go to the document
		// unchecked.
		weSign.setSignInfo(signdata);
		try {
			// A SignException here becomes false, but one from the later file move is rethrown
			// after the temp file is deleted.
			rtn = weSign.setAnnotationLock();
		}catch(SignException e) {
			rtn = false;
		}
		if(rtn) {
			try {
				SignUtils.fileMove(signdata.getTempFilePath(), signdata.getDocFilePath());
			} catch (SignException e) {
				File file = new File(signdata.getTempFilePath());
				file.delete();
				throw e;
			}
		}
		// Reached on both true and false results, but not when the move throws.
		weSign.clear();
		return rtn;
	}
	
	/**
	 * Same pattern as setAnnotationLock: a lock failure skips the move and returns false.
	 */
	public boolean setAcroFormLock( SigningData signdata, List<String> acroName) throws SignException{
		boolean rtn = true;
		//입력값 Check
		
		if(signdata.getDocFilePath() == null || signdata.getDocFilePath().equals("") ) {
			// Only the document path is checked; acroName is passed on as given.
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCFILEPATH , signdata.getDocFilePath()), 1001);
		}
		weSign.setSignInfo(signdata);
		try {
			rtn = weSign.setAcroFormLock(acroName);
		}catch(SignException e) {
			rtn = false;
		}
		if(rtn) {
			try {
				SignUtils.fileMove(signdata.getTempFilePath(), signdata.getDocFilePath());
			} catch (SignException e) {
				File file = new File(signdata.getTempFilePath());
				file.delete();
				throw e;
			}
		}
		weSign.clear();
		return rtn;
	}
	
	/**
	 * Same pattern: a failure to set the values skips the move and returns false.
	 */
	public boolean setTextFieldValue(SigningData signdata, HashMap<String,String> inData) throws SignException{
		boolean rtn = true;
		//입력값 Check
		
		if(signdata.getDocFilePath() == null || signdata.getDocFilePath().equals("") ) {
			// Only the document path is checked; inData is passed on as given.
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCFILEPATH , signdata.getDocFilePath()), 1001);
		}
		weSign.setSignInfo(signdata);
		try {
			rtn = weSign.setTextFieldValue(inData);
		}catch(SignException e) {
			rtn = false;
		}
		if(rtn) {
			try {
				SignUtils.fileMove(signdata.getTempFilePath(), signdata.getDocFilePath());
			} catch (SignException e) {
				File file = new File(signdata.getTempFilePath());
				file.delete();
				throw e;
			}
		}
		weSign.clear();
		return rtn;
	}
	
	public boolean extractLast2Pages(SigningData signdata, String outFile) throws SignException{
		boolean rtn = true;
		//입력값 Check
		
		if(signdata.getDocFilePath() == null || signdata.getDocFilePath().equals("") ) {
			// Only the document path is checked before the document call.
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCFILEPATH , signdata.getDocFilePath()), 1001);
		}
		weSign.setSignInfo(signdata);
		try {
			// outFile is handed to the document and nothing is moved afterwards; any SignException
			// becomes false.
			rtn = weSign.extractLast2Pages(outFile);
		}catch(SignException e) {
			rtn = false;
		}
		weSign.clear();
		return rtn;
	}
	
	
	/**
	 * The first failing field sets the code, in this order: path 1001, image 1002, reason 1004,
	 * signer name 1003, document ID 1007, signer ID 1012. Null and "" are both rejected.
	 */
	private void checkSigningData(SigningData signinfo) throws SignException{
		if(signinfo.getDocFilePath() == null || signinfo.getDocFilePath().equals("") ) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCFILEPATH , signinfo.getDocFilePath()), 1001);
		}
		
		if(signinfo.getSignImgPath() == null || signinfo.getSignImgPath().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_SIGNIMGPATH , signinfo.getSignImgPath()), 1002);
		}
		
		if(signinfo.getSignReason() == null || signinfo.getSignReason().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_SIGN_REASON , signinfo.getSignReason()), 1004);
		}
		
		if(signinfo.getSignerName() == null || signinfo.getSignerName().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_SIGNER , signinfo.getSignerName()), 1003);
		}
		
		if(signinfo.getDocID() == null || signinfo.getDocID().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCID , signinfo.getDocID()), 1007);
		}
		
		if(signinfo.getSignerID() == null || signinfo.getSignerID().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_SIGNERID , signinfo.getDocID()), 1012);
		}
	}
	
	/**
	 * For the finishing step of a remote signature: path 1001, document ID 1007, signer ID 1012,
	 * P7 message 1011, certificate data 1010.
	 */
	private void checkSigningDataUpdate(SigningData signinfo) throws SignException{
	
		if(signinfo.getDocFilePath() == null || signinfo.getDocFilePath().equals("") ) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCFILEPATH , signinfo.getDocFilePath()), 1001);
		}
		
		if(signinfo.getDocID() == null || signinfo.getDocID().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCID , signinfo.getDocID()), 1007);
		}
		
		if(signinfo.getSignerID() == null || signinfo.getSignerID().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_SIGNERID , signinfo.getDocID()), 1012);
		}
		
		if(signinfo.getP7Message() == null || signinfo.getP7Message().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_P7_MESSAGE , signinfo.getDocID()), 1011);
		}
		
		if(signinfo.getCertData() == null || signinfo.getCertData().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_CERTDATA , signinfo.getDocID()), 1010);
		}
	}

	
	/**
	 * A time-stamp signature needs only the path, document ID and signer ID; no image, reason or
	 * signer name.
	 */
	private void checkSigningDataTimeStamp(SigningData signinfo) throws SignException{
		if(signinfo.getDocFilePath() == null || signinfo.getDocFilePath().equals("") ) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCFILEPATH , signinfo.getDocFilePath()), 1001);
		}
		
		if(signinfo.getDocID() == null || signinfo.getDocID().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCID , signinfo.getDocID()), 1007);
		}
		
		if(signinfo.getSignerID() == null || signinfo.getSignerID().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_SIGNERID , signinfo.getDocID()), 1012);
		}
	}

	/**
	 * Only 0 is refused for page, width and height, and only -1 for the offsets. So page 1, width
	 * 100, height 40 at offsets 0,0 passes, and a negative width would pass too.
	 */
	private void checkSigningDataEmpty(SigningData signinfo) throws SignException{
		if(signinfo.getDocFilePath() == null || signinfo.getDocFilePath().equals("") ) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCFILEPATH , signinfo.getDocFilePath()), 1001);
		}

		if(signinfo.getPage() == 0 ) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA , "Document Page"), 1021);
		}
		
		if(signinfo.getWidth() == 0 ) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA , "Signature Width"), 1012);
		}
		
		if(signinfo.getHeight() == 0 ) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA , "Signature Height"), 1012);
		}
		
		if(signinfo.getOffsetX() == -1 ) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA , "Signature location(X)"), 1012);
		}
		
		if(signinfo.getOffsetY() == -1 ) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA , "Signature location(Y)"), 1012);
		}
	}
	/**
	 * Same pattern as setTextFieldValue: failure skips the move and returns false.
	 */
	public boolean setTextFieldAlign(SigningData signdata, HashMap<String,Integer> inData) throws SignException {
		boolean rtn = true;
		//입력값 Check
		
		if(signdata.getDocFilePath() == null || signdata.getDocFilePath().equals("") ) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCFILEPATH , signdata.getDocFilePath()), 1001);
		}
		weSign.setSignInfo(signdata);
		try {
			// inData is passed on as given; like the text-value method, failure returns false and
			// skips the move.
			rtn = weSign.setTextFieldAlign(inData);
		}catch(SignException e) {
			rtn = false;
		}
		if(rtn) {
			try {
				SignUtils.fileMove(signdata.getTempFilePath(), signdata.getDocFilePath());
			} catch (SignException e) {
				File file = new File(signdata.getTempFilePath());
				file.delete();
				throw e;
			}
		}
		weSign.clear();
		return rtn;
	}
	
	
	
	/** properies file 경로 
	 * 경로 지정되면 해당 경로에서 확인, 아니면 기본 프로퍼티 파일 확인
	 * 내부에서 trustedcertificate.pem 자동 추가 됨 **/
	public void setPropertyPath(String propertyPath) {
		// Read only by lib_init. "/opt/eds/" reads "/opt/eds/trustedcertificate.pem", while
		// "/opt/eds" looks for "/opt/edstrustedcertificate.pem" and falls back to the bundled
		// file.
		this.propertyPath = propertyPath;
	}
	

}

/*
 * Process-wide singleton that prepares the signing library and owns the EDSObserver pool. Loading
 * the class runs init, which builds the one instance: the constructor sets the license,
 * initializes the library modules, then starts the observer thread. Callers borrow and return
 * SignManager objects through getSigning and releaseSigning. The two validation methods build
 * their own VerifySignature on each call instead of using the pool.
 */
package com.ellazo.edspool;

import com.ellazo.eds.JNI_New;
import com.ellazo.eds.SignException;
import com.ellazo.eds.SignManager;
import com.ellazo.eds.SigningData;
import com.ellazo.eds.VerificationResult;
import com.ellazo.eds.sign.VerifySignature;
import com.ellazo.eds.utils.SignUtils;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import secureblackbox.Base.SBUtils;
import secureblackbox.HTTPClient.SBHTTPCRL;
import secureblackbox.HTTPClient.SBHTTPCertRetriever;
import secureblackbox.HTTPClient.SBHTTPOCSPClient;
import secureblackbox.LDAP.SBLDAPCRL;
import secureblackbox.LDAP.SBLDAPCertRetriever;
import secureblackbox.PDF.SBPDF;
import secureblackbox.PDF.SBPDFSecurity;
import secureblackbox.PKIPDF.SBPAdES;

public class EDSPoolMng {

	private static Logger log = LoggerFactory.getLogger(EDSPoolMng.class);

	private static EDSPoolMng edsManager = null;

	private EDSObserver edsobsvr = null;

	static {
		EDSPoolMng.init();
	}

	private EDSPoolMng() {

		try {
			lib_init();
			edsobsvr = new EDSObserver("EDSPOOL");
			edsobsvr.start();
			log.info("initialize EDSObserver");
		} catch (SignException e) {
			log.error("fail to initialize EDSObserver, " + e.getLogMessage());
		}
	}
	
	private static void init(){
		// getInstance calls this again; once the instance exists it does nothing, so the instance
		// built by the static block is the one returned.
		if (EDSPoolMng.edsManager == null) {
    		log.info("######## Start New EDSManager!!! ##############");
    		EDSPoolMng.edsManager = new EDSPoolMng();	
        }
	}
	
	public void endPool() {
		if (edsobsvr.isAlive()) {
			log.debug("EDS POOL :EDSObserver End!!");
			edsobsvr.interrupt();
		}
	}

	private void lib_init() {
		
		String key = "";
		
		try {
			// A failed key or property load is only logged, and setLicenseKey still runs with the
			// key's initial value.
			key = SignUtils.loadLicenseKey(SignUtils.license_file);
			SignUtils.loadProperty();
		} catch (SignException e) {
			log.error(e.getMessage());
		}
		
    	SBUtils.setLicenseKey(key);
    	
		// The key is set before the PDF, PAdES and PDF security modules are initialized. The
		// factories registered below cover CRL, OCSP and certificate retrieval over HTTP and LDAP.
		SBPDF.initialize();
		SBPAdES.initialize();
		SBPDFSecurity.initialize();

		JNI_New.initialize();
		
		SBHTTPCRL.registerHTTPCRLRetrieverFactory();
		SBLDAPCRL.registerLDAPCRLRetrieverFactory();
		SBHTTPOCSPClient.registerHTTPOCSPClientFactory();
		SBHTTPCertRetriever.registerHTTPCertificateRetrieverFactory();
		SBLDAPCertRetriever.registerLDAPCertificateRetrieverFactory();
	}
	public static EDSPoolMng getInstance() {
		EDSPoolMng.init();
		return EDSPoolMng.edsManager;
	}

	public SignManager getSigning(boolean wait) {

		return edsobsvr.getSigning(wait);

	}

	public void releaseSigning(SignManager nobj) {

		edsobsvr.releaseSigning(nobj);

	}
	
	public int getInitPoolCnt() {
		return edsobsvr.getInit();
	}

	public int getCurrentPoolCnt() {
		return edsobsvr.getCurrentPoolCnt();
	}
	
	public VerificationResult doSignatureVlid(SigningData signdata) throws SignException {
		
		long start = System.currentTimeMillis();
		
		VerificationResult result = null;
		
		// Both the document path and the signature field name must be non-empty, failing through
		// SignUtils.throwSignException with codes 1001 and 1008.
		if(signdata.getDocFilePath() == null || signdata.getDocFilePath().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCFILEPATH, signdata.getDocFilePath()), 1001);
		}
		if(signdata.getSignatureFieldName() == null || signdata.getSignatureFieldName().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_FIELDNAME, signdata.getSignatureFieldName()), 1008);
		}	
		
		VerifySignature verify = new VerifySignature();
		
		result = verify.doSignatureVlid(signdata, false, 0);
		
		verify.clear();
		
		// Prints the elapsed time in milliseconds to standard output.
		System.out.println("doSignatureVlid 처리 시간: " + (System.currentTimeMillis() - start));
		
		return result;
	}
	
	public ArrayList<VerificationResult> AllSignatureValidate(SigningData signdata) throws SignException {
		
		ArrayList<VerificationResult> result = null;
		// Only the document path is checked; no field name is required here.
		if(signdata.getDocFilePath() == null || signdata.getDocFilePath().equals("")) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_DOCFILEPATH, signdata.getDocFilePath()), 1001);
		}
		
		VerifySignature verify = new VerifySignature();
		
		result = verify.AllSignatureValidate(signdata);

		verify.clear();
		
		
		return result;
	}
	
}

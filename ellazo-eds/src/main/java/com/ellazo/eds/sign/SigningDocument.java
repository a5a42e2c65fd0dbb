/*
 * Signs PDF documents with SecureBlackbox and edits their forms and pages with PDFBox, keeping the
 * open document in pdfDoc and its bytes in mstream from one step to the next. A local signature
 * runs doSigningProcess, which builds a PAdES signature from a loaded certificate and then hands
 * off to SignatureUpdate to validate it and write the temporary file. A remote signature is split
 * in two: doPrepareSign saves the document and an XML async state, and doFinishSign merges an
 * externally made PKCS7 value into them. doTimeStampSign and makeEmptyField write a document
 * timestamp or an empty field the same way, through SaveNClose. setSignInfo has to run before most
 * methods, because they read signdata and write to the temporary path it sets.
 */
package com.ellazo.eds.sign;

import com.ellazo.eds.SignException;
import com.ellazo.eds.SignatureInfo;
import com.ellazo.eds.SigningData;
import com.ellazo.eds.SigningResult;
import com.ellazo.eds.dc.ElDCServerRequest;
import com.ellazo.eds.dc.ElDCStandardServer;
import com.ellazo.eds.dc.ElDCUtils;
import com.ellazo.eds.dc.handlers.ElDCPKCS7SignOperationHandler;
import com.ellazo.eds.utils.SignUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.freepascal.rtl.TObject;

import secureblackbox.Base.SBConstants;
import secureblackbox.Base.SBUtils;
import secureblackbox.Base.TElAbstractCRL;
import secureblackbox.Base.TElCustomCRLRetriever;
import secureblackbox.Base.TElCustomCertStorage;
import secureblackbox.Base.TElDCAsyncState;
import secureblackbox.Base.TElMemoryCertStorage;
import secureblackbox.Base.TElMemoryStream;
import secureblackbox.Base.TElX509Certificate;
import secureblackbox.Base.TElX509CertificateValidator;
import secureblackbox.Base.TSBBeforeCRLRetrieverUseEvent;
import secureblackbox.Base.TSBCRLRetrievedEvent;
import secureblackbox.Base.TSBCertificateValidity;
import secureblackbox.Base.TSBDCAsyncSignMethod;
import secureblackbox.Base.TSBGeneralName;
import secureblackbox.DC.SBDCXMLEnc;
import secureblackbox.HTTPClient.TElHTTPRequestParams;
import secureblackbox.HTTPClient.TElHTTPSClient;
import secureblackbox.HTTPClient.TElHTTPTSPClient;
import secureblackbox.PDF.TElPDFCIDFont;
import secureblackbox.PDF.TElPDFCIDFontDescriptor;
import secureblackbox.PDF.TElPDFCIDSystemInfo;
import secureblackbox.PDF.TElPDFCompositeFont;
import secureblackbox.PDF.TElPDFDocument;
import secureblackbox.PDF.TElPDFImage;
import secureblackbox.PDF.TElPDFSignature;
import secureblackbox.PDF.TElPDFSignatureInfo;
import secureblackbox.PDF.TElPDFSignatureWidgetProps;
import secureblackbox.PDF.TElPDFSignatureWidgetTextList;
import secureblackbox.PDF.TSBPDFColorSpaceType;
import secureblackbox.PDF.TSBPDFImageType;
import secureblackbox.PDF.TSBPDFWidgetBackgroundStyle;
import secureblackbox.PKIPDF.EElPDFAdvancedPublicKeySecurityHandlerError;
import secureblackbox.PKIPDF.TElPDFAdvancedPublicKeySecurityHandler;
import secureblackbox.PKIPDF.TSBPAdESSignatureType;
import secureblackbox.PKIPDF.TSBPDFCertValidatorFinishedEvent;
import secureblackbox.PKIPDF.TSBPDFCertValidatorPreparedEvent;

/**
 * 서명자가 선택한 문서에 여러가지 정보를 표기하고, 서명하는 기능을 제공하는 클래스
 */
public class SigningDocument {
	/**
	 * The SecureBlackbox document in use. Each public entry point assigns a fresh instance to it,
	 * and SaveNClose sets it back to null after saving.
	 */
	TElPDFDocument 		pdfDoc;
	
	/**
	 * Carries indices and geometry between steps. findEmptyField stores the matched empty-field
	 * index, and the signing paths and findSignatureField store the signature entry index that
	 * SignatureUpdate reads. The layout values stored here are read back by setWidgetParams.
	 */
	private SignatureInfo signatureInfo = new SignatureInfo();
	private SigningResult result = null;
	private SigningData signdata;
	/**
	 * In-memory copy of the document bytes. pdfDoc is opened over it, and its contents are what
	 * SaveNClose and SaveNEnc write to disk.
	 */
	private TElMemoryStream mstream = null;	
	
	/**
	 * Classpath resource base path without an extension. addTrueTypeFont appends .ttf and .ufm to
	 * it, so both files must exist under the same base name.
	 */
	private String 			font_file = "/com/ellazo/eds/resource/notokr-light";
	
	/**
	 * True signs into an existing empty field named by signdata. False adds a new field placed by
	 * signdata's geometry. clear resets it to true.
	 */
	private boolean isEmptyFieldSign = true;
	
	/**
	 * Extra trust anchors that preparedEv adds to every certificate validator when this is not
	 * null.
	 */
	private TElCustomCertStorage trustedCert = null;
	
	public SigningDocument() {}
	
	
	/**
	 * @param isEmptyFieldSign 빈서명필드 서명인지의 유무를 설정하는 플레그
	 * 
	 */
	public SigningDocument(boolean isEmptyFieldSign) {
		this.isEmptyFieldSign = isEmptyFieldSign;
	}
	
	/**
	 * 기본으로 제공되는 Font 대신에 사용자가 지정한 폰트 파일에 대한 위치를 설정
	 * @param fontFilePath
	 */
	public void setFontFilePath(String fontFilePath) {
		// The value must be a classpath resource path with no extension; for example /fonts/myfont
		// means /fonts/myfont.ttf and /fonts/myfont.ufm.
		this.font_file = fontFilePath;
	}
	
	/**
	 * 문서서명시 사용한 문서 객체, 서명정보, 메모리 스트림을 정리하고 상태를 초기화
	 */
	public void clear() {
		// After clear the instance can be reused, but signdata, trustedCert and result keep their
		// values.
		if(pdfDoc != null) pdfDoc.close(false); //변경 내용을 저장하지 않고 닫음
		if(signatureInfo != null) signatureInfo.clear();
		if(mstream != null) mstream.clear();
        
        isEmptyFieldSign = true;   // clear하는 경우 빈서명필드 서명인지의 유무를 설정하는 플레그를 초기화한다.
        
	}
	
	/**
	 * 문서서명시 필요한 SigningData 설정한다. 다른 사용자가 해당 문서에 서명 진행중이면 예외를 발생한다.
	 * @param signdata
	 * 
	 * 
	 */
	public void	setSignInfo(SigningData signdata) throws SignException {
		
		// The lock is checked against the unified document ID, while the temporary file is named
		// from the plain document ID. For example, docID D1 and signer U7 give
		// WORK_DOCUMENT_PATH/D1_U7.pdf. If the lock check throws, this.signdata stays unchanged.
		boolean isLock = isSigningLock(signdata.getUnifiedDocID(), signdata.getSignerID());
		String tmpFile = SignUtils.WORK_DOCUMENT_PATH+"/"+signdata.getDocID()+"_"+signdata.getSignerID()+".pdf";
		if(isLock) {
			SignUtils.throwSignException(SignUtils.ERROR_PRE_SIGN_PROGRESS, 2011);
		}
		
        this.signdata = signdata;
        
        // Every later write goes to this path: SaveNClose, SaveNEnc and the PDFBox save methods.
        // doPrepareSign also writes a sibling file with _xml appended for its async state.
        this.signdata.setTempFilePath(tmpFile);
        
    }
    
	
	/**
     * 문서의 Lock 상태를 반환
     * @return 잠금 해제 상태이고 암호화되지 않은 문서이면 false, 그 외에는 true
     */
	public boolean isTSLock() throws SignException {
		
    	// Returns false only when checkisSigning finds no locking signature and the document has
    	// no encryption handler. Any locking signature returns true.
    	mstream = SignUtils.getFileStream(this.signdata.getDocFilePath());
		
		pdfDoc = new TElPDFDocument();
		pdfDoc.open(mstream);

		boolean canSign = checkisSigning();
		pdfDoc.close(false);
		
		if(canSign) {
			if(pdfDoc.getEncryptionHandler() == null) {
				return false;
			}
		}else {
			return true;

		}
		
		return true ;
	}
	
	/**
	 * Same check as isTSLock(), but on caller-supplied bytes copied into a new mstream, so
	 * signdata is not read.
	 */
	public boolean isTSLock(InputStream stream) throws SignException {
		byte[] docBin = SBUtils.streamToBuffer(stream,0);
		mstream = new TElMemoryStream(docBin,0,docBin.length);
		
		
		pdfDoc = new TElPDFDocument();
		pdfDoc.open(mstream);

		boolean canSign = checkisSigning();
		pdfDoc.close(false);
		
		if(canSign) {
			if(pdfDoc.getEncryptionHandler() == null) {
				return false;
			}
		}else {
			return true;
		}
		
		return true ;
	}
	
	/**
	@fn public SigningResult doSigningProcess() throws SignException
	@brief 문서 단건 서명 처리   
	@throws 					서명 실패시 오류코드 정의는 "KICASignatrue 오류코드" 참조
	@return SigningResult SigningResult  문서 서명 처리 결과를 반환
	*/
	public SigningResult doSigningProcess() throws SignException {
		// Flow: open the source file, refuse a locked document with 2013, create or fill a
		// signature entry, set its widget and font, and attach a PAdES handler with the signer
		// certificate and TSA client. Closing with save then signs, and SignatureUpdate(0)
		// validates the result and writes it out.
		TElPDFSignature 	addSign = null;
    	result = new SigningResult();
    
        // 외부 경로에 있는 pdf 파일을 로드하여 문서 객체를 생성
    	mstream = SignUtils.getFileStream(this.signdata.getDocFilePath());	
		pdfDoc = new TElPDFDocument();
		pdfDoc.open(mstream);
		
		//문서 잠금 상태 확인
		boolean canSign = checkisSigning();
		if(!canSign) {
			SignUtils.throwSignException(SignUtils.ERROR_PRE_FILE_LOCKED, 2013);
		}
		
		
		// In empty-field mode findEmptyField must succeed first, because it stores the index that
		// addSignature below uses. A null or unknown field name ends in error 2000.
		if(isEmptyFieldSign) {	//빈서명필드 유입시
			//1.
			// 문서에서 빈서명 필드를 찾는다.
			if(findEmptyField(this.signdata.getSignatureFieldName()) == false) {
				SignUtils.throwSignException(String.format(SignUtils.ERROR_PRE_UNDEFINED_FIELD, this.signdata.getSignatureFieldName()), 2000);
			}
			
			//2.
			// 빈서명 필드 정보를 이용하여 서명 필드를 생성
			int idx = pdfDoc.addSignature(this.signatureInfo.getEmptyFieldIdx());
			this.signatureInfo.setSignEntryIdx(idx);
			
			addSign = pdfDoc.getSignatureEntry(this.signatureInfo.getSignEntryIdx());		
			setSignatureParams(addSign);
			// Type 1 is also the signature type that checkisSigning tests LockAction against.
			addSign.setSignatureType((short) 1);
			
			//3. 
			// 빈서명 필드정보에서 appearance 정보 세팅
			TElPDFSignatureInfo info = pdfDoc.getEmptySignatureField(this.signatureInfo.getEmptyFieldIdx());
			this.signatureInfo.setAppearance(info);
			// The library page index is zero-based, so one is added to get the caller-facing page
			// number.
			this.signatureInfo.setPage(info.getPage()+1);
		} 
		else {	//빈서명 필드가 아닌경우
			// SignatureName 중복 체크 (EmpyField, SignField)
			if(this.signdata.getSignatureFieldName() != null)
			{
				// A requested name already used by an empty field or an existing signature is
				// refused with 2012, which keeps field names unique in the document.
				if (findEmptyField(this.signdata.getSignatureFieldName()) || findSignatureField(this.signdata.getSignatureFieldName())) 
				{
					SignUtils.throwSignException(String.format(SignUtils.ERROR_PRE_ALREADY_FIELD_NAME, this.signdata.getSignatureFieldName()), 2012);
					
				}
			}
			
			//1.
			int 					idx = 0;
			idx = pdfDoc.addSignature();
			this.signatureInfo.setSignEntryIdx(idx);

			addSign = pdfDoc.getSignatureEntry(idx);
			setSignatureParams(addSign);
			addSign.setSignatureType((short) 1);

			//2. 서명포지션 위치확인하여 적용하기
			// 서명 폭의 default 값 : 기본값으로 설정
			if(this.signdata.getWidth() != 0) {
				// A width or height of 0 means unset and falls back to 100 or 50. Offsets use -1
				// as unset instead, so an offset of 0 is a real position at the page edge.
				this.signatureInfo.setWidth(this.signdata.getWidth());
			} else {
				this.signatureInfo.setWidth(100);
			}
			// 서명 높이의 default 값 : 기본값으로 설정
			if(this.signdata.getHeight() != 0) {
				this.signatureInfo.setHeight(this.signdata.getHeight());
			} else {
				this.signatureInfo.setHeight(50);
			}
			// X축 위치의 default 값 : 페이지의 좌측 하단 위치로부터 5 point 밀린 위치로 설정
			if(this.signdata.getOffsetX() != -1) {
				this.signatureInfo.setOffsetX(this.signdata.getOffsetX());
			} else {
				this.signatureInfo.setOffsetX(5);
			}
			// Y축 위치의 default 값 : 첫 페이지 높이에서 55 point 아래 위치로 설정
			if(this.signdata.getOffsetY() != -1) {
				this.signatureInfo.setOffsetY(this.signdata.getOffsetY());
			} else {
				// Example: when OffsetY is -1 and the first page is 842 points high, the offset
				// becomes 787.
				this.signatureInfo.setOffsetY(pdfDoc.getPageInfo(0).getHeight() - 55);
			}
			// page의 default 값 : 0번째 페이지
			if(this.signdata.getPage() > 0) {
				if(this.signdata.getPage() > pdfDoc.getPageInfoCount()) {
					SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, "out of range of page "), 1021);
				}else {
					addSign.setPage(this.signdata.getPage() - 1);
				}
				
			}
			else {
				addSign.setPage(0);
				this.signdata.setPage(1);
			}
			this.signatureInfo.setPage(this.signdata.getPage());
			
			if(this.signdata.getSignatureFieldName() != null) {
				addSign.setSignatureName(this.signdata.getSignatureFieldName());
			}
		}		
		// setWidgetParams reads the width, height and offsets stored in signatureInfo above, and
		// addTrueTypeFont embeds the font for the widget text. The false flag means the image is
		// read from signdata's image path.
		TElPDFSignatureWidgetProps 	pro = addSign.getWidgetProps();
		setWidgetParams(pro, false);
		addTrueTypeFont(pro);
		
		TElPDFAdvancedPublicKeySecurityHandler 		handler = new TElPDFAdvancedPublicKeySecurityHandler();
		

		
		handler.setPAdESSignatureType(TSBPAdESSignatureType.pastEnhanced);
		// 해쉬 알고리즘을 SHA-256 으로 지정
		handler.setHashAlgorithm(SBConstants.SB_ALGORITHM_DGST_SHA256);
		handler.setCustomName("RwandanGovCA.PAdES");
		
		// The signing path uses the SIGNING_ TSA settings. doFinishSign and the default case of
		// doTimeStampSign use getTSAClientInfo instead.
		TElHTTPTSPClient m_TspClient = this.getSignTSAClientInfo();
		handler.setTSPClient(m_TspClient);
		
		//서명 인증서 로드
		
		int 					loadCheck;
		TElX509Certificate 		cert = new TElX509Certificate();
        
        
        // loadFromBufferAuto returns 0 on success. A result of 7955 is reported as the password
        // error 3002, and any other non-zero result as 3000, with the code placed in the message.
        if ((loadCheck  = cert.loadFromBufferAuto(this.signdata.getPfxData(), 0, this.signdata.getPfxData().length, this.signdata.getPassword())) == 7955) {
			throw new SignException(String.format(SignUtils.ERROR_INVALID_PASSWORD, loadCheck), 3002);
        }
        else if (loadCheck != 0) {
        	throw new SignException(String.format(SignUtils.ERROR_LOAD_CERTIFICATE, loadCheck), 3000);
        }
		
        // The storage holds only the signer certificate, and this is the certificate the handler
        // signs with when the document is closed.
        TElMemoryCertStorage	certStorage = new TElMemoryCertStorage(); 
        certStorage.clear();
        certStorage.add(cert, true);
        
        handler.setCertStorage(certStorage);
        
        
        
		handler.setAutoCollectRevocationInfo(true);
		// 검증오류시 보정한 서명 문서로 처리
        handler.setIgnoreChainValidationErrors(!this.signdata.isChainVaild());
		
		//인증서 검증 이벤트 부여
        handler.setOnCertValidatorPrepared(new TSBPDFCertValidatorPreparedEvent(preparedEv));
        handler.setOnCertValidatorFinished(new TSBPDFCertValidatorFinishedEvent(finishedEv));
		// The two callbacks set above are fields of this instance: preparedEv adds trustedCert and
		// forces CRL checking, and finishedEv prints messages for failed outcomes.
		addSign.setHandler(handler);	//handler
		
		try {
			// Closing with true runs the signing and writes the result into mstream, which
			// SignatureUpdate reopens. A handler error with code 721417 becomes 4002, and every
			// other handler error becomes 9999.
			pdfDoc.close(true); //doc 객체 닫기
		} catch (EElPDFAdvancedPublicKeySecurityHandlerError e) {
			e.printStackTrace();
			if(e.getErrorCode() == 721417) {
				SignUtils.throwSignException(String.format(SignUtils.ERROR_END_CERT_INVALID, e.getMessage()), 4002);
			}else {
				SignUtils.throwSignException(e.getMessage(), 9999);
			}
			
		}		
		// signType 0 skips the name lookup, because signatureInfo already holds the index of the
		// entry just added.
		SignatureUpdate(0);
		return result;		
	}
	
	/**
	@fn public SigningResult doPrepareSign() throws SignException
	@brief 문서 단건 서명을 위한 pdf 서명 데이터를 반환   
	@throws 					서명 실패시 오류코드 정의는 "KICASignatrue 오류코드" 참조
	@return SigningResult SigningResult  문서 서명 처리 결과를 반환
	*/
	public SigningResult doPrepareSign() throws SignException {
		// Builds the same signature entry as doSigningProcess but attaches no certificate, then
		// starts an async PKCS7 operation. The caller signs the returned Source value elsewhere
		// and passes the outcome to doFinishSign.
		TElPDFSignature 	addSign = null;
    	result = new SigningResult();
    
        // 외부 경로에 있는 pdf 파일을 로드하여 문서 객체를 생성
		try {mstream = SignUtils.getFileStream(this.signdata.getDocFilePath());} catch (SignException e) {throw e;}
		
		pdfDoc = new TElPDFDocument();
		pdfDoc.open(mstream);
		
		//문서 잠금 상태 확인
		boolean canSign = checkisSigning();
		if(!canSign) {
			SignUtils.throwSignException(SignUtils.ERROR_PRE_FILE_LOCKED, 2013);
		}
		
		if(isEmptyFieldSign) 	//빈서명필드 유입시
		{	
			//1. 
			// 문서에서 빈서명 필드를 찾는다.
			if(findEmptyField(this.signdata.getSignatureFieldName()) == false) 
			{
				SignUtils.throwSignException(String.format(SignUtils.ERROR_PRE_UNDEFINED_FIELD, this.signdata.getSignatureFieldName()), 2000);
			}

			//2. 
			// 빈서명 필드 정보를 이용하여 서명 필드를 생성			
			int idx = pdfDoc.addSignature(this.signatureInfo.getEmptyFieldIdx());
			this.signatureInfo.setSignEntryIdx(idx);
			
			addSign = pdfDoc.getSignatureEntry(idx);	
			setSignatureParams(addSign);
			addSign.setSignatureType((short) 1);
			
			//3. 
			// 빈서명 필드정보에서 appearance 정보 세팅
			TElPDFSignatureInfo info = pdfDoc.getEmptySignatureField(this.signatureInfo.getEmptyFieldIdx());
			this.signatureInfo.setAppearance(info);
			this.signatureInfo.setPage(info.getPage()+1);
		} 
		else	//빈서명 필드가 아닌경우
		{
			// SignatureName 중복 체크 (EmpyField, SignField)
			if(this.signdata.getSignatureFieldName() != null)
			{
				if (findEmptyField(this.signdata.getSignatureFieldName()) || findSignatureField(this.signdata.getSignatureFieldName())) 
				{
					SignUtils.throwSignException(String.format(SignUtils.ERROR_PRE_ALREADY_FIELD_NAME, this.signdata.getSignatureFieldName()), 2012);
				}
			}
			
			int 					idx = 0;
			
			idx = pdfDoc.addSignature();
			this.signatureInfo.setSignEntryIdx(idx);

			addSign = pdfDoc.getSignatureEntry(idx);
			setSignatureParams(addSign);
			addSign.setSignatureType((short) 1);

			// 서명 폭의 default 값 : 기본값으로 설정
			if(this.signdata.getWidth() != 0) {
				this.signatureInfo.setWidth(this.signdata.getWidth());
			} else {
				this.signatureInfo.setWidth(100);
			}
			// 서명 높이의 default 값 : 기본값으로 설정
			if(this.signdata.getHeight() != 0) {
				this.signatureInfo.setHeight(this.signdata.getHeight());
			} else {
				this.signatureInfo.setHeight(50);
			}
			// X축 위치의 default 값 : 페이지의 좌측 하단 위치로부터 5 point 밀린 위치로 설정
			if(this.signdata.getOffsetX() != -1) {
				this.signatureInfo.setOffsetX(this.signdata.getOffsetX());
			} else {
				this.signatureInfo.setOffsetX(5);
			}
			// Y축 위치의 default 값 : 첫 페이지 높이에서 55 point 아래 위치로 설정
			if(this.signdata.getOffsetY() != -1) {
				this.signatureInfo.setOffsetY(this.signdata.getOffsetY());
			} else {
				this.signatureInfo.setOffsetY(pdfDoc.getPageInfo(0).getHeight() - 55);
			}
			// page의 default 값 : 0번째 페이지
			if(this.signdata.getPage() > 0) {
				if(this.signdata.getPage() > pdfDoc.getPageInfoCount()) {
					SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, "out of range of page "), 1021);
				}else {
					addSign.setPage(this.signdata.getPage() - 1);
				}
				
			}
			else {
				addSign.setPage(0);
				this.signdata.setPage(1);
			}
			this.signatureInfo.setPage(this.signdata.getPage());
			
			if(this.signdata.getSignatureFieldName() != null) {
				addSign.setSignatureName(this.signdata.getSignatureFieldName());
			}
		}
		
		TElPDFSignatureWidgetProps 	prop = addSign.getWidgetProps();
		setWidgetParams(prop, false);
		addTrueTypeFont(prop);
		
		TElPDFAdvancedPublicKeySecurityHandler 		handler = new TElPDFAdvancedPublicKeySecurityHandler();
			

		
		handler.setPAdESSignatureType(TSBPAdESSignatureType.pastEnhanced);
		// 해쉬 알고리즘을 SHA-256 으로 지정
		handler.setHashAlgorithm(SBConstants.SB_ALGORITHM_DGST_SHA256);
		handler.setAutoCollectRevocationInfo(true);
		// 체인 검증 오류 무시 여부 설정
        handler.setIgnoreChainValidationErrors(!this.signdata.isChainVaild());
        //인증서 검증 이벤트 부여
        handler.setOnCertValidatorPrepared(new TSBPDFCertValidatorPreparedEvent(preparedEv));
        handler.setOnCertValidatorFinished(new TSBPDFCertValidatorFinishedEvent(finishedEv));
        
        
		handler.setCustomName("RwandanGovCA.PAdES"); 
		
		
		
		addSign.setHandler(handler);	//handler
				
		// The async state is serialized as XML. That state and the document in mstream are saved
		// to the temp path plus _xml and to the temp path itself, and doFinishSign reads both
		// back.
		TElDCAsyncState state = pdfDoc.initiateAsyncOperation(TSBDCAsyncSignMethod.asmPKCS7);
		
		//save cms hash
		TElMemoryStream stateStream = new TElMemoryStream(); 
		
		state.saveToStream(stateStream, SBDCXMLEnc.dcxmlEncoding()); 
		SaveNEnc(signdata.getTempFilePath(), mstream);
		
		SaveNEnc(signdata.getTempFilePath() + "_xml" , stateStream);
		
		// Source is the text between the first <Source> and the next </Source>; for example,
		// <Source>AB12</Source> yields AB12. If the tag is absent, reading splitXml[1] throws
		// ArrayIndexOutOfBoundsException.
		String xmlStr = new String(stateStream.toByteArray());
		String[] splitXml = xmlStr.split("<Source>");
		splitXml = splitXml[1].split("</Source>");
		
		result.setDocID(this.signdata.getDocID());
		result.setSource(splitXml[0]);
		result.setPage(this.signatureInfo.getPage());
		result.setSignerID(this.signdata.getSignerID());
		result.setSignatureFieldName(addSign.getSignatureName());
		
		// The document is closed without saving, because the prepared bytes are already on disk.
		mstream.clear();
		stateStream.clear();

		pdfDoc.close(false); //doc 객체 닫기		
		return result;		
	}
	
	
	/**
	@fn public SigningResult doFinishSign() throws SignException
	@brief 외부에서 생성한 PKCS7 서명값으로 준비된 문서의 서명을 완료   
	@throws 					서명 실패시 오류코드 정의는 "KICASignatrue 오류코드" 참조
	@return SigningResult SigningResult  문서 서명 처리 결과를 반환
	*/
	public SigningResult doFinishSign() throws SignException {
    	// Needs the temp PDF and _xml files written by doPrepareSign, plus signdata's hex-encoded
    	// PKCS7 value and certificate. It can run on a fresh instance, because SignatureUpdate(1)
    	// finds the entry by field name.
    	result = new SigningResult();
    	
    	TElDCAsyncState state = new TElDCAsyncState();
    	ByteArrayOutputStream stream=new ByteArrayOutputStream();  

		ElDCStandardServer server = new ElDCStandardServer();
		ElDCServerRequest request = null;
		
		byte[] reqXml = SignUtils.getFileByte(signdata.getTempFilePath() + "_xml" );
		
		
		try
		{
			// A beginProcess failure becomes 2007 and an endProcess failure becomes 2008. The
			// server writes its output into stream, which is then loaded as the async state.
			request = server.beginProcess(new ByteArrayInputStream(reqXml));
		}
		catch(Exception e)
		{
			SignUtils.throwSignException(String.format(SignUtils.ERROR_PRE_BEGIN_PROCESS, e.getMessage()), 2007);
		}		
		
		ElDCPKCS7SignOperationHandler pkcs7Handler = new ElDCPKCS7SignOperationHandler();
		
		// Both values arrive base16-encoded in signdata and are decoded before the handler is
		// registered with the server.
		pkcs7Handler.setSignData(ElDCUtils.base16DecodeBytes(this.signdata.getP7Message()));
		pkcs7Handler.setCertData(ElDCUtils.base16DecodeBytes(this.signdata.getCertData()));
		
		server.addOperationHandler(pkcs7Handler);
	

		// 서명 생성하기
		try
		{
			server.endProcess(request,stream);
		}
		catch(Exception e)
		{
			SignUtils.throwSignException(String.format(SignUtils.ERROR_PRE_END_PROCESS, e.getMessage()), 2008);	
		}
		
		TElMemoryStream input = new TElMemoryStream(stream.toByteArray(), 0, stream.toByteArray().length);
		state.loadFromStream(input, SBDCXMLEnc.dcxmlEncoding());		
		
		pdfDoc = new TElPDFDocument();	
		
		// A new handler is built for completeAsyncOperation. It uses the general TSA client, not
		// the signing one.
		TElPDFAdvancedPublicKeySecurityHandler 		handler = new TElPDFAdvancedPublicKeySecurityHandler();
		
		handler.setCustomName("RwandanGovCA.PAdES");
		
		handler.setAutoCollectRevocationInfo(true);
		// 검증오류시 보정한 서명 문서로 처리
        handler.setIgnoreChainValidationErrors(!this.signdata.isChainVaild());
        
        handler.setPAdESSignatureType(TSBPAdESSignatureType.pastEnhanced);
		
		//인증서 검증 이벤트 부여
        handler.setOnCertValidatorPrepared(new TSBPDFCertValidatorPreparedEvent(preparedEv));
        handler.setOnCertValidatorFinished(new TSBPDFCertValidatorFinishedEvent(finishedEv));
        
		TElHTTPTSPClient m_TspClient = this.getTSAClientInfo();
		handler.setTSPClient(m_TspClient);
		
		// The prepared document is read back from the temp path. completeAsyncOperation runs over
		// mstream; a NullPointerException maps to 2014 and any other failure to 4005.
		byte[] docBin = SignUtils.getFileByte(this.signdata.getTempFilePath());
        mstream = new TElMemoryStream(docBin,0,docBin.length);
        
        try
		{
        	pdfDoc.completeAsyncOperation(mstream, state, handler);
		}
        catch(NullPointerException e ) {
        	SignUtils.throwSignException(SignUtils.ERROR_PDF_DOC_NULL, 2014);
        } 
		catch(Exception e)
		{ e.printStackTrace();
			SignUtils.throwSignException(SignUtils.ERROR_END_BAD_ASYNC, 4005);
		}
		// The stream is rewound so that SignatureUpdate opens it from the start.
		mstream.setPosition(0);
		SignatureUpdate(1);
		return result;
	}
	
	
	
	/**
	@fn public void SignatureUpdate(int signType) throws SignException 
	@brief 서명 정보를 검증 후 업데이트시킨다.   
	@param signType 1이면 서명 필드 존재 여부를 먼저 확인
	@throws 					서명 실패시 오류코드 정의는 "KICASignatrue 오류코드" 참조
	*/
	
	public void SignatureUpdate(int signType) throws SignException {

		// Requires mstream to hold the signed document. The method reopens it, validates the
		// signature at signEntryIdx, calls update, fills result from the signer certificate and
		// saves to the temp path.
		if(mstream == null) {
			throw new SignException(SignUtils.ERROR_PRE_FILE_STREAM, 2009);
		}		
		
		pdfDoc = new TElPDFDocument();	
		pdfDoc.open(mstream);
		
		// With signType 1 the entry is looked up by field name, which overwrites signEntryIdx. A
		// name that is not found raises 2000.
		if(signType == 1 && !findSignatureField(this.signdata.getSignatureFieldName())) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_PRE_UNDEFINED_FIELD, this.signdata.getSignatureFieldName()), 2000);
		}
		
		TElPDFSignature sig = pdfDoc.getSignatureEntry(this.signatureInfo.getSignEntryIdx());
		// Every path that reaches this method attaches a TElPDFAdvancedPublicKeySecurityHandler to
		// the entry, and this cast relies on that.
		TElPDFAdvancedPublicKeySecurityHandler handler = (TElPDFAdvancedPublicKeySecurityHandler) sig.getHandler();
		
		handler.setAutoCollectRevocationInfo(true);
        handler.setIgnoreChainValidationErrors(!this.signdata.isChainVaild());
        //인증서 검증 이벤트 부여
        handler.setOnCertValidatorPrepared(new TSBPDFCertValidatorPreparedEvent(preparedEv));
        handler.setOnCertValidatorFinished(new TSBPDFCertValidatorFinishedEvent(finishedEv));
		
		// 서명 검증
		boolean isValidate = sig.validate();
		// A failed validation raises 2004 with the handler's validation details, before anything
		// is written.
		if (!isValidate) {
			throw new SignException(String.format(SignUtils.ERROR_PRE_SIGNATURE_INVALID, handler.getValidationDetails()), 2004);
		}
		
		
		

		//변경된 문서 객체 저장(update)
		try {
			// Error mapping is the same as in doSigningProcess: 721417 becomes 4002, and anything
			// else becomes 9999.
			sig.update();
		} catch (EElPDFAdvancedPublicKeySecurityHandlerError e) {
			if(e.getErrorCode() == 721417) {
				SignUtils.throwSignException(String.format(SignUtils.ERROR_END_CERT_INVALID, e.getMessage()), 4002);
			}else {
				SignUtils.throwSignException(e.getMessage(), 9999);
			}
		}

		this.result.setDocID(this.signdata.getDocID());
		this.result.setPage(sig.getPage() + 1);
		// The reported level is a fixed string and is not read from the signature.
		this.result.setPadesLvl("B-LT");
		// The parsed values are used in order as subject DN, subject alternative name, start date
		// and end date. A null result leaves those four result fields unset.
		String[] certinfo = SignUtils.parseCertificate(handler.getSignerCertificate().getCertificateBinary());	//인증서 정보파싱		
		if(certinfo != null) {
			this.result.setUserDN(certinfo[0]);
			this.result.setSubjectAltName(certinfo[1]);
			this.result.setStartDate(certinfo[2]);
			this.result.setEndDate(certinfo[3]);
		}
		this.result.setSignerID(this.signdata.getSignerID());
		this.result.setSignatureFieldName(sig.getSignatureName());
		this.result.setSigningTime(sig.getSigningTime());	
		
		//2. 
		// mstream에서 doc 객체의 내용을 File로 저장
		SaveNClose(this.signdata.getTempFilePath(), mstream);
		

	}
	
	
	/**
	@fn 			public SigningResult doTimeStampSign()
	@brief 			문서에 타임스탬프를 처리함
	@param isLock	잠금처리 여부
	@return SigningResult SigningResult  문서 서명 처리 결과를 반환
	@throws 		타임스탬프 서명 처리시 예외 발생
	*/
	public SigningResult doTimeStampSign(boolean isLock) throws SignException {
		
		// Adds a document timestamp rather than a signer signature. It needs no certificate and
		// saves straight to the temp path without running SignatureUpdate.
		long start = System.currentTimeMillis();
    	result = new SigningResult();
	
		// 외부 경로에 있는 pdf 파일을 로드하여 문서 객체를 생성
		try {mstream = SignUtils.getFileStream(this.signdata.getDocFilePath());} catch (SignException e) {throw e;}
		
		pdfDoc = new TElPDFDocument();	
		pdfDoc.open(mstream);
		
		TElPDFSignature addSign = pdfDoc.getSignatureEntry(pdfDoc.addSignature());

		setSignatureParams(addSign);
		
		// LockAction 1 is the value that checkisSigning treats as locking for type-1 entries.
		if(isLock) {
			addSign.setLockAction((short) 1); //모두 잠금
			addSign.setLockAllowedChanges((short) 0);	//변경 허용 안함
		}
		
		// 타임스탬프 필드생성
		if (findSignatureField("KICA-TSA")) {
			// When a field with the fixed timestamp name already exists, the current signature
			// count is appended after an underscore to keep the name distinct.
			addSign.setSignatureName("KICA-TSA" + "_" + pdfDoc.getSignatureCount());
		} else {
			addSign.setSignatureName("KICA-TSA");
		}
				
		// An invisible timestamp gets no geometry, page, image or font.
		if(signdata.getSignatureVisible()) { //보이는 서명인경우만 포지션과 텍스트 셋팅
			
			//2. 서명모듈쪽에서 서명 포지션 설정할 경우 사용
			if(this.signdata.getWidth() != 0) {
				this.signatureInfo.setWidth(this.signdata.getWidth());
			} else {
				this.signatureInfo.setWidth(100);
			}

			if(this.signdata.getHeight() != 0) {
				this.signatureInfo.setHeight(this.signdata.getHeight());
			} else {
				this.signatureInfo.setHeight(50);
			}

			if(this.signdata.getOffsetX() != -1) {
				this.signatureInfo.setOffsetX(this.signdata.getOffsetX());
			} else {
				this.signatureInfo.setOffsetX(5);
			}

			if(this.signdata.getOffsetY() != -1) {
				this.signatureInfo.setOffsetY(this.signdata.getOffsetY());
			} else {
				this.signatureInfo.setOffsetY(pdfDoc.getPageInfo(0).getHeight() - 55);
			}

			int page = this.signdata.getPage();
			
			// Only 0 selects the first page here. -9999 leaves the page unset and turns on
			// ShowOnAllPages below. Other negative values also leave the page unset, and that
			// value is copied into signatureInfo.
			if(page > 0) {				
				if(this.signdata.getPage() > pdfDoc.getPageInfoCount()) {
					SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, "out of range of page "), 1021);
				}else {
					addSign.setPage(this.signdata.getPage() - 1);	
				}				
			}
			else if(page == 0) {
				addSign.setPage(0);
				this.signdata.setPage(1);
			}
			this.signatureInfo.setPage(this.signdata.getPage());
			
			TElPDFSignatureWidgetProps 	pro = addSign.getWidgetProps();		

			setWidgetParams(pro,true);
			addTrueTypeFont(pro);
			// This is set after setWidgetParams has already applied signdata's all-page flag, so
			// -9999 forces the flag on.
			if(page == -9999) {
				pro.setShowOnAllPages(true);
			}
		}
				
		TElPDFAdvancedPublicKeySecurityHandler 		handler = new TElPDFAdvancedPublicKeySecurityHandler();
		
				
		handler.setPAdESSignatureType(TSBPAdESSignatureType.pastDocumentTimestamp);	
		// 해쉬 알고리즘을 SHA-256 으로 지정
		handler.setHashAlgorithm(SBConstants.SB_ALGORITHM_DGST_SHA256);
		// TsaMethod 2 selects the SIGNING_ TSA settings; any other value uses the general ones.
		if(2 == signdata.getTsaMethod()) {
			handler.setTSPClient(getSignTSAClientInfo());
		}else {
			handler.setTSPClient(getTSAClientInfo());
		}
		
		handler.setCustomName("RwandanGovCA.PAdES");
		addSign.setHandler(handler);
		
        result.setDocID(this.signdata.getDocID());
		result.setSignerID(this.signdata.getSignerID());
		result.setPage(addSign.getPage() + 1);
		result.setPadesLvl("TIMESTAMP SIGNATURE");
		result.setSignatureFieldName(addSign.getSignatureName());
		// Result fields are filled before SaveNClose, which closes the document with save and so
		// applies the timestamp.
		SaveNClose(this.signdata.getTempFilePath(), mstream);

		System.out.println("doTimeStampSign 처리 시간 : " + (System.currentTimeMillis()-start));
		
		return this.result;
	}
	
	
	/**
	 * Adds an unsigned signature field whose geometry comes from signdata as is. Unlike the
	 * signing paths, no defaults are applied, so -1 offsets and 0 sizes go straight to the widget.
	 */
	public SigningResult makeEmptyField() throws SignException  {
		TElPDFSignature 	addSign = null;
    	result = new SigningResult();        
		// 외부 경로에 있는 pdf 파일을 로드하여 문서 객체를 생성
		try {mstream = SignUtils.getFileStream(this.signdata.getDocFilePath());} catch (SignException e) {throw e;}
		
		pdfDoc = new TElPDFDocument();
		pdfDoc.open(mstream);
		
		int idx = pdfDoc.addSignature();
		this.signatureInfo.setSignEntryIdx(idx);
		addSign = pdfDoc.getSignatureEntry(idx);
		addSign.setEmptyField(true);
		// Without a requested name, the name is built from the current empty-field count plus one.
		if(signdata.getSignatureFieldName() == null) {
			addSign.setSignatureName("KICA_EDS_"+(pdfDoc.getEmptySignatureFieldCount()+1));
		}else {
			addSign.setSignatureName(signdata.getSignatureFieldName());
		}
		
		TElPDFSignatureWidgetProps wid = addSign.getWidgetProps();

		// Same one-based page rule as the signing paths: out of range raises 1021, and 0 or below
		// uses page 1. Unlike those paths, signdata's page is not written back.
		if(this.signdata.getPage() > 0) {
			if(this.signdata.getPage() > pdfDoc.getPageInfoCount()) {
				SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, "out of range of page "), 1021);
			}else {
				addSign.setPage(this.signdata.getPage() - 1);	
			}				
		}
		else {
			addSign.setPage(0);
		}
		
		
		// The widget flags below match setWidgetParams, but no image, text or font is added to the
		// empty field.
		wid.setOffsetX(this.signdata.getOffsetX());
		wid.setOffsetY(this.signdata.getOffsetY());
		wid.setWidth(this.signdata.getWidth());
		wid.setHeight(this.signdata.getHeight());
		wid.setIgnoreExistingAppearance(true);
		wid.setAutoPos(false);
		wid.setAutoSize(false);
		wid.setAutoText(false);
		wid.setHideDefaultText(true);
		result.setSignatureFieldName(addSign.getSignatureName());
		
		SaveNClose(this.signdata.getTempFilePath(), mstream);
		
		return this.result;
		
	}
	
	
	/**
	 * Closes pdfDoc with save so the document is written into filestream, then writes those bytes
	 * to filepath. In every case pdfDoc is nulled and the stream cleared, so neither can be reused
	 * afterwards. A write failure becomes 4000 and names the temp path.
	 */
	private void SaveNClose(String filepath, TElMemoryStream filestream) throws SignException {
		try {			
			if(pdfDoc != null) pdfDoc.close(true);
			
			BufferedOutputStream 	bs = null;
			FileOutputStream fs = new FileOutputStream(new File(filepath));
			bs = new BufferedOutputStream(fs);
			bs.write(filestream.toByteArray());
			bs.close();
			bs = null;	
		}catch (IOException e) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_END_PDF_WRITE, this.signdata.getTempFilePath()), 4000);
		} finally {
			pdfDoc = null;
			filestream.clear();
		}    
	}
	
	/**
	 * Writes filestream as is, without closing pdfDoc or clearing the stream. This lets
	 * doPrepareSign save two streams and still build its result afterwards.
	 */
	private void SaveNEnc(String filepath, TElMemoryStream filestream) throws SignException {
		try {
			
			BufferedOutputStream 	bs = null;
			FileOutputStream fs = new FileOutputStream(new File(filepath));
			bs = new BufferedOutputStream(fs);
			bs.write(filestream.toByteArray());
			bs.close();
			bs = null;	

		}catch (IOException e) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_END_PDF_WRITE, this.signdata.getTempFilePath()), 4000);
		}		
	}
  
	/**
	 * Prints the CRL location, asks the retriever whether it supports two location kinds and
	 * ignores the answers, then returns the same retriever.
	 */
	TSBBeforeCRLRetrieverUseEvent.Callback OnBeforeCRLRetrieverUse = new TSBBeforeCRLRetrieverUseEvent.Callback() { 
		@Override
		public TElCustomCRLRetriever tsbBeforeCRLRetrieverUseEventCallback(TObject Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBGeneralName NameType, String Location, TElCustomCRLRetriever Retriever) { 
			System.out.println("\n@ OnBeforeCRLRetrieverUse Start \n");
			
			System.out.println("CRL Location: "+Location);
			Retriever.supports(TSBGeneralName.gnUniformResourceIdentifier, "authorityRevocationList");
			Retriever.supports(TSBGeneralName.gnUnknown, "binary");		
			
			System.out.println("\n@ OnBeforeCRLRetrieverUse End \n");
			
			return Retriever; } 
	};
	
	/**
	 * Saves each retrieved CRL under a fixed directory, named from the last path segment of its
	 * location with any query removed, plus .crl.
	 */
	TSBCRLRetrievedEvent.Callback OnCRLRetrieved = new TSBCRLRetrievedEvent.Callback() { 
		@Override
		public void tsbcrlRetrievedEventCallback(TObject Sender, TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBGeneralName NameType, String Location, TElAbstractCRL CRL) {
		
		System.out.println("\n@ OnCRLRetrieved Start \n");
		
		System.out.println("CRL Location: "+Location);
		
		System.out.println("CRL Validate Date: "+CRL.getNextUpdate());

		String[] Locations = Location.split("/");

		byte[] crl = CRL.getCRLBinary();
		
		// Example: a location ending in /list?id=3 is saved as list.crl. Write errors are only
		// printed.
		File lOutFile = new File("S:/eds/crl/"+Locations[Locations.length-1].split("\\?")[0]+".crl");
		FileOutputStream lFileOutputStream;
		try {
			lFileOutputStream = new FileOutputStream(lOutFile);
			lFileOutputStream.write(crl);
			lFileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		System.out.println("\n @ OnCRLRetrieved End \n");
		
		} };
		
	/**
	 * Runs before each certificate validation. It adds trustedCert when set, makes CRL checking
	 * mandatory, turns OCSP off and leaves the system stores unused.
	 */
	TSBPDFCertValidatorPreparedEvent.Callback preparedEv = new TSBPDFCertValidatorPreparedEvent.Callback() {

		
		@Override
		public TElX509CertificateValidator tsbpdfCertValidatorPreparedEventCallback(TObject sender,
				TElX509CertificateValidator certValidator, TElX509Certificate cert) {
            	
            try {
            	
            	if(trustedCert != null) {
            		System.out.println("Certificate Subject Name: "+cert.getSubjectName().CommonName);
                    System.out.println("add trusted certificate");
            	
            		certValidator.addTrustedCertificates(trustedCert);
            	}
            	
            	certValidator.setMandatoryCRLCheck(true);
                certValidator.setCheckCRL(true);
                certValidator.setMandatoryOCSPCheck(false);
                certValidator.setCheckOCSP(false);
                certValidator.setValidateInvalidCertificates(true);
                
                certValidator.setUseSystemStorages(false);
        		certValidator.setIgnoreSystemTrust(false);
        		// Chain validation continues through trusted certificates instead of stopping at
        		// the first trusted one.
        		certValidator.setForceCompleteChainValidationForTrusted(true);
            } catch (Exception ex) {
                // If the helper raises a SignException, the callback returns null instead of the
                // validator.
                try {
					SignUtils.throwSignException(ex.getMessage());
				} catch (SignException e) {
					return null;
				}
            }
			return certValidator;
		}
	};
	
	/**
	 * Turns a single-bit reason code into a message. A zero or combined reason matches no branch,
	 * so the formatted message shows null.
	 */
	TSBPDFCertValidatorFinishedEvent.Callback finishedEv = new TSBPDFCertValidatorFinishedEvent.Callback() {
		@Override
		public void tsbpdfCertValidatorFinishedEventCallback(TObject sender,
				TElX509CertificateValidator certValidator, TElX509Certificate cert, TSBCertificateValidity validity,
				int reason) {
			
			String reasonStr = null;
			
			// 검증 실패 사유 코드를 메시지로 변환
			if(reason == 1) reasonStr = SignUtils.VALID_FAILED_BAD_DATA;
			else if(reason == 2) reasonStr = SignUtils.VALID_FAILED_REVOKED; 
			else if(reason == 4) reasonStr = SignUtils.VALID_FAILED_NOT_YET_VALID; 
			else if(reason == 8) reasonStr = SignUtils.VALID_FAILED_EXPIRED; 
			else if(reason == 16) 	reasonStr = SignUtils.VALID_FAILED_INVALID_SIGNATURE; 
			else if(reason == 32) reasonStr = SignUtils.VALID_FAILED_UNKNOWN_CA;
			else if(reason == 64)	reasonStr = SignUtils.VALID_FAILED_CA_UNAUTHORIZED; 
			else if(reason == 128) 	reasonStr = SignUtils.VALID_FAILED_CRL_NOT_VERIFIED; 	
			else if(reason == 256)	reasonStr = SignUtils.VALID_FAILED_OCSP_NOT_VERIFIED;	
			else if(reason == 512) reasonStr = SignUtils.VALID_FAILED_IDENTITY_MISMATCH; 
			else if(reason == 1024) reasonStr = SignUtils.VALID_FAILED_NO_KEY_USAGE; 
			else if(reason == 2048) reasonStr = SignUtils.VALID_FAILED_BLOCKED; 
			else if(reason == 4096) reasonStr = SignUtils.VALID_FAILED_FAILURE; 
			else if(reason == 8192) reasonStr = SignUtils.VALID_FAILED_CHAIN_LOOP; 
			else if(reason == 16384) reasonStr = SignUtils.VALID_FAILED_WEAK_ALGORITHM;
			
			// The exception for invalid, storage-error or unvalidated-chain results is caught at
			// once, so only its message is printed and the callback returns normally.
			try {
				if(validity.equals(TSBCertificateValidity.cvInvalid)) {
					throw new SignException(String.format(SignUtils.ERROR_END_CERT_INVALID, reasonStr), 4004, "tsbpdfCertValidatorFinishedEventCallback");
				}else if(validity.equals(TSBCertificateValidity.cvStorageError)) {
					throw new SignException(String.format(SignUtils.ERROR_END_STORAGE_ERROR, reasonStr), 4003, "tsbpdfCertValidatorFinishedEventCallback");
				}else if(validity.equals(TSBCertificateValidity.cvChainUnvalidated)) {
					throw new SignException(String.format(SignUtils.ERROR_END_CHAIN_UNVALIDATED, reasonStr), 4002, "tsbpdfCertValidatorFinishedEventCallback");	
				}
			} catch (SignException e) {
				System.out.println(e.getMessage());
			}
		}
	};
    
    /** 문서에서 빈서명 필드를 찾는다. */
    private boolean findEmptyField(String fieldName){
    	
		// 문서의 빈서명필드 정보를 찾음
		for (int i = 0, emptyCount = pdfDoc.getEmptySignatureFieldCount(); i < emptyCount; i++) {
			// Linear scan by exact name. The first match's index is stored in signatureInfo for
			// addSignature and getEmptySignatureField; no match leaves the stored index unchanged.
			if (pdfDoc.getEmptySignatureField(i).getFieldName().equals(fieldName)) {
				this.signatureInfo.setEmptyFieldIdx(i);
				return true;
			}
		}
		return false;
	}
	
	/** 서명 필드를 찾는다. */
	private boolean findSignatureField(String fieldName){
    	// Scans existing signature entries by exact name and stores the first match as
    	// signEntryIdx, which SignatureUpdate then reads. No match leaves signEntryIdx unchanged.
    	TElPDFSignature 	signFieldInfo;
    	
		int signCount = pdfDoc.getSignatureCount();
		
		for (int i = 0; i < signCount; i++) {
			signFieldInfo = pdfDoc.getSignatureEntry(i);
			
			if (signFieldInfo.getSignatureName().equals(fieldName)) {
				this.signatureInfo.setSignEntryIdx(i);
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Returns false at the first entry that locks the document: a type-2 entry whose allowed
	 * changes lack bit 1, or a type-1 entry with LockAction 1. A document with no signatures
	 * returns true.
	 */
	private boolean checkisSigning() {
		boolean isSigning = true;	//잠긴 서명이 없으면 서명 가능
		TElPDFSignature Sig;
		int	signCnt = pdfDoc.getSignatureCount();

		
		for (int i = 0; i < signCnt; i++) {
			Sig = pdfDoc.getSignatureEntry(i);
			
			// Example: allowed changes of 2 give 1 & 2 = 0, so the document is locked; a value of
			// 3 gives 1, so signing may continue.
			if(Sig.getSignatureType() == 2){
				if((1 & Sig.getAllowedChanges()) == 0) {	
					isSigning = false;
					break;
				}
			}else if(Sig.getSignatureType() == 1){
				if(Sig.getLockAction() == 1) {
					isSigning = false;
					break;
				}
			}

		}
		
		return isSigning;
	}
	
	/**
	 * 서명정보 설정
	 * @param sig
	 */
	private void setSignatureParams(TElPDFSignature sig) {
		
		// Custom data has the form docID/signerID/contactInfo, so a null contact gives D1/U7/null.
		// It is encoded with the platform default charset.
		String cusdata = this.signdata.getDocID() + "/" + this.signdata.getSignerID()+"/"+this.signdata.getContactInfo();
		
		sig.setInvisible(!this.signdata.getSignatureVisible());
		sig.setSigningTime(SBUtils.utcNow());
		sig.setAuthorName(this.signdata.getSignerName());
		sig.setReason(this.signdata.getSignReason());
		sig.setCustomData(cusdata.getBytes());
		
		if(this.signdata.getLocationIP() != null) {
			sig.setLocation(this.signdata.getLocationIP());
		}
		
		// The signing time is copied into result, so result must exist before this call, and every
		// caller creates it first.
		this.result.setSigningTime(sig.getSigningTime());
	}
	
	/**
	 * Builds an HTTPS timestamp client that sends the TIMESTAMP_ user name and password from
	 * SignUtils to TIMESTAMP_URL and hashes with SHA-256.
	 */
	private TElHTTPTSPClient getTSAClientInfo() {
		TElHTTPSClient m_HttpClient = new TElHTTPSClient();
		TElHTTPTSPClient m_TspClient = new TElHTTPTSPClient();

		TElHTTPRequestParams tequestParams = m_HttpClient.getRequestParameters();

		tequestParams.setUsername(SignUtils.TIMESTAMP_USERNAME);
		tequestParams.setPassword(SignUtils.TIMESTAMP_PASSWORD);
		
		m_TspClient.setHTTPClient (m_HttpClient);
		m_TspClient.setURL(SignUtils.TIMESTAMP_URL); 
		
		// 해쉬 알고리즘을 SHA-256 으로 지정
		m_TspClient.setHashAlgorithm(SBConstants.SB_ALGORITHM_DGST_SHA256);
		return m_TspClient;
	}
	
	/**
	 * Identical to getTSAClientInfo, except that the URL and credentials come from the SIGNING_
	 * constants.
	 */
	private TElHTTPTSPClient getSignTSAClientInfo() {
		TElHTTPSClient m_HttpClient = new TElHTTPSClient();
		TElHTTPTSPClient m_TspClient = new TElHTTPTSPClient();

		TElHTTPRequestParams tequestParams = m_HttpClient.getRequestParameters();

		tequestParams.setUsername(SignUtils.SIGNING_TIMESTAMP_USERNAME);
		tequestParams.setPassword(SignUtils.SIGNING_TIMESTAMP_PASSWORD);
		
		m_TspClient.setHTTPClient (m_HttpClient);
		m_TspClient.setURL(SignUtils.SIGNING_TIMESTAMP_URL); 
		
		// 해쉬 알고리즘을 SHA-256 으로 지정
		m_TspClient.setHashAlgorithm(SBConstants.SB_ALGORITHM_DGST_SHA256);
		return m_TspClient;
	}
	
	
	
	/**
	 * Lays out the visible appearance: fixed placement and size from signatureInfo, one image
	 * scaled to the widget's aspect, and optional text lines. isTimeStamp only changes where the
	 * image comes from.
	 */
	private void setWidgetParams(TElPDFSignatureWidgetProps Wid, boolean isTimeStamp) throws SignException {
		TElPDFImage 		img;
		int 				width = signatureInfo.getWidth();
		int 				height = signatureInfo.getHeight();
		

		Wid.setIgnoreExistingAppearance(true);
		// 자동 포지션 사용안함
		Wid.setAutoPos(false);
		// 자동 크기 변경 사용안함
		Wid.setAutoSize(false);
		// 자동 서명자정보 출력 안함
		Wid.setAutoText(false);
		// 자동 서명자정보 or custom Text 출력 안함
		Wid.setHideDefaultText(true);
		//백그라운드 스타일 지정
		Wid.setBackgroundStyle(TSBPDFWidgetBackgroundStyle.pbsNoBackground);
		// 서명 표시 좌측 하단 위치값 설정
		Wid.setOffsetX(signatureInfo.getOffsetX());
		Wid.setOffsetY(signatureInfo.getOffsetY());
		// 서명 표시 폭,높이 설정
		Wid.setWidth(width);
		Wid.setHeight(height);
		Wid.setShowOnAllPages(signdata.isAllPageShow());
		
		ByteArrayOutputStream imgbuff = new ByteArrayOutputStream();
		InputStream imgStream;
		BufferedImage bfImg = null;

		
		try{
			// Only a timestamp with no image path uses a bundled image, chosen by SignMethod 8.
			// Every other case reads signImgPath, so a null path there fails inside the try and
			// becomes 1002.
			if(isTimeStamp && signdata.getSignImgPath() == null) {
				imgStream = null;	
				
				if(signdata.getSignMethod() == 8) {
					imgStream = SignUtils.class.getResourceAsStream("/com/ellazo/eds/resource/kica_signAuth.jpg");
				} else {
					imgStream = SignUtils.class.getResourceAsStream("/com/ellazo/eds/resource/kica_signature.jpg");
				}
				
	            bfImg = ImageIO.read(imgStream);
	            ImageIO.write(bfImg, "jpg", imgbuff);
			} else {
				//파일이면
				File certImg = new File(signdata.getSignImgPath());	
				try (FileInputStream is = new FileInputStream(certImg)) {
					bfImg = ImageIO.read(is);
				}
				// The image is re-encoded as JPEG whatever its source format, to match the pitJPEG
				// type set below.
				ImageIO.write(bfImg, "jpg", imgbuff);
			}


        } catch(Exception e) {
        	e.printStackTrace();
        	SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_SIGNIMGPATH, signdata.getSignImgPath()), 1002);
        }
		
		//SignImgPath
		img = new TElPDFImage();
		img.setData(imgbuff.toByteArray());
		
		img.setWidth(bfImg.getWidth());
		img.setHeight(bfImg.getHeight());
		img.setImageType(TSBPDFImageType.pitJPEG);
		
		img.setColorSpaceType(TSBPDFColorSpaceType.pcstRGB);
		// Color-key masking with the range 210–255 on each RGB component hides pixels that are
		// light in all three channels, so a near-white image background does not cover the page.
		img.addMaskColorComponent(210, 255);	//RED
		img.addMaskColorComponent(210, 255);	//GREEN
		img.addMaskColorComponent(210, 255);	//BLUE
		
		// One rate stays at 63 and the other is scaled by the aspect ratio, then centred within 66
		// by an offset. Example: a 100x50 widget with a 200x50 image gives ihRate 63*0.25*2 =
		// 31.5, iOffsetY (66-31.5)/2 = 17.25 and iwRate 63.
		float 		iOffsetX = 1.0f, iOffsetY=1.0f;
		float 		imgW = img.getWidth(), imgH = img.getHeight(),		//이미지의 원본 너비, 높이
	                fw = width, fh = height;	//지정한 너비, 높이
		float		iwRate, ihRate, wigAspect, imgAspect, initSize;
		
		initSize = 63;
		iwRate=initSize; ihRate=initSize;
		
		wigAspect = fh / fw;
		imgAspect = imgH / imgW;

		// Equal aspects take this branch and keep ihRate at 63 with iOffsetY 1.5. A 100x100 image
		// in a 100x50 widget takes the else branch: iwRate 31.5 and iOffsetX 17.25.
		if(imgAspect <= wigAspect) { //가로가 긴 이미지이면
			ihRate= initSize * imgH / imgW * fw / fh;
			
			if(ihRate < 66) { // 세로 이미지 여백 조정
				iOffsetY = (float) ((66.0 - ihRate) / 2.0);
			}

		}
		else { //세로가 긴 이미지이면
			iwRate =  initSize * imgW / imgH * fh / fw;
			
			if(iwRate < 66) { // 가로 이미지 여백 조정
				iOffsetX = (float) ((66.0 - iwRate) / 2.0);
			}
		}
		
		
		Wid.addImage(img, iOffsetX, iOffsetY, iwRate, ihRate);
		
		
		// 서명자 텍스트 정보
		TElPDFSignatureWidgetTextList customText = Wid.getCustomText();
		int fontsize = signdata.getFontSize();

		// SignMethod 8 draws only date, time and a fixed zone label, at fixed positions in size 6,
		// and only when result already holds both date and time. It then returns and skips the
		// signer text.
		if(signdata.getSignMethod() == 8) { //타임스탬프 승인 일때 왼쪽에 SignDate, SignTime
			if (result.getSignDate() != null && result.getSignTime() != null) {
				if (customText.add(result.getSignDate(), 17, 30, 6) == -1) {
					SignUtils.throwSignException(SignUtils.ERROR_PRE_WIDGET_TEXT + " Document ID", 2010);
				}
				if (customText.add(result.getSignTime(), 21, 24, 6) == -1) {
					SignUtils.throwSignException(SignUtils.ERROR_PRE_WIDGET_TEXT + " Document ID", 2010);
				}

				if (customText.add("KST", 26, 18, 6) == -1) {
					SignUtils.throwSignException(SignUtils.ERROR_PRE_WIDGET_TEXT + " Document ID", 2010);
				}
			}
			return;
		} else { //문서 서명시
			if (signdata.getDocID() != null && signdata.isDocIDVisible()) {
				String strTxt = "DOC ID: " + signdata.getDocID();

				// customText.add returns -1 on failure, which is reported as 2010. Each line's
				// position comes from signdata, and all lines share signdata's font size.
				if (customText.add(strTxt, signdata.getDocIDX(), signdata.getDocIDY(), fontsize) == -1) {
					SignUtils.throwSignException(SignUtils.ERROR_PRE_WIDGET_TEXT + "DocumentID or SigningTime", 2010);
				}
			}

			// Signing Date 가 Visble을 체크한다	
			if (signdata.isSignDateVisible() && result.getSignDate() != null) {
				String strTxt = result.getSignDate();
				if (customText.add(strTxt, signdata.getSignDateX(), signdata.getSignDateY(), fontsize) == -1) {
					SignUtils.throwSignException(SignUtils.ERROR_PRE_WIDGET_TEXT + " Document ID", 2010);
				}
			}

			if (signdata.isSignTimeVisible() && result.getSignTime() != null) {
				String strTxt = result.getSignTime();
				if (customText.add(strTxt, signdata.getSignTimeX(), signdata.getSignTimeY(), fontsize) == -1) {
					SignUtils.throwSignException(SignUtils.ERROR_PRE_WIDGET_TEXT + " Document ID", 2010);
				}
			}

			// Signing Reason
			if (signdata.isReasnVisible() && signdata.getSignReason() != null) {
				String strTxt = "Signing Reason:" + signdata.getSignReason();
				if (customText.add(strTxt, signdata.getReasonX(), signdata.getReasonY(), fontsize) == -1) {
					SignUtils.throwSignException(SignUtils.ERROR_PRE_WIDGET_TEXT + " Signing Reason", 2010);
				}
			}

			if (signdata.isSignerVisible() && signdata.getSignerName() != null) {
				String strTxt = "Signer Name:" + signdata.getSignerName();
				if (customText.add(strTxt, signdata.getSignerX(), signdata.getSignerY(), fontsize) == -1) {
					SignUtils.throwSignException(SignUtils.ERROR_PRE_WIDGET_TEXT + " Signer", 2010);
				}
			}
		}
		
	}
	
	
	/**
	 * Embeds the TrueType file as a CIDFontType2 descendant of a composite font with Identity-H
	 * encoding. The metrics file fills the descriptor and the CID-to-glyph map, and both resources
	 * are loaded through the class loader from font_file.
	 */
	private void addTrueTypeFont(TElPDFSignatureWidgetProps Wid) throws SignException {
		
		TElPDFCompositeFont 		Font0;
		TElPDFCIDFont 				CIDFont;
		TElPDFCIDSystemInfo 		SystemInfo;
		TElPDFCIDFontDescriptor 	FontDescriptor;
		byte [] 					Buf = null;
		InputStream 				is;
			
		Font0 = new TElPDFCompositeFont();
		CIDFont = new TElPDFCIDFont();
		SystemInfo = new TElPDFCIDSystemInfo();
		FontDescriptor = new TElPDFCIDFontDescriptor();
		
		//폰트파일을 로드한다.
		is = SignUtils.class.getResourceAsStream(font_file+".ttf");		
		Buf = SBUtils.streamToBuffer(is,0);
		
		// A failure to close the font stream is reported as 1019.
		try {is.close();	} catch (IOException e) {SignUtils.throwSignException(SignUtils.ERROR_VALID_FONT_PATH, 1019);	}
		
		FontDescriptor.setFontFile2(Buf);
		
		// Two bytes for every possible 16-bit CID, 131072 bytes in all, each entry holding the
		// glyph ID high byte first. Example: CID 0x41 with GID 300 stores 0x01 at byte 130 and
		// 0x2C at byte 131.
		byte [] CIDToGIDMap = new byte[256*256*2];
		int Width;
			
		// Flag 32 in a PDF font descriptor marks the font nonsymbolic. Italic adds 64 and fixed
		// pitch adds 1 below.
		FontDescriptor.setFlags(32);
	         
		// 폰트 메트릭(.ufm) 파일을 읽어 CID/GID 매핑과 폰트 정보를 설정
		try {
			
			String s;
			String[] t;
			InputStream fstream = SignUtils.class.getResourceAsStream(font_file+".ufm");
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader sr = new BufferedReader(new InputStreamReader(in));	
							
			while( ( s = sr.readLine() ) != null ) {					
				s = s.trim();
				if(s.isEmpty()) continue;
				
				t = s.split(" ");
				if(t.length < 2) continue;
				
				if (t[0].equals("U")) {

					// A U line needs at least 11 fields: 1 is the CID, 4 the width, 7 the glyph
					// name and 10 the GID. Shorter lines are skipped.
					if (t.length < 11) continue;
					
					int CID = Integer.parseInt(t[1]);
					Width = Integer.parseInt(t[4]);
					// Negative CIDs skip the map but still reach the .notdef check. CIDs of 0xFFFF
					// or more, or GID 0, are left out of both the map and the width table.
					if(CID >= 0) {
						int GID = Integer.parseInt(t[10]);
						if (CID >= 0 && CID < 0xFFFF && GID > 0) {
						    CIDToGIDMap[CID * 2] = (byte)(GID >> 8);
						    CIDToGIDMap[CID * 2+1] = (byte)(GID & 0xFF);
						    CIDFont.getW().add(CID, Width);
						}
						
						// Field 13 of the line for CID 0x58 supplies the x-height.
						if(t.length > 13 && CID == 0x58) FontDescriptor.setXHeight(Integer.parseInt(t[13]));
					}
					// The first .notdef width found becomes MissingWidth, as long as it is
					// non-zero.
					if(t[7].equals(".notdef") && FontDescriptor.getMissingWidth() == 0) FontDescriptor.setMissingWidth(Width);
				}
				else if (t[0].equals("FontName")) {
					FontDescriptor.setFontName(t[1]);
				} 
				else if(t[0].equals("Weight")) {
					// Weight only sets a guess while StemV is unset: 120 for bold or black, 70
					// otherwise. A later StdVW line replaces it.
					if(FontDescriptor.getStemV() == 0){
						s = t[1].toLowerCase();
						if(s.equals("bold") || s.equals("black")) {
							FontDescriptor.setStemV(120);
						}
						else { 
							FontDescriptor.setStemV(70);
						}
					}
				}
				else if(t[0].equals("ItalicAngle")) {
					// The angle is truncated to an int, so -0.5 becomes 0 and sets no italic flag.
					FontDescriptor.setItalicAngle((int)(Double.parseDouble(t[1])));
					if(FontDescriptor.getItalicAngle() != 0) FontDescriptor.setFlags(FontDescriptor.getFlags() | 64);
				}
				else if(t[0].equals("Ascender")) {
					FontDescriptor.setAscent(Integer.parseInt(t[1]));
				}
				else if(t[0].equals("Descender")) {
					FontDescriptor.setDescent(Integer.parseInt(t[1]));
				}
				else if(t[0].equals("IsFixedPitch")) {
					if(t[1].equals("true")) FontDescriptor.setFlags(FontDescriptor.getFlags() | 1);
				}
				else if(t[0].equals("FontBBox")) {
					if(t.length < 5) continue;
					
					FontDescriptor.setFontBBoxX1(Integer.parseInt(t[1]));
					FontDescriptor.setFontBBoxY1(Integer.parseInt(t[2]));
					FontDescriptor.setFontBBoxX2(Integer.parseInt(t[3]));
					FontDescriptor.setFontBBoxY2(Integer.parseInt(t[4]));
					
				}
				else if(t[0].equals("CapHeight")) {
					FontDescriptor.setCapHeight(Integer.parseInt(t[1]));
				}
				else if(t[0].equals("StdVW")) {
					FontDescriptor.setStemV(Integer.parseInt(t[1]));
				}
			}
			
			sr.close();
			in.close();
			fstream.close();
			
		} catch (Exception ex) {			
			ex.printStackTrace();
			SignUtils.throwSignException(SignUtils.ERROR_VALID_FONT_PATH, 1019);	
		}	
				
		// 600 is used when no .notdef width was found or the width found was 0.
		if(FontDescriptor.getMissingWidth() == 0) FontDescriptor.setMissingWidth(600);

		CIDFont.setCIDToGIDMapData(CIDToGIDMap);
				
		Font0.setBaseFont(FontDescriptor.getFontName());
		// Identity-H maps two-byte codes straight to CIDs, which the CID-to-glyph map then turns
		// into glyph IDs.
		Font0.setEncoding("Identity-H");
		Font0.setResourceName("T1_0");
		        
		Font0.setDescendantFonts(CIDFont);

		SystemInfo.setRegistry("Adobe");
		SystemInfo.setOrdering("UCS");
		
		CIDFont.setSubtype("CIDFontType2");
		CIDFont.setBaseFont(FontDescriptor.getFontName());
		CIDFont.setCIDSystemInfo(SystemInfo);
		CIDFont.setFontDescriptor(FontDescriptor);
		      
		// The composite font, its descendant and both supporting objects are all registered with
		// the widget.
		Wid.addFont(Font0);		
		Wid.addFont(CIDFont);
		Wid.addFontObject(SystemInfo);
		Wid.addFontObject(FontDescriptor);
	}

	
	/**
	 * @param signatureInfo SignatureInfo
	 */
	public void setSignatureInfo(SignatureInfo signatureInfo) {
		// Replacing the object discards any indices and geometry stored by findEmptyField or the
		// signing steps.
		this.signatureInfo = signatureInfo;
	}
	
	/**
	 * 
	 * @param UnifieddocID 입력한 원본 문서 식별자
	 * @param userID 서명 예약한 사용자 ID
	 * @return 해당 문서에 현재 다른 사용자가 서명 진행중이면 true, 아니면 false
	 * @throws SignException 문서 식별자 또는 사용자 ID가 없는 경우 예외처리
	 */
	public boolean isSigningLock(String UnifieddocID, String userID) throws SignException {
		// Null arguments raise 1007 or 1003 before the work directory is read.
		if(UnifieddocID == null) {
			SignUtils.throwSignException(String.format("Unified"+SignUtils.ERROR_VALID_DOCID, UnifieddocID), 1007);
		}
		if(userID == null) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_SIGNER, userID), 1003);
		}
		
		// The document counts as locked for this user when any <UnifieddocID>_*.lock file exists
		// but <UnifieddocID>_<userID>.lock does not.
		String lockFilter = UnifieddocID+"_*.lock";
		
		File lockDir = new File(SignUtils.WORK_DOCUMENT_PATH);
		
		File chkuser = new File(SignUtils.WORK_DOCUMENT_PATH+"/" + UnifieddocID +"_"+userID+".lock");
		FileFilter lockexist = new WildcardFileFilter(lockFilter);
		File[] lockfiles = lockDir.listFiles(lockexist);
		
		// Example: with only D1_U1.lock present, U1 gets false and U2 gets true; with no lock
		// files at all, everyone gets false.
		if(lockfiles.length > 0) {
			if(chkuser.exists()) {
				return false;	//락설정한 유저가 본인임
			}else {
				return true;
			}
		} else {
			return false;
		}
	}

	public boolean isEmptyFieldSign() {
		return isEmptyFieldSign;
	}

	public void setEmptyFieldSign(boolean isEmptyFieldSign) {
		this.isEmptyFieldSign = isEmptyFieldSign;
	}

	public TElCustomCertStorage getTrustedCert() {
		return trustedCert;
	}

	/**
	 * The storage is read by preparedEv at each later validation on this instance.
	 */
	public void setTrustedCert(TElCustomCertStorage trustedCert) {
		System.out.println("Set tresutedcertificate.pem: "+trustedCert.getCount());
		this.trustedCert = trustedCert;
	}
	
	/**
	 * Debug helper: opens filePath and prints the offsets and size of the first empty field with
	 * the given name. A load failure is printed and ends the call.
	 */
	public void printEmptyFieldInfo(String filePath, String fieldName) {
    	TElPDFSignatureInfo 	signFieldInfo;
    	
        // 외부 경로에 있는 pdf 파일을 로드하여 문서 객체를 생성
		try {mstream = SignUtils.getFileStream(filePath);} catch (SignException e) {e.printStackTrace(); return;}
		
		pdfDoc = new TElPDFDocument();
		pdfDoc.open(mstream);
		
		int emptyCount = pdfDoc.getEmptySignatureFieldCount();
		
		for (int i = 0; i < emptyCount; i++) {
			signFieldInfo = pdfDoc.getEmptySignatureField(i);
			
			if (signFieldInfo.getFieldName().equals(fieldName)) {
				System.out.println("signFieldInfo.getOffsetX()="+signFieldInfo.getOffsetX());
				System.out.println("signFieldInfo.getOffsetY()="+signFieldInfo.getOffsetY());
				System.out.println("signFieldInfo.getWidth()="+signFieldInfo.getWidth());
				System.out.println("signFieldInfo.getHeight()="+signFieldInfo.getHeight());
				pdfDoc.close(false); //doc 객체 닫기
				mstream.clear();
				return;
			}
		}
		pdfDoc.close(false);
		mstream.clear();
	}
	
	
	/**
	 * Locks every unlocked annotation except the first widget of each non-read-only signature
	 * field. If anything changed, the result is saved to the temp path, not back to the source
	 * file.
	 */
	public boolean setAnnotationLock() throws SignException {
	
		boolean isChange = false;
		File file = new File(this.signdata.getDocFilePath());
		PDDocument document = null;

		try {
			document = PDDocument.load(file);
		}catch( IOException e){
			return isChange;
		}
		
		List<PDAnnotationWidget> widgets = null;
		List<PDField> allFields = null;
		try {
			PDDocumentCatalog docCatalog = document.getDocumentCatalog();
	        PDAcroForm acroForm = docCatalog.getAcroForm();
	        widgets = new ArrayList<PDAnnotationWidget>();
	        // With no AcroForm, getFields throws here, so allFields stays null and no widget is
	        // spared.
	        allFields = acroForm.getFields();
		}catch(NullPointerException e) {
			isChange = false;
		}
        
        if(allFields != null) {
	        for (PDField field : allFields) {
	        	// Read-only signature fields are not collected, so their widgets get locked like
	        	// other annotations.
	        	if(field.isReadOnly()) continue;
	            if(field instanceof PDSignatureField) 		//is empty field 
	            {
	                 PDSignatureField pdSignature = (PDSignatureField)field;
	                 widgets.add(pdSignature.getWidgets().get(0));
	            }
	        }
        }
		
		
		List<PDAnnotation> annotations;
		
		boolean isSignatureField = false;
		
		int cnt = document.getNumberOfPages();
		
		for(int i=0;i < cnt; i++) {
			
			annotations = null;
			
			try {
				annotations = document.getPage(i).getAnnotations();
			} catch (IOException e) {
				System.out.println(this.signdata.getDocFilePath()+" Page "+(i+1)+" Get Annotation Error");
				continue;
			}
			
			if(annotations != null) {
				for (PDAnnotation annot : annotations) {		
					if(annot.isLocked()) 
						continue;
					
					isSignatureField = false;
					
					if(widgets != null) {	
						for(PDAnnotationWidget widget : widgets) {
							// Widgets are matched by identity of the underlying COS object, not by
							// name.
							if(annot.getCOSObject().equals(widget.getCOSObject())) {
								isSignatureField = true;
								// The matched widget is removed so it is spared only once, and the
								// loop breaks right away instead of iterating over the changed
								// list.
								widgets.remove(widget);
								break;
							}	
						}
					}		   
					
					if(!isSignatureField) {
						isChange = true;
						annot.setLocked(true);	
					}
				}
			}
		}
		
		
		// Save failures are printed and reported as no change.
		if(isChange){
			try {
				document.save(this.signdata.getTempFilePath());
			} catch (IOException e) {
				System.out.println("Doucment["+this.signdata.getDocFilePath()+"] save ERROR["+e.getMessage()+"]");
				isChange = false;
			}
		}
		
		try {
			document.close();
		} catch (IOException e) {
			System.out.println("Doucment["+this.signdata.getDocFilePath()+"] close ERROR["+e.getMessage()+"]");
		}
		return isChange;
		
	}

	/**
	 * Marks each named field read-only and skips signature fields. A name with no matching field
	 * lands in the catch and is only printed. Returns true when at least one field changed and the
	 * temp file was saved.
	 */
	public boolean setAcroFormLock(List<String> acroName) throws SignException {
		boolean isChange = false;
		
		if(acroName == null) return false;
		
		File file = new File(this.signdata.getDocFilePath());
		PDDocument document = null;
		PDAcroForm acroForm = null;
		
		try {
			document = PDDocument.load(file);
		}catch( IOException e){
			return isChange;
		}
		
		
		try {
			PDDocumentCatalog docCatalog = document.getDocumentCatalog();
			acroForm = docCatalog.getAcroForm();
		}catch(NullPointerException e) {
			return false;
		}

		if (acroForm == null) {
			IOUtils.closeQuietly(document);
			return false;
		}
		
		// Each name is handled on its own, so one missing field does not stop the rest.
		for (String fieldName : acroName) {
			try {
				PDField acroField = acroForm.getField(fieldName);
				if (acroField instanceof PDSignatureField) { 
					/* skip */ continue; 
				}
				acroField.setReadOnly(true);
				isChange = true;
			}catch(Exception e) {
				System.out.println("Not found acroForm, Name["+fieldName+"]");
			}

		}
		
		if(isChange){
			try {
				document.save(this.signdata.getTempFilePath());
			} catch (IOException e) {
				System.out.println("Doucment["+this.signdata.getDocFilePath()+"] save ERROR["+e.getMessage()+"]");
				isChange = false;
			}
		}
		
		try {
			document.close();
		} catch (IOException e) {
			System.out.println("Doucment["+this.signdata.getDocFilePath()+"] close ERROR["+e.getMessage()+"]");
		}
		
		return isChange;
	}


	/**
	 * Fills text fields by substring match on the fully qualified name, so the key name fills both
	 * name and signer.name. When several keys match one field, the last in HashMap order wins, and
	 * that order is unspecified.
	 */
	public boolean setTextFieldValue(HashMap<String, String> inData) throws SignException {

		boolean isChange = false;
		File file = new File(this.signdata.getDocFilePath());
		PDDocument document = null;
		PDAcroForm acroForm = null;
		
		try {
			document = PDDocument.load(file);
		}catch( IOException e){
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, e.getMessage()), 1021);
		}
		
		
		try {
			PDDocumentCatalog docCatalog = document.getDocumentCatalog();
			acroForm = docCatalog.getAcroForm();
		}catch(NullPointerException e) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, e.getMessage()), 1021);
		}

		if (acroForm == null) {
			IOUtils.closeQuietly(document);
			return false;
		}
		
		List<PDField> allFields = acroForm.getFields();
		
		for (PDField field : allFields) {
			if ( !(field instanceof PDTextField)) continue;
			
			String TextfieldName = field.getFullyQualifiedName();
			for (Iterator<String> fieldkeys = inData.keySet().iterator(); fieldkeys.hasNext();) {
				String fieldkey 	= fieldkeys.next();
				// Every matching key is applied, so one field can be set more than once in a
				// single call.
				if (TextfieldName.contains(fieldkey)) {
					
					try {	
						((PDTextField) field).setValue(inData.get(fieldkey));
					}catch( IOException e){
						e.printStackTrace();
						IOUtils.closeQuietly(document);
						SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, e.getMessage()), 1021);
					}
					
					System.out.println("Key = " + fieldkey + ", Field Name = " + TextfieldName + ", Value = " + ((PDTextField) field).getValue() );
					isChange = true;
				}
			}
		}

		
		// Unlike the lock methods, save and close failures here raise 1021 rather than being
		// printed.
		if(isChange){
			try {
				document.save(this.signdata.getTempFilePath());
			} catch (IOException e) {
				SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, e.getMessage()), 1021);
			}
		}
		
		try {
			document.close();
		} catch (IOException e) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, e.getMessage()), 1021);
		}
		
		return isChange;
	}


	/**
	 * Page numbers are one-based and copied in the given order, repeats included. The new file
	 * goes to extractFile, not to the temp path.
	 */
	public boolean extractPages(int[] pagelist, String extractFile) throws SignException {
		if(pagelist.length < 1 || extractFile == null || extractFile.length() < 1) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, "Page number or Extract file name"), 1021);
		}
		
		File file = new File(this.signdata.getDocFilePath());
		PDDocument document = null;
		

		try {
			document = PDDocument.load(file);
			
			PDDocument extractdoc = new PDDocument();
			
			// Example: {3, 1} yields a two-page file with the source's page 3 first.
			for(int page=0; page<pagelist.length; page++) { 
				extractdoc.importPage(document.getPage(pagelist[page] - 1));
			}
			
			extractdoc.save(extractFile);
			extractdoc.close();
			document.close();
			
		}catch( IOException e){
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, e.getMessage()), 1021);
		}
		
		return true;
	}

	/**
	 * A one-page source yields that page, and a longer one yields its last two pages in order.
	 */
	public boolean extractLast2Pages(String extractFile) throws SignException {
		if(extractFile == null || extractFile.length() < 1) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, "Extract file name"), 1021);
		}
		
		File file = new File(this.signdata.getDocFilePath());
		PDDocument document = null;

		try {
			document = PDDocument.load(file);
			
			PDDocument extractdoc = new PDDocument();
			
			// An empty document raises 1021 before anything is imported.
			if(document.getNumberOfPages() == 0) SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, "Document page is less than 1"), 1021);
			
			if(document.getNumberOfPages() == 1) {
				extractdoc.importPage(document.getPage(document.getNumberOfPages() - 1));
			}
			
			if(document.getNumberOfPages() > 1) {
				extractdoc.importPage(document.getPage(document.getNumberOfPages() - 2));
				extractdoc.importPage(document.getPage(document.getNumberOfPages() - 1));
			}
			
			extractdoc.save(extractFile);
			extractdoc.close();
			document.close();
			
		}catch( IOException e){
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, e.getMessage()), 1021);
		}
		
		return true;		
	}


	/**
	 * Uses the same substring matching as setTextFieldValue but sets each matched field's
	 * quadding, which in PDF forms is 0 for left, 1 for centred and 2 for right.
	 */
	public boolean setTextFieldAlign(HashMap<String, Integer> inData) throws SignException {

		boolean isChange = false;
		File file = new File(this.signdata.getDocFilePath());
		PDDocument document = null;
		PDAcroForm acroForm = null;
		
		try {
			document = PDDocument.load(file);
		}catch( IOException e){
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, e.getMessage()), 1021);
		}
		
		
		try {
			PDDocumentCatalog docCatalog = document.getDocumentCatalog();
			acroForm = docCatalog.getAcroForm();
		}catch(NullPointerException e) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, e.getMessage()), 1021);
		}

		if (acroForm == null) {
			IOUtils.closeQuietly(document);
			return false;
		}
		
		List<PDField> allFields = acroForm.getFields();
		
		for (PDField field : allFields) {
			if ( !(field instanceof PDTextField)) continue;
			
			String TextfieldName = field.getFullyQualifiedName();
			for (Iterator<String> fieldkeys = inData.keySet().iterator(); fieldkeys.hasNext();) {
				String fieldkey 	= fieldkeys.next();
				System.out.println(TextfieldName);
				// Every text field name is printed once for each key checked, whether it matches
				// or not.
				if (TextfieldName.contains(fieldkey)) {
					((PDTextField) field).setQ(inData.get(fieldkey));			
					System.out.println("Key = " + fieldkey + ", Field Name = " + TextfieldName + ", Align = " + ((PDTextField) field).getQ());
					isChange = true;
				}
			}
		}
		
		if(isChange){
			try {
				document.save(this.signdata.getTempFilePath());
			} catch (IOException e) {
				SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, e.getMessage()), 1021);
			}
		}
		
		try {
			document.close();
		} catch (IOException e) {
			SignUtils.throwSignException(String.format(SignUtils.ERROR_VALID_INPUDATA, e.getMessage()), 1021);
		}
		
		return isChange;
	}
	

}

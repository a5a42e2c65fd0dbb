package com.ellazo.eds.dc.messages;

import com.ellazo.eds.dc.ElDCException;
import com.ellazo.eds.dc.ElDCMessageException;
import com.ellazo.eds.dc.ElDCOperation;
import com.ellazo.eds.dc.ElDCRequestedCertificatesOption;
import com.ellazo.eds.dc.ElDCUtils;
import com.ellazo.eds.dc.encodings.ElDCNode;

import java.util.ArrayList;

/**
 * OperationRequest 구조
 * <ul>
 * <li>TrID - 트랜젝션 ID</li>
 * <li>Operation - 수행할 작업</li>
 * <li>OperationID - 개별 operation의 식별자</li>
 * <li>Source - Base16 encoding 값</li>
 * <li>RequestedCerts - 요청 인증서 구분</li>
 * <li>HashAlgorithm - Base16 encoding 값</li>
 * <li>SigningCertInfo - 서명에 사용할 인증서 정보</li>
 * </ul>
 *
 */
public class ElDCOperationRequestMessage extends ElDCBaseMessage {
	/** 수행할 작업 */
	protected ElDCOperation	operation;
	/** 수행할 작업의 식별자 */
	protected String operationID;
	/** 서명/검증 대상 */
	protected byte [] source;
	/** 원문의 해시 알고리즘 */
	protected byte [] hashAlgorithm;
	/** 요청 인증서 구분 */
	protected ElDCRequestedCertificatesOption requestedCertificates;
	/** 서명에 사용할 인증서 정보 */
	protected ArrayList<ElDCMessageParameter> signingCertInfo;
	/** 트랜잭션 식별자 */
	protected String transactionID;
	
	
	/**
	 * 메시지의 기본 생성자
	 */
	public ElDCOperationRequestMessage() {
		super();
	}
	
	/**
	 * ElDCMessage로부터 서브 클래스를 생성하는 생성자
	 * @param originalMessage	생성한 서브 클래스 인스턴스에 복사할 원본 ElDCMessage 인스턴스
	 */
	public ElDCOperationRequestMessage( ElDCBaseMessage originalMessage ) {
		super(originalMessage);
	}
	
	@Override
	protected String getMessageTypeID() { return "Message.OperationRequest"; }
	
	@Override
	protected void customLoadFromNode( final ElDCNode parsedNode ) throws ElDCException {
		// Parent fields are loaded first, then this message's fields are read by name.
		super.customLoadFromNode(parsedNode);
		
		// operation을 문자열로 읽어들인 후, enum 값으로 변환한다.
		String tempStr = parsedNode.readString("Operation", "Unknown", false);
		this.operation = ElDCOperation.fromString(tempStr);
		
		this.operationID = parsedNode.readString("OperationID", "", false);
		
		// Source and HashAlgorithm are held as Base16 text in the node and decoded to bytes here.
		// A missing field is decoded from "".
		tempStr = parsedNode.readString("Source", "", false);
		this.source = ElDCUtils.base16DecodeBytes(tempStr);
		
		tempStr = parsedNode.readString("HashAlgorithm", "", false);
		this.hashAlgorithm = ElDCUtils.base16DecodeBytes(tempStr);
		
		// A missing RequestedCerts field is read as "None".
		tempStr = parsedNode.readString("RequestedCerts", "None", false);
		this.requestedCertificates = ElDCRequestedCertificatesOption.fromString(tempStr);
		
		this.transactionID = parsedNode.readString("TrID", "", false);
		
		// Fills the list created in initializeMessage, so that list must already exist.
		parsedNode.readParams("SigningCertInfo", this.signingCertInfo, false);
	}
	
	@Override
	protected void customSaveToNode( ElDCNode node ) {
		super.customSaveToNode(node);
		// operation and requestedCertificates must be non-null here, because toString is called on
		// them. Their setters store null as given.
		node.addStringNode("Operation", this.operation.toString());
		node.addStringNode("OperationID", this.operationID);
		node.addStringNode("Source", ElDCUtils.base16Encode(this.source));
		node.addStringNode("HashAlgorithm", ElDCUtils.base16Encode(this.hashAlgorithm));
		node.addStringNode("RequestedCerts", this.requestedCertificates.toString());
		node.addParamsNode("SigningCertInfo", this.signingCertInfo, "Element");
		node.addStringNode("TrID", this.transactionID);
	}
	
	@Override
	protected void initializeMessage() {
		// Parent fields are reset first. The defaults below are empty arrays and strings,
		// DC_UNKNOWN and DC_SIGNING_ONLY.
		super.initializeMessage();
		
		// 서브 클래스 멤버 변수 초기화
		this.operation             = ElDCOperation.DC_UNKNOWN;
		this.operationID           = "";
		this.source                = new byte [0];
		this.hashAlgorithm         = new byte [0];
		this.requestedCertificates = ElDCRequestedCertificatesOption.DC_SIGNING_ONLY;
		this.signingCertInfo       = new ArrayList<ElDCMessageParameter>();
		this.transactionID         = "";
		
		return;
	}
	
	/**
	 * Accepts only an ElDCOperationRequestMessage or a subclass. Any other message class throws
	 * ElDCMessageException.
	 */
	public void assign(final ElDCBaseMessage source) throws ElDCMessageException {
		if ((source instanceof ElDCOperationRequestMessage) == false)
			throw new ElDCMessageException(String.format("Cannot assign an object of class %s to an object of class %s", source.getClass().getName(), this.getClass().getName()));
		
		// 부모 클래스의 멤버 변수를 모두 복사한다.
		super.assign(source);
		
		this.operation             = ((ElDCOperationRequestMessage) source).operation;
		this.operationID           = ((ElDCOperationRequestMessage) source).operationID;
		// Byte arrays are copied. The strings and enum values are immutable, so sharing them with
		// source is enough.
		this.source                = ((ElDCOperationRequestMessage) source).source.clone();
		this.hashAlgorithm         = ((ElDCOperationRequestMessage) source).hashAlgorithm.clone();
		this.requestedCertificates = ((ElDCOperationRequestMessage) source).requestedCertificates;
		this.transactionID         = ((ElDCOperationRequestMessage) source).transactionID;
		
		// Cert info is deep-copied element by element, so neither message sees later changes to
		// the other's parameters.
		this.assignCertInfo(((ElDCOperationRequestMessage) source).signingCertInfo);
		
		return;
	}
	
	/**
	 * 다른 메시지 인스턴스로부터 서명에 이용할 인증서 정보를 복사한다.
	 * @param source		복사할 인증서 정보 목록
	 */
	protected void assignCertInfo( final ArrayList<ElDCMessageParameter> source ) {
		// The list is cleared first, so afterwards it holds exactly the source's elements in the
		// same order.
		this.signingCertInfo.clear();
		for ( ElDCMessageParameter aParam : source ) {
			this.signingCertInfo.add(aParam.clone());
		}
	}
	
	/**
	 * Resets to the same values as initializeMessage but keeps the same list instance. Lists
	 * obtained earlier from getSigningCertInfo see it emptied.
	 */
	public void clear() {
		super.clear();
		this.operation             = ElDCOperation.DC_UNKNOWN;
		this.operationID           = "";
		this.source                = new byte [0];
		this.hashAlgorithm         = new byte [0];
		this.requestedCertificates = ElDCRequestedCertificatesOption.DC_SIGNING_ONLY;
		this.transactionID         = "";
		this.signingCertInfo.clear();
	}
	
	/**
	 * The type check in assign always passes here, because this is an ElDCOperationRequestMessage.
	 * A subclass instance still yields a plain ElDCOperationRequestMessage copy.
	 */
	public ElDCBaseMessage clone() {
		ElDCBaseMessage instance = new ElDCOperationRequestMessage();
		try {
			instance.assign(this);
		} catch (ElDCMessageException e) {
		}
		return instance;
	}
	
	/**
	 * 수행할 작업을 반환한다.
	 * @return				수행할 작업
	 */
	public ElDCOperation getOperation() { return this.operation; }
	
	/**
	 * 수행할 작업의 식별자를 반환한다.
	 * @return				수행할 작업의 식별자
	 */
	public String getOperationID() { return this.operationID; }
	
	/**
	 * 입력 데이터를 반환한다.
	 * @return				입력 데이터
	 */
	public byte [] getSource() { return this.source; }
	
	/**
	 * 입력 데이터에 적용할 해시 알고리즘을 반환한다.
	 * @return				해시 알고리즘
	 */
	public byte [] getHashAlgorithm() { return this.hashAlgorithm; }

	/**
	 * 수행 결과에 포함될 인증서 형식을 반환한다.
	 * @return				인증서 형식
	 */
	public ElDCRequestedCertificatesOption getRequestedCertificates() { return this.requestedCertificates; }
	
	/**
	 * 서명을 생성할 때, 사용할 인증서 식별자를 반환한다.
	 * @return				서명을 생성할 때, 사용할 인증서 식별자
	 */
	public ArrayList<ElDCMessageParameter> getSigningCertInfo() { return this.signingCertInfo; }
	
	/**
	 * 트랜잭션 식별자를 반환한다.
	 * @return				트랜잭션 식별자
	 */
	public String getTransactionID() { return this.transactionID; }
	
	/**
	 * 수행할 작업을 설정한다.
	 * @param operation	수행할 작업
	 */
	public void setOperation( ElDCOperation operation ) { this.operation = operation; }
	
	/**
	 * 수행할 작업의 식별자를 설정한다.
	 * @param value			수행할 작업의 식별자
	 */
	public void setOperationID( String value ) { this.operationID = (value == null) ? "" : value; }
	
	/**
	 * 작업에 사용할 원문을 설정한다.
	 * @param source		작업에 사용할 원문
	 */
	public void setSource( byte [] source ) {
		// null is stored as an empty array. Other arrays are copied, not shared.
		this.source = (source == null) ? new byte [0] : source.clone();
	}

	/**
	 * <code>HashAlgorithm</code>을 설정한다.
	 * 원문에 사용할 해시 알고리즘
	 * @param hashAlgorithm	원문에 사용할 해시 알고리즘
	 */
	public void setHashAlgorithm( final byte [] hashAlgorithm ) {
		// null is stored as an empty array. Other arrays are copied, not shared.
		this.hashAlgorithm = (hashAlgorithm == null) ? new byte [0] : hashAlgorithm.clone();
	}

	/**
	 * 결과 메시지에 포함될 인증서 목록 옵션을 설정한다.
	 * @param requestedCertificates	결과 메시지에 포함될 인증서 목록 옵션
	 */
	public void setRequestedCertificates(ElDCRequestedCertificatesOption requestedCertificates) {
		// Stored as given, including null.
		this.requestedCertificates = requestedCertificates;
	}

	/**
	 * <code>TransactionID</code>를 설정한다.
	 * @param value			트랜잭션 식별자
	 */
	public void setTransactionID( String value ) { this.transactionID = (value == null) ? "" : value; }
}

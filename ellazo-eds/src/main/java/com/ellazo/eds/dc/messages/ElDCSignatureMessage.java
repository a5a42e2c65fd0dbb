package com.ellazo.eds.dc.messages;

import com.ellazo.eds.dc.ElDCException;
import com.ellazo.eds.dc.ElDCMessageException;
import com.ellazo.eds.dc.ElDCUtils;
import com.ellazo.eds.dc.encodings.ElDCNode;
import com.ellazo.eds.utils.ElNameValuePair;

import java.util.ArrayList;

/**
 * 입력 데이터에 대한 서명 값을 전송하기 위한 메시지
 * 
 */
public class ElDCSignatureMessage extends ElDCBaseMessage {
	/** 서명 값 */
	protected byte [] signature;
	/** 서명 값 생성에 이용한 파라매터 */
	protected ArrayList<ElNameValuePair> signatureParams;
	/** 서명 값의 형식  */
	protected String signatureType;
	/** 서명 대상 목록 */
	protected ArrayList<String> targets;
	
	/**
	 * 메시지의 기본 생성자
	 */
	public ElDCSignatureMessage() {
		super();
	}
	
	/**
	 * ElDCMessage로부터 서브 클래스를 생성하는 생성자
	 * @param originalMessage	생성한 서브 클래스 인스턴스에 복사할 원본 ElDCMessage 인스턴스
	 */
	public ElDCSignatureMessage( ElDCBaseMessage originalMessage ) {
		super(originalMessage);
	}
	
	@Override
	protected void customLoadFromNode( final ElDCNode parsedNode ) throws ElDCException {
		super.customLoadFromNode(parsedNode);
		
		// SigValue is Base16 text in the node. A missing field is decoded from "".
		this.signatureType = parsedNode.readString("SigType", "", false);
		this.signature = ElDCUtils.base16DecodeBytes(parsedNode.readString("SigValue", "", false));
		// SigParams and Targets fill the lists created in initializeMessage.
		parsedNode.readNameValuePairs("SigParams", this.signatureParams, false);
		parsedNode.readStrings("Targets", this.targets, false);
		
		return;
	}
	
	@Override
	protected void customSaveToNode( ElDCNode node ) {
		super.customSaveToNode(node);
		node.addStringNode("SigType", this.signatureType);
		node.addStringNode("SigValue", ElDCUtils.base16Encode(this.signature));
		node.addNameValuesNode("SigParams", this.signatureParams, "Param");
		node.addStringsNode("Targets", this.targets, "Target");
		
		return;
	}
	
	@Override
	protected String getMessageTypeID() { return "Message.Sig"; }
	
	@Override
	protected void initializeMessage() {
		super.initializeMessage();
		
		// 서브 클래스 멤버 변수 초기화
		this.signature       = new byte [0];
		this.signatureParams = new ArrayList<>();
		this.signatureType   = "";
		this.targets         = new ArrayList<>();
		
		return;
	}
	
	public void assign(final ElDCBaseMessage source) throws ElDCMessageException {
		if ((source instanceof ElDCSignatureMessage) == false)
			throw new ElDCMessageException(String.format("Cannot assign an object of class %s to an object of class %s", source.getClass().getName(), this.getClass().getName()));
		
		// 부모 클래스의 멤버 변수를 모두 복사한다.
		super.assign(source);
		
		// 목록 멤버 변수는 기존에 가진 값을 모두 삭제하고, source의 값을 복사한다.
		this.signature       = (((ElDCSignatureMessage) source).signature == null) ? new byte [0] : ((ElDCSignatureMessage) source).signature.clone();
		this.signatureType   = ((ElDCSignatureMessage) source).signatureType;
		// The lists are refilled in place, keeping the same instances. addAll copies references
		// only, so ElNameValuePair elements are shared with source.
		this.targets.clear();
		this.targets.addAll(((ElDCSignatureMessage) source).targets);
		this.signatureParams.clear();
		this.signatureParams.addAll(((ElDCSignatureMessage) source).signatureParams);
		
		return;
	}
	
	public void clear() {
		super.clear();
		
		this.signature       = new byte [0];
		this.signatureType   = "";
		// The same list instances are kept, so references from getSignatureParams and getTargets
		// see them emptied.
		this.signatureParams.clear();
		this.targets.clear();
	}
	
	/**
	 * assign cannot fail its type check here. A subclass still yields a plain
	 * ElDCSignatureMessage.
	 */
	public ElDCBaseMessage clone() {
		ElDCSignatureMessage newMessage = new ElDCSignatureMessage();
		try {
			newMessage.assign(this);
		} catch (ElDCMessageException e) {
		}
		return newMessage;
	}
	
	/**
	 * 서명 값을 반환한다.
	 * @return	서명 값
	 */
	public byte [] getSignature() { return this.signature; }
	
	/**
	 * 서명 값을 생성한 파라매터를 반환한다.
	 * @return	서명 값을 생성한 파라매터
	 */
	public ArrayList<ElNameValuePair> getSignatureParams() { return this.signatureParams; }
	
	/**
	 * 서명 값의 형식을 반환한다.
	 * @return	서명 값의 형식
	 */
	public String getSignatureType() { return this.signatureType; }
	
	/**
	 * 서명 대상을 반환한다.
	 * @return	서명 대상 목록
	 */
	public ArrayList<String> getTargets() { return this.targets; }
	
	/**
	 * 서명 값을 설정한다.
	 * @param value	서명 값으로 설정할 값
	 */
	public void setSignature( byte [] value ) {
		// Passing the array this message already holds keeps it as is, without copying it.
		if ( this.signature == value ) {
			return;
		}
		
		// null becomes an empty array. Other arrays are copied, so the caller's later changes do
		// not reach the message.
		this.signature = (value == null) ? new byte [0] : value.clone();
	}
	
	/**
	 * 서명 값의 형식을 설정한다.
	 * @param value	서명 값의 형식으로 설정할 값
	 */
	public void setSignatureType( String value ) {
		// Stored as given. null is not replaced by an empty string here.
		this.signatureType = value;
	}
}

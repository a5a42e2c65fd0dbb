package com.ellazo.eds.dc.messages;

import com.ellazo.eds.dc.ElDCException;
import com.ellazo.eds.dc.ElDCMessageException;
import com.ellazo.eds.dc.encodings.ElDCNode;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 모든 DC 메시지의 기본 클래스
 * <ul>
 * <li>Type - 메시지 형식 (getMessageTypeID)</li>
 * <li>ID - 메시지 식별자</li>
 * <li>Pars - 메시지 파라매터 (Par: 값은 Base16, oid/tag 속성)</li>
 * </ul>
 * The fields of a subclass follow, as its customSaveToNode writes them.
 */
public class ElDCBaseMessage {
	/** 메시지 식별자 */
	protected String id;
	/** 메시지 파라매터 */
	protected ArrayList<ElDCMessageParameter> parameters;

	/**
	 * 메시지의 기본 생성자: a new message gets a fresh random ID.
	 */
	public ElDCBaseMessage() {
		initializeMessage();
	}

	/**
	 * Takes the ID and the parameters of the original message; the fields of a subclass keep their
	 * initial values.
	 * @param originalMessage	ID와 파라매터를 복사할 원본 메시지
	 */
	public ElDCBaseMessage(ElDCBaseMessage originalMessage) {
		this();
		assignBase(originalMessage);
	}

	protected String getMessageTypeID() { return "Message.Base"; }

	protected void initializeMessage() {
		this.id = UUID.randomUUID().toString();
		this.parameters = new ArrayList<ElDCMessageParameter>();
	}

	private void assignBase(final ElDCBaseMessage source) {
		this.id = source.id;
		this.parameters.clear();
		for (ElDCMessageParameter aParam : source.parameters)
			this.parameters.add(aParam.clone());
	}

	/**
	 * Copies the ID and the parameters (deep copies); subclasses copy their own fields.
	 */
	public void assign(final ElDCBaseMessage source) throws ElDCMessageException {
		assignBase(source);
	}

	public void clear() {
		this.id = "";
		this.parameters.clear();
	}

	public ElDCBaseMessage clone() {
		ElDCBaseMessage instance = new ElDCBaseMessage();
		instance.assignBase(this);
		return instance;
	}

	/**
	 * Reads ID and Pars, then the subclass fields through customLoadFromNode.
	 */
	public void loadFromNode(ElDCNode node) throws ElDCException {
		this.id = node.readString("ID", "", false);
		node.readParams("Pars", this.parameters, false);
		customLoadFromNode(node);
	}

	/**
	 * Writes Type, ID and Pars, then the subclass fields through customSaveToNode. The node's name
	 * is left to the caller.
	 */
	public void saveToNode(ElDCNode node) {
		node.addStringNode("Type", getMessageTypeID());
		node.addStringNode("ID", this.id);
		node.addParamsNode("Pars", this.parameters, "Par");
		customSaveToNode(node);
	}

	/** The base message has no fields beyond ID and Pars. */
	protected void customLoadFromNode(ElDCNode node) throws ElDCException {
	}

	protected void customSaveToNode(ElDCNode node) {
	}

	public String getID() { return this.id; }

	/**
	 * Returns the live list; changes to it alter this message.
	 */
	public ArrayList<ElDCMessageParameter> getParameters() { return this.parameters; }
}

/*
 * Carries a processing error as an integer code and a text message on top of the base ID and
 * parameters. The base load and save handle Type, ID and Pars and then call the hooks here, which
 * read and write ErrorCode and ErrorMessage, with 0 and empty text passed as the defaults.
 */
package com.ellazo.eds.dc.messages;

import com.ellazo.eds.dc.ElDCException;
import com.ellazo.eds.dc.ElDCMessageException;
import com.ellazo.eds.dc.encodings.ElDCNode;

/**
 * 처리 오류를 전달하는 메시지 (ErrorCode, ErrorMessage)
 */
public class ElDCErrorMessage extends ElDCBaseMessage {
	/** 오류 코드 */
	protected int errorCode;
	/** 오류 메시지 */
	protected String errorMessage;

	public ElDCErrorMessage() {
		super();
	}

	@Override
	protected String getMessageTypeID() { return "Message.Error"; }

	@Override
	protected void initializeMessage() {
		// Runs from the base constructor through initializeMessage, so a new error message starts
		// with code 0 and empty text.
		super.initializeMessage();
		this.errorCode = 0;
		this.errorMessage = "";
	}

	public void assign(final ElDCBaseMessage source) throws ElDCMessageException {
		// The type check comes before super.assign, so an assign that throws has changed nothing
		// in this message.
		if ((source instanceof ElDCErrorMessage) == false)
			throw new ElDCMessageException(String.format("Cannot assign an object of class %s to an object of class %s", source.getClass().getName(), this.getClass().getName()));
		super.assign(source);
		this.errorCode = ((ElDCErrorMessage) source).errorCode;
		this.errorMessage = ((ElDCErrorMessage) source).errorMessage;
	}

	/**
	 * A copy of the same class, so that a cloned error message stays an error message.
	 */
	public ElDCBaseMessage clone() {
		ElDCErrorMessage newMessage = new ElDCErrorMessage();
		// The source is this error message itself, so the instanceof check in assign passes.
		try {
			newMessage.assign(this);
		} catch (ElDCMessageException e) {
		}
		return newMessage;
	}

	@Override
	protected void customLoadFromNode(ElDCNode node) throws ElDCException {
		this.errorCode = node.readInteger("ErrorCode", 0, false);
		this.errorMessage = node.readString("ErrorMessage", "", false);
	}

	@Override
	protected void customSaveToNode(ElDCNode node) {
		node.addIntegerNode("ErrorCode", this.errorCode);
		node.addStringNode("ErrorMessage", this.errorMessage);
	}

	public void setErrorCode(int value) { this.errorCode = value; }

	public void setErrorMessage(String value) { this.errorMessage = value; }
}

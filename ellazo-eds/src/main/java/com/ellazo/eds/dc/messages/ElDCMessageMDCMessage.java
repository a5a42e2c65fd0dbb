/*
 * Pairs a target identifier with an MDC byte value as a "Message.MDC" message. Each lifecycle
 * override (initialize, assign, clear, node load and save) runs the base step first and then
 * handles these two fields. Nodes store the fields under "Target" and "MDC", with the bytes
 * written as a base16 string.
 */
package com.ellazo.eds.dc.messages;

import com.ellazo.eds.dc.ElDCMessageException;
import com.ellazo.eds.dc.ElDCUtils;
import com.ellazo.eds.dc.encodings.ElDCEncodingException;
import com.ellazo.eds.dc.encodings.ElDCNode;

public class ElDCMessageMDCMessage extends ElDCBaseMessage {
	protected String targetID;
	protected byte[] mdc;

	public ElDCMessageMDCMessage() {
	}

	public ElDCMessageMDCMessage(ElDCBaseMessage originalMessage) {
		super(originalMessage);
	}

	@Override
	protected String getMessageTypeID() {
		return "Message.MDC";
	}

	@Override
	protected void initializeMessage() {
		super.initializeMessage();

		targetID = "";
		mdc = new byte[0];
	}

	public void assign(ElDCBaseMessage source) throws ElDCMessageException {
		if (!(source instanceof ElDCMessageMDCMessage)) {
			throw new ElDCMessageException(String.format("Cannot assign an object of class %s to an object of class %s",
					source.getClass().getName(), this.getClass().getName()));
		}

		super.assign(source);

		targetID = ((ElDCMessageMDCMessage) source).targetID;
		mdc = ((ElDCMessageMDCMessage) source).mdc.clone();
	}

	public void clear() {
		super.clear();

		targetID = "";
		mdc = new byte[0];
	}

	/**
	 * The covariant return type spares callers a cast. The copy is filled through assign, so it
	 * owns a separate MDC array.
	 */
	public ElDCMessageMDCMessage clone() {
		ElDCMessageMDCMessage result = new ElDCMessageMDCMessage();

		try {
			result.assign(this);
		} catch (ElDCMessageException e) {
		}

		return result;
	}

	public byte[] getMDC() {
		return mdc;
	}

	public String getTargetID() {
		return targetID;
	}

	/**
	 * A null argument is stored as an empty array, and any other array is copied rather than kept
	 * by reference.
	 */
	public void setMDC(byte[] value) {
		mdc = (value == null) ? new byte[0] : value.clone();
	}

	public void setTargetID(String value) {
		targetID = value;
	}

	@Override
	protected void customLoadFromNode(ElDCNode node) throws ElDCEncodingException {
		// Both entries are read with an empty-string default, and the MDC text is then decoded
		// from base16 into bytes.
		targetID = node.readString("Target", "", false);
		String s = node.readString("MDC", "", false);
		mdc = ElDCUtils.base16DecodeBytes(s);
	}

	@Override
	protected void customSaveToNode(ElDCNode node) {
		node.addStringNode("Target", targetID);
		node.addStringNode("MDC", ElDCUtils.base16Encode(mdc));
	}

}

/*
 * Holds a byte payload and a text identifier as a "Message.Data" message. Each override extends
 * the matching base-class step (initialize, assign, clear, node load and save) with these two
 * fields. Nodes carry the payload as a base16 string under "Data", next to "DataID".
 */
package com.ellazo.eds.dc.messages;

import com.ellazo.eds.dc.ElDCMessageException;
import com.ellazo.eds.dc.ElDCUtils;
import com.ellazo.eds.dc.encodings.ElDCEncodingException;
import com.ellazo.eds.dc.encodings.ElDCNode;

public class ElDCDataMessage extends ElDCBaseMessage {
	protected byte[] data;
	protected String dataID;

	public ElDCDataMessage() {
	}

	public ElDCDataMessage(ElDCBaseMessage originalMessage) {
		super(originalMessage);
	}

	@Override
	protected String getMessageTypeID() {
		return "Message.Data";
	}

	@Override
	protected void initializeMessage() {
		super.initializeMessage();

		data = new byte[0];
		dataID = "";
	}

	/**
	 * The type check runs before any state changes, so a rejected source leaves this message as it
	 * was. The payload is cloned so the two messages never share one array.
	 */
	public void assign(ElDCBaseMessage source) throws ElDCMessageException {
		if (!(source instanceof ElDCDataMessage)) {
			throw new ElDCMessageException(String.format("Cannot assign an object of class %s to an object of class %s",
					source.getClass().getName(), this.getClass().getName()));
		}

		super.assign(source);

		data = ((ElDCDataMessage) source).data.clone();
		dataID = ((ElDCDataMessage) source).dataID;
	}

	public void clear() {
		super.clear();

		data = new byte[0];
		dataID = "";
	}

	public ElDCBaseMessage clone() {
		ElDCDataMessage result = new ElDCDataMessage();

		try {
			result.assign(this);
		} catch (ElDCMessageException e) {
		}

		return result;
	}

	public byte[] getData() {
		return data;
	}

	public String getDataID() {
		return dataID;
	}

	/**
	 * Null becomes an empty array, and any other array is copied, so the caller's later edits to
	 * it do not reach the message.
	 */
	public void setData(byte[] value) {
		data = (value == null) ? new byte[0] : value.clone();
	}

	public void setDataID(String value) {
		dataID = value;
	}

	@Override
	protected void customLoadFromNode(ElDCNode node) throws ElDCEncodingException {
		String s = node.readString("Data", "", false);
		data = ElDCUtils.base16DecodeBytes(s);
		dataID = node.readString("DataID", "", false);
	}

	@Override
	protected void customSaveToNode(ElDCNode node) {
		node.addStringNode("Data", ElDCUtils.base16Encode(data));
		node.addStringNode("DataID", dataID);
	}
}

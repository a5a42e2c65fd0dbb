package com.ellazo.eds.dc.messages;

import com.ellazo.eds.dc.ElDCException;
import com.ellazo.eds.dc.ElDCMessageException;
import com.ellazo.eds.dc.encodings.ElDCNode;

import java.util.ArrayList;

/**
 * The ordered messages of an asynchronous state. Each message is saved as a child node named
 * "Message" whose "Type" child names its class.
 */
public class ElDCBatchMessage {
	protected ArrayList<ElDCBaseMessage> messages = new ArrayList<ElDCBaseMessage>();

	/**
	 * @param message	추가할 메시지
	 * @param clone		true이면 메시지의 복사본을 추가한다
	 */
	public void add(ElDCBaseMessage message, boolean clone) {
		messages.add(clone ? message.clone() : message);
	}

	public void clear() {
		messages.clear();
	}

	public int getCount() {
		return messages.size();
	}

	public ElDCBaseMessage getMessage(int index) {
		return messages.get(index);
	}

	public void saveToNode(ElDCNode node) {
		for (ElDCBaseMessage message : messages) {
			ElDCNode messageNode = node.getNode(node.addNode());
			messageNode.setName("Message");
			message.saveToNode(messageNode);
		}
	}

	/**
	 * Appends the "Message" children of node; a message of an unknown type throws.
	 */
	public void loadFromNode(ElDCNode node) throws ElDCException {
		for (int i = 0; i < node.getNodeCount(); i++) {
			ElDCNode messageNode = node.getNode(i);
			if (!messageNode.getName().equals("Message"))
				continue;
			ElDCBaseMessage message = createMessage(messageNode.readString("Type", "", false));
			message.loadFromNode(messageNode);
			messages.add(message);
		}
	}

	protected static ElDCBaseMessage createMessage(String typeID) throws ElDCMessageException {
		switch (typeID) {
			case "Message.Base": return new ElDCBaseMessage();
			case "Message.OperationRequest": return new ElDCOperationRequestMessage();
			case "Message.Sig": return new ElDCSignatureMessage();
			case "Message.Data": return new ElDCDataMessage();
			case "Message.MDC": return new ElDCMessageMDCMessage();
			case "Message.Pars": return new ElDCParametersMessage();
			case "Message.Error": return new ElDCErrorMessage();
			default: throw new ElDCMessageException(String.format("Unknown message type: %s", typeID));
		}
	}
}

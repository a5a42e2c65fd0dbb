package com.ellazo.eds.dc;

import com.ellazo.eds.dc.encodings.ElDCNode;
import com.ellazo.eds.dc.messages.ElDCBatchMessage;

import java.util.ArrayList;

/**
 * An asynchronous state: its type, subtypes, user data and messages.
 */

/*
SecureBlackboxAsyncState
Type		Misc.String (standard)
Subtypes	Subtype [0..Inf]
UserData	Misc.Binary (Base16)
Messages
	Message [0..Inf] (see ElDCBaseMessage)
*/

public class ElDCAsyncState
{
	protected String stateType = "";
	protected ArrayList<String> stateSubtypes = new ArrayList<String>();
	/** The field that can store user data. */
	protected byte[] userData = null;
	protected ElDCBatchMessage messages = new ElDCBatchMessage();

	/**
	 * Copies type, subtypes and user data; the messages are emptied and, when aCopyMessages is
	 * true, refilled with copies of aSource's messages.
	 */
	public void assign(ElDCAsyncState aSource, boolean aCopyMessages)
	{
		stateType = aSource.stateType;
		stateSubtypes = new ArrayList<String>(aSource.stateSubtypes);
		userData = aSource.userData == null ? null : aSource.userData.clone();
		messages.clear();
		if(aCopyMessages)
		{
			for(int i = 0; i < aSource.messages.getCount(); i++)
				messages.add(aSource.messages.getMessage(i), true);
		}
	}

	@Override
	public ElDCAsyncState clone()
	{
		ElDCAsyncState result = new ElDCAsyncState();
		result.assign(this, true);
		return result;
	}

	public ElDCBatchMessage getMessages()
	{
		return messages;
	}

	public ArrayList<String> getStateSubtypes()
	{
		return stateSubtypes;
	}

	public byte[] getUserData()
	{
		return userData;
	}

	public void setUserData(byte[] value)
	{
		userData = value == null ? null : value.clone();
	}

	public void setStateType(String value)
	{
		stateType = value;
	}

	/**
	 * Loads the state from a node named SecureBlackboxAsyncState (case ignored); the messages
	 * loaded replace the current ones.
	 */
	public void loadFromNode(ElDCNode aNode) throws ElDCException
	{
		if(!aNode.getName().equalsIgnoreCase("SecureBlackboxAsyncState"))
			throw new ElDCAsyncStateException("Invalid asynchronous state format");
		stateType = aNode.readString("Type", "", false);
		aNode.readStrings("Subtypes", stateSubtypes, false);
		userData = ElDCUtils.base16DecodeBytes(aNode.readString("UserData", "", false));
		messages = new ElDCBatchMessage();
		for(int i = 0; i < aNode.getNodeCount(); i++)
		{
			if(aNode.getNode(i).getName().equals("Messages"))
			{
				messages.loadFromNode(aNode.getNode(i));
				break;
			}
		}
	}

	/**
	 * Writes Type, Subtypes, UserData and Messages into aNode; its name is left to the caller.
	 */
	public void saveToNode(ElDCNode aNode)
	{
		aNode.addStringNode("Type", stateType);
		aNode.addStringsNode("Subtypes", stateSubtypes, "Subtype");
		aNode.addStringNode("UserData", ElDCUtils.base16Encode(userData));
		ElDCNode messagesNode = aNode.getNode(aNode.addNode());
		messagesNode.setName("Messages");
		messages.saveToNode(messagesNode);
	}
}

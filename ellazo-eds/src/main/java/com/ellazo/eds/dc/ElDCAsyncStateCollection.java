package com.ellazo.eds.dc;

import com.ellazo.eds.dc.encodings.ElDCEncoding;
import com.ellazo.eds.dc.encodings.ElDCEncodingException;
import com.ellazo.eds.dc.encodings.ElDCNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A container for {@link com.ellazo.eds.dc.ElDCAsyncState com.ellazo.eds.dc.ElDCAsyncState} objects.
 */

/*
SecureBlackboxAsyncStateCollection
Type [A] Misc.String
UserData [A] Misc.Binary
States
	SecureBlackboxAsyncState [O, 0..Inf]
*/

public class ElDCAsyncStateCollection
{
	/** List of {@link com.ellazo.eds.dc.ElDCAsyncState com.ellazo.eds.dc.ElDCAsyncState} objects belonging to this collection */
	protected ArrayList<ElDCAsyncState> states = new ArrayList<ElDCAsyncState>();
	/** The field that can store user data. */
	protected byte[] userData = null;
	
	/**
	 * Adds a new object of the specified type to this collection.
	 * 
	 * @param state
	 * 		A ElDCAsyncState object.
	 * 
	 * @return
	 * 		Index of the object added to the collection.
	 */
	public int add(ElDCAsyncState state)
	{
		// The size is read before adding, so it equals the new element's index; null and duplicate
		// entries are accepted.
		int res = states.size();
		states.add(state);
		return res;
	}
	
	/**
	 * Removes all objects from the collection.
	 */
	public void clear()
	{
		states.clear();
		
		// User data is reset as well, so a later load does not keep the previous value.
		userData = null;
	}
	
	/**
	 * Returns object at specified position. 
	 * 
	 * @param index
	 * 		0-based index of the object.
	 * 
	 * @return
	 * 		A ElDCAsyncState object.
	 */
	public ElDCAsyncState get(int index)
	{
		return states.get(index);
	}
	
	/**
	 * Returns the number of objects in this collection. 
	 * 
	 * @return
	 * 		Number of objects in this collection.
	 */
	public int getCount()
	{
		return states.size();
	}
	
	/** 
	 * Can be used to store custom information such as session identifier.
	 * 
	 * @return
	 * 		A user data for this collection object
	 */
	public byte[] getUserData()
	{
		// Returns the stored array itself, not a copy; changing it changes this collection.
		return this.userData;
	}
	
	/**
	 * Can be used to store custom information such as session identifier.
	 * 
	 * @param value
	 * 		A user data for this collection object
	 */
	public void setUserData(byte[] value)
	{
		// The stored value is a clone, so later changes to the caller's array do not reach this
		// collection.
		if (userData == value)
			return;
		
		this.userData = value == null ? null : value.clone();
	}
	
	/**
	 * Used internally to locate state object in the collection.
	 * 
	 * @param data
	 * 		A user data for state
	 * 
	 * @return
	 * 		Object index, or -1 if not found.
	 */
	public int findState(byte[] data)
	{
		for (int i = 0; i < states.size(); i++)
		{
			ElDCAsyncState state = states.get(i);
			// Compares contents, not references; a null argument matches a state whose user data
			// is null. The first match wins.
			if (Arrays.equals(data, state.userData))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Loads the collection from a given stream.
	 * 
	 * @param stream
	 * 		A stream to load from.
	 * @param encoding
	 * 		Format of the data stored in the stream.
	 * 
	 * @exception Exception
	 * 		If the data cannot be read or decoded.
	 */
	public void loadFromStream(InputStream stream, ElDCEncoding encoding) throws Exception
	{
		ElDCNode root = new ElDCNode();
		root.loadFromStream(stream, encoding);
		loadFromNode(root);
	}
	
	/**
	 * Loads the collection object from an internal data structure passed to this method. 
	 * 
	 * @param node
	 * 		An internal data structure holding collection's data.
	 * 
	 * @exception ElDCAsyncStateException
	 * 		If the node is not a state collection.
	 * @exception ElDCEncodingException
	 * 		If the node data cannot be read.
	 */
	public void loadFromNode(ElDCNode node) throws ElDCAsyncStateException, ElDCEncodingException
	{
		// The root name is checked case-insensitively, while child names below must match exactly.
		if (!node.getName().equalsIgnoreCase("SecureBlackboxAsyncStateCollection"))
			throw new ElDCAsyncStateException("Invalid asynchronous state collection format");
		
		// Cleared only after the name check, so a rejected node leaves the current contents in
		// place.
		clear();
		
		userData = ElDCUtils.base16DecodeBytes(node.readString("UserData", "", false));
		
		for (int i = 0; i < node.getNodeCount(); i++)
		{
			ElDCNode statesNode = node.getNode(i);
			if (!statesNode.getName().equals("States"))
				continue;
			
			for (int j = 0; j < statesNode.getNodeCount(); j++)
			{
				ElDCNode current = statesNode.getNode(j);
				if (!current.getName().equals("SecureBlackboxAsyncState"))
					continue;
				
				ElDCAsyncState state = new ElDCAsyncState();
				// A state that fails to load is dropped without notice; the remaining states still
				// load.
				try
				{
					state.loadFromNode(current);
					states.add(state);
				}
				catch (Exception e)
				{
				}
			}
			
			// Only the first States node is read; any later ones are ignored.
			break;
		}
	}
	
	/**
	 * Serializes the collection object to a given stream.
	 * 
	 * @param stream
	 * 		A stream to save collection to.
	 * @param encoding
	 * 		A format to use.
	 * 
	 * @exception Exception
	 * 		If the data cannot be encoded or written.
	 */
	public void saveToStream(OutputStream stream, ElDCEncoding encoding) throws Exception
	{
		ElDCNode root = new ElDCNode();
		// This name must match the one loadFromNode checks, or the saved data cannot be loaded
		// back.
		root.setName("SecureBlackboxAsyncStateCollection");
		
		saveToNode(root);
		root.saveToStream(stream, encoding);
	}
	
	/**
	 * Serializes the collection object to an internal data structure passed to this method. 
	 * 
	 * @param node
	 * 		An internal data structure to write data to.
	 */
	public void saveToNode(ElDCNode node)
	{
		// Type is written here but is not checked by loadFromNode.
		node.addStringNode("Type", "StateCollection.Generic");
		node.addStringNode("UserData", ElDCUtils.base16Encode(userData));
		
		// All states go under a single States child, which is the layout loadFromNode reads.
		ElDCNode statesNode = node.getNode(node.addNode());
		statesNode.setName("States");
		for (ElDCAsyncState state : states)
		{
			ElDCNode current = statesNode.getNode(statesNode.addNode());
			current.setName("SecureBlackboxAsyncState");
			state.saveToNode(current);
		}
	}
}

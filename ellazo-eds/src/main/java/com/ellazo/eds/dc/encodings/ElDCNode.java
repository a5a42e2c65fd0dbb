/*
 * A tree node with a name, a string value, a string-to-string param map and an ordered child list,
 * which encodings write out and fill in. The add methods append a child and return its index. The
 * list helpers store each item as a child of a named container node, and the read methods undo
 * this. The read methods search only direct children for the first one with a given name, then
 * fall back to a default or throw ElDCEncodingException. saveToStream and loadFromStream hand the
 * whole tree to an encoding, and use the default one when given null.
 */
package com.ellazo.eds.dc.encodings;

import com.ellazo.eds.dc.ElDCUtils;
import com.ellazo.eds.dc.messages.ElDCMessageParameter;
import com.ellazo.eds.utils.ElNameValuePair;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ElDCNode {
	protected String name;
	protected String value;
	/**
	 * Keyed by param name, so setting a name twice keeps only the last value; HashMap gives no
	 * iteration order.
	 */
	protected HashMap<String, String> params;
	protected ArrayList<ElDCNode> childNodes;

	/**
	 * Starts with empty strings rather than null, so getName().equals in the readers works on
	 * nodes built this way.
	 */
	public ElDCNode() {
		initNode();
		name = "";
		value = "";
	}
	
	public ElDCNode(String name, String value) {
		initNode();
		this.name = name;
		this.value = value;
	}
	
	public ElDCNode(String name, int value) {
		initNode();
		this.name = name;
		this.value = String.valueOf(value);
	}
		
	public ElDCNode(String name, boolean value) {
		initNode();
		this.name = name;
		this.value = ElDCUtils.booleanToString(value);
	}
		
	/**
	 * The returned index stays valid for getNode only until an earlier child is removed.
	 */
	public int addNode() {
		ElDCNode newNode = new ElDCNode();
		childNodes.add(newNode);
		return childNodes.size() - 1; 
	}

	public int addStringNode(String name, String value) {
		ElDCNode newNode = new ElDCNode(name, value);
		childNodes.add(newNode);
		return childNodes.size() - 1; 
	}
	
	public int addIntegerNode(String name, int value) {
		ElDCNode newNode = new ElDCNode(name, value);
		childNodes.add(newNode);
		return childNodes.size() - 1; 
	}
		
	public int addBooleanNode(String name, boolean value) {
		ElDCNode newNode = new ElDCNode(name, value);
		childNodes.add(newNode);
		return childNodes.size() - 1; 
	}

	/**
	 * The container keeps an empty value and gets one child per string, each named elementName;
	 * readStrings reads them back in order.
	 */
	public int addStringsNode(String name, ArrayList<String> values, String elementName) {
		ElDCNode newNode = new ElDCNode();
		newNode.name = name;
		for (String value: values)
			newNode.addStringNode(elementName, value);
		childNodes.add(newNode);
		return childNodes.size() - 1;
	}
	
	/**
	 * Each pair is stored as "name=value" text, which readNameValuePairs splits at the first '='.
	 */
	public int addNameValuesNode(String name, ArrayList<ElNameValuePair> pairs, String elementName) {
		ElDCNode newNode = new ElDCNode();
		newNode.name = name;
		for (ElNameValuePair pair: pairs)
			newNode.addStringNode(elementName, pair.getName() + "=" + pair.getValue());
		childNodes.add(newNode);
		return childNodes.size() - 1;
	}

	/**
	 * Each parameter becomes a child whose value is its bytes in base16, with "oid" and "tag"
	 * stored as that child's params; readParams reverses this.
	 */
	public int addParamsNode(String name, ArrayList<ElDCMessageParameter> values, String elementName) {
		ElDCNode newNode = new ElDCNode();
		newNode.name = name;
		
		for (ElDCMessageParameter param: values) {
			ElDCNode elemNode = newNode.getNode( newNode.addNode() );
			elemNode.setName( elementName );
			elemNode.setValue( ElDCUtils.base16Encode(param.getValue()) );
			
			HashMap<String, String> elemParams = elemNode.getParams(); 
			elemParams.put("oid", ElDCUtils.base16Encode(param.getOID()));
			elemParams.put("tag", ElDCUtils.stringOfByte(param.getTag()));
		}
		
		childNodes.add(newNode);
		return childNodes.size() - 1;
	}

	/**
	 * Empties the existing map and list instead of replacing them, so a map taken earlier from
	 * getParams is emptied too.
	 */
	public void clear() {
		name = "";
		value = "";
		params.clear();
		childNodes.clear();
	}
	
	/**
	 * Every constructor calls this first, so params and childNodes are never null.
	 */
	protected void initNode() {
		params = new HashMap<String,String>(); 
		childNodes = new ArrayList<ElDCNode>();
	}
	
	public void loadFromStream(InputStream stream, ElDCEncoding encoding) throws Exception {
		if (encoding == null)
			encoding = ElDCEncoding.getDefaultEncoding();
		// Decoding writes into this node as it stands; the XML encoding, for example, appends
		// children after any already present.
		encoding.decode(this, stream);
	}
	
	/**
	 * Only the first direct child with a matching name counts; deeper nodes are not searched.
	 */
	public String readString(String name, String defaultValue, boolean throwExceptionIfNotFound) throws ElDCEncodingException {
		for (ElDCNode child: childNodes)
			if (child.getName().equals(name))
				return child.getValue();
		
		if (throwExceptionIfNotFound)
			throw new ElDCEncodingException( String.format("Node with name '%s' was not found", name) ); 
		else
			return defaultValue;
	}

	public int readInteger(String name, int defaultValue, boolean throwExceptionIfNotFound) throws ElDCEncodingException {
		// The default goes through a String so a missing node parses back to it, e.g. default 5
		// gives "5" and then 5; a present value that is not a number makes parseInt throw.
		String value = readString(name, String.valueOf(defaultValue), throwExceptionIfNotFound);
		return Integer.parseInt(value);
	}
	
	public boolean readBoolean(String name, boolean defaultValue, boolean throwExceptionIfNotFound) throws ElDCEncodingException {
		// A missing node gives an empty string, so the result then depends on how stringToBoolean
		// treats that string together with defaultValue.
		String value = readString(name, "", throwExceptionIfNotFound);
		return ElDCUtils.stringToBoolean(value, defaultValue);
	}

	public void readStrings(String name, ArrayList<String> list, boolean throwExceptionIfNotFound) throws ElDCEncodingException {
		// The list is cleared first, so a missing node leaves it empty even when no exception is
		// thrown.
		list.clear();
		for (ElDCNode child: childNodes) {
			if (child.getName().equals(name)) {
				for (ElDCNode subChild: child.childNodes)
					list.add( subChild.value );
				return;
			}
		}
		
		if (throwExceptionIfNotFound)
			throw new ElDCEncodingException( String.format("Node with name '%s' was not found", name) ); 
	}

	public void readNameValuePairs(String name, ArrayList<ElNameValuePair> list, boolean throwExceptionIfNotFound) throws ElDCEncodingException {
		list.clear();
		for (ElDCNode child: childNodes) {
			if (child.getName().equals(name)) {
				for (ElDCNode subChild: child.childNodes) {
					// Children with a null or empty value add no pair.
					if (subChild.value == null || subChild.value.length() == 0)
						continue;
					int p = subChild.value.indexOf("=");
					// Text without '=' goes whole to the one-argument ElNameValuePair constructor.
					if (p < 0)
						list.add( new ElNameValuePair(subChild.value) );
					else {
						// The split is at the first '=' and both sides are trimmed; " a = b=c "
						// gives name "a" and value "b=c".
						String paramName = subChild.value.substring(0, p).trim();
						String paramValue = subChild.value.substring(p + 1).trim();
						list.add( new ElNameValuePair(paramName, paramValue) );
					}
				}
				return;
			}
		}
		
		if (throwExceptionIfNotFound)
			throw new ElDCEncodingException( String.format("Node with name '%s' was not found", name) ); 
	}

	public void readParams(String name, ArrayList<ElDCMessageParameter> list, boolean throwExceptionIfNotFound) throws ElDCEncodingException {
		list.clear();
		for (ElDCNode child: childNodes) {
			if (child.getName().equals(name)) {
				for (int i = 0; i < child.getNodeCount(); i++) {
					final ElDCNode subNode = child.getNode(i);
					final HashMap<String,String> subNodeParams = subNode.getParams();
					
					// A missing "oid" gives an empty array and a missing "tag" gives 0; a missing
					// value has no fallback and is always base16-decoded.
					byte[] oid = subNodeParams.containsKey("oid") ? ElDCUtils.base16DecodeBytes(subNodeParams.get("oid")) : new byte[0];
					byte tag = subNodeParams.containsKey("tag") ? ElDCUtils.byteOfString(subNodeParams.get("tag")) : 0;
					byte[] value = ElDCUtils.base16DecodeBytes( subNode.getValue() );
					
					ElDCMessageParameter param = new ElDCMessageParameter(oid, value);
					param.setTag(tag); 
					list.add(param);
				}
				return;
			}
		}
		
		if (throwExceptionIfNotFound)
			throw new ElDCEncodingException( String.format("Node with name '%s' was not found", name) ); 
	}

	public void removeNode(int index) {
		// Later children move down one index, so indices returned earlier by the add methods
		// shift.
		childNodes.remove(index);
	}
	
	public void saveToStream(OutputStream stream, ElDCEncoding encoding) throws Exception {
		if (encoding == null)
			encoding = ElDCEncoding.getDefaultEncoding();
		encoding.encode(this, stream);
	}
	
	public int getNodeCount() {
		return childNodes.size();
	}
	public String getName() {
		return name;
	}
	
	public ElDCNode getNode(int index) {
		return childNodes.get(index);
	}

	public HashMap<String, String> getParams() {
		return params;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setName(String newName) {
		name = newName;
	}
	
	public void setValue(String newValue) {
		value = newValue;
	}
	
}

/*
 * Turns an ElDCNode tree into a fixed byte form, so that equal trees give equal bytes. Each node
 * becomes a length-prefixed block holding its name and its value as length-prefixed UTF-8, then a
 * length-prefixed block of its "key=value" params, then a length-prefixed block of its children's
 * encodings. Params and children are sorted by their encoded bytes, so neither HashMap iteration
 * order nor child insertion order changes the output. Only encoding works, since decode throws,
 * and getInstance returns one shared instance built when the class is initialized.
 */
package com.ellazo.eds.dc.encodings;

import com.ellazo.eds.dc.ElDCUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ElDCCanonEncoding extends ElDCEncoding {
	/**
	 * Sorts encoded blobs with ElDCUtils.compareArrays, giving the param and child lists a fixed
	 * order.
	 */
	protected static class ByteArraysComparator implements Comparator<byte[]> {
		@Override
		public int compare(byte[] arr1, byte[] arr2) {
			return ElDCUtils.compareArrays(arr1, arr2);
		}
	}
	
	private static final ElDCCanonEncoding encoding;
	static {
		encoding = new ElDCCanonEncoding();
	}
	
	@Override
	public String getName() {
		return "Canonical";
	}

	@Override
	public String getDescription() {
		return "Canonical DC encoding";
	}

	@Override
	public void encode(ElDCNode root, OutputStream stream) throws Exception {
		stream.write( encodeNode(root) );
	}
	
	public byte[] encodeNode(ElDCNode node) {
		// parameters
		byte[] encodedParams = null;
		HashMap<String, String> params = node.getParams(); 
		if (params.size() != 0) {
			// Param order from the HashMap is unspecified, so each entry is encoded first and the
			// encoded bytes are sorted afterwards.
			Object[] entries = params.entrySet().toArray(); 
			ArrayList<byte[]> list = new ArrayList<byte[]>(entries.length);
			for (Object entry: entries) {
				String value = ((Map.Entry<String, String>)entry).getKey() + "=" + ((Map.Entry<String, String>)entry).getValue(); 
				list.add(encodeString(value));
			}
			Collections.sort(list, new ByteArraysComparator());
			for (byte[] entry: list) 
				encodedParams = ElDCUtils.concatArrays(encodedParams, entry);
		}
		// Runs even when there are no params: encodeArray turns null into a zero length prefix, so
		// an empty param set still takes up a prefix.
		encodedParams = encodeArray(encodedParams);
		
		// child nodes
		byte[] encodedSubNodes = null;
		int subNodes = node.getNodeCount();
		if (subNodes != 0) {
			ArrayList<byte[]> list = new ArrayList<byte[]>(subNodes);
			for (int i = 0; i < subNodes; i++)
				list.add( encodeNode(node.getNode(i)) );
			// Children are sorted by their full encodings, so two trees that differ only in child
			// order encode the same.
			Collections.sort(list, new ByteArraysComparator());
			for (byte[] entry: list)
				encodedSubNodes = ElDCUtils.concatArrays(encodedSubNodes, entry);
		}
		encodedSubNodes = encodeArray(encodedSubNodes);
		
		byte[] result;
		result = ElDCUtils.concatArrays(encodeString(node.getName()), encodeString(node.getValue()), encodedParams);
		// The outer prefix covers name, value, params and children together, which lets a parent's
		// sort compare whole child blocks.
		result = encodeArray( ElDCUtils.concatArrays(result, encodedSubNodes) ); 
		return result;
	} 
	
	/**
	 * A null array is treated as length 0, so callers can pass an accumulator that was never
	 * filled.
	 */
	protected byte[] encodeArray(byte[] arr) {
		int len = arr == null ? 0 : arr.length;
		return ElDCUtils.concatArrays( ElDCUtils.intToBytesBE(len), arr );
	}
	
	/**
	 * The prefix is the UTF-8 byte count, not the char count; for example "é" gets a prefix of 2.
	 */
	protected byte[] encodeString(final String s) {
		final byte[] bytes = ElDCUtils.stringToUtf8(s);
		return ElDCUtils.concatArrays( ElDCUtils.intToBytesBE(bytes.length), bytes );
	}
	
	@Override
	public void decode(ElDCNode root, InputStream stream) throws Exception {
		// Canonical bytes are write-only here; a decode call always fails with
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	public static ElDCCanonEncoding getInstance() {
		return encoding;
	}

}

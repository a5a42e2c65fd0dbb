package com.ellazo.eds.dc.encodings;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for the node-tree encodings. Nodes fall back to the XML instance when given a null
 * encoding.
 */
public abstract class ElDCEncoding {
	private static final ElDCEncoding defaultEncoding;
	
	static {
		defaultEncoding = ElDCXMLEncoding.getInstance();
	}
	
	public abstract String getName();
	public abstract String getDescription();
	public abstract void encode(ElDCNode root, OutputStream stream) throws Exception;
	public abstract void decode(ElDCNode root, InputStream stream) throws Exception;

	public static ElDCEncoding getDefaultEncoding() {
		// When ElDCXMLEncoding is initialised first, this class's static block runs before the XML
		// instance exists and stores null; the instance is asked for again then.
		return defaultEncoding != null ? defaultEncoding : ElDCXMLEncoding.getInstance();
	}
}

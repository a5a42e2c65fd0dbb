package com.ellazo.eds.dc;

import com.ellazo.eds.dc.messages.ElDCMessageParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;

/**
 * Keeps its own parameter list; the PKCS9Attributes base is built with no attributes.
 */
public class ElDCAttributes extends PKCS9Attributes 
{
	private ArrayList<ElDCMessageParameter> attributes;
	
	public ElDCAttributes() throws IOException
	{
		super(new PKCS9Attribute[] {});
		
		attributes = new ArrayList<ElDCMessageParameter>();
	}
	
	public void encode(byte tag, OutputStream out) throws IOException
	{
		// The given tag replaces the first byte of the encoding; the length and content bytes
		// follow unchanged.
		byte[] derBytes = getDerEncoding();
		out.write(tag);
		out.write(derBytes, 1, derBytes.length - 1);
	}
	
	public byte[] getDerEncoding() throws IOException
	{
		throw new Error("Unresolved compilation problems: \n"
				+ "\tDerOutputStream cannot be resolved to a type\n"
				+ "\tDerOutputStream cannot be resolved to a type\n"
				+ "\tDerOutputStream cannot be resolved to a type\n"
				+ "\tDerValue cannot be resolved to a type\n"
				+ "\tDerValue cannot be resolved to a type\n"
				+ "\tDerValue cannot be resolved to a variable\n"
				+ "\tDerValue cannot be resolved to a type\n"
				+ "\tDerValue cannot be resolved to a type\n"
				+ "\tDerValue cannot be resolved to a type\n"
				+ "\tDerValue cannot be resolved to a type\n"
				+ "\tDerValue cannot be resolved to a variable\n"
				+ "\tDerValue cannot be resolved to a type\n"
				+ "\tDerValue cannot be resolved to a type\n"
				+ "\tDerValue cannot be resolved to a type\n"
				+ "\tDerValue cannot be resolved to a variable\n");
	}
	
	public ElDCMessageParameter add(byte[] oid, byte tag, byte[] value)
	{
		ElDCMessageParameter messageParameter = new ElDCMessageParameter();
		messageParameter.setOID(oid);
		messageParameter.setTag(tag);
		messageParameter.setValue(value);
		
		attributes.add(messageParameter);
		
		return messageParameter;
	}
	
	public ElDCMessageParameter add(String oid, byte tag, byte[] value)
	{
		// The OID string is base16-decoded, so it must be given as hex.
		return add(ElDCUtils.base16DecodeBytes(oid), tag, value);
	}
	
	public void add(ArrayList<ElDCMessageParameter> values)
	{
		// A null or empty list adds nothing.
		if (values == null || values.size() == 0)
			return;

		for (int i = 0; i < values.size(); i++)
		{
			// Clones are stored rather than the caller's objects.
			attributes.add(values.get(i).clone());
		}
	}
    
	public int size()
	{
		return this.attributes.size();
	}
}

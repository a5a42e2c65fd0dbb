package com.ellazo.eds.dc;

import com.ellazo.eds.dc.messages.ElDCMessageParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * Class to hold CMS attributes
 */
public class ElDCAttributes extends PKCS9Attributes {
	
	private ArrayList<ElDCMessageParameter> attributes = new ArrayList<ElDCMessageParameter>();
	
	public ElDCAttributes() throws IOException{
		super(new PKCS9Attribute[0]);
	}

	/**
	 * Encode the attributes, replacing the leading tag byte
	 * @param tagByte tag to be written in place of the <code>SET OF</code> tag
	 */
	public void encode(byte tagByte, OutputStream out) throws IOException {
		byte[] bytes = getDerEncoding();
		out.write(tagByte);
		out.write(bytes, 1, bytes.length - 1);
	}
	
	/**
	 * Returns the ASN.1 encoding of <code>this</code> object.
	 * 
	 * @return the ASN.1 encoding as a <code>SET OF</code> attributes.
	 */
	public byte[] getDerEncoding() throws IOException {
		DerOutputStream attributesOut = new DerOutputStream();
		
		for(int i = 0; i < attributes.size(); i++){
			ElDCMessageParameter p = attributes.get(i);
			DerValue oidValue = new DerValue(DerValue.tag_ObjectId, p.getOID());
			DerValue paramValue = new DerValue(p.getTag(), p.getValue());
			DerValue setValue = new DerValue(DerValue.tag_SetOf, paramValue.toByteArray());
			attributesOut.putSequence(new DerValue[]{oidValue, setValue});
		}
		DerValue der = new DerValue(DerValue.tag_SetOf, attributesOut.toByteArray());
		attributesOut.close();
		return der.toByteArray();		
	}

	/**
	 * Adds a new attribute to the message
	 * 
	 * @param oid attribute OID
	 * @param tag attribute parameter tag
	 * @param value attribute parameter value
	 */
	public ElDCMessageParameter add(byte[] oid, byte tag, byte[] value){
		ElDCMessageParameter p = new ElDCMessageParameter();
		p.setOID(oid);
		p.setTag(tag);
		p.setValue(value);
		attributes.add(p);
		return p;
	}

	/**
	 * Adds a new attribute to the message
	 * 
	 * @param oid This attribute OID hex-encoded string
	 * @param tag attribute parameter tag
	 * @param value attribute parameter value
	 */
	public ElDCMessageParameter add(String oid, byte tag, byte[] value){
		byte[] bOID = ElDCUtils.base16DecodeBytes(oid);
		return this.add(bOID, tag, value);
	}

	/**
	 * Adds a set of attributes to the message
	 * 
	 * @param parameters an <code>ArrayList</code> of attributes
	 */
	public void add(ArrayList<ElDCMessageParameter> parameters){
		if(parameters == null || parameters.size() == 0)
			return;
		for(int i = 0; i < parameters.size(); i++){
			attributes.add(parameters.get(i).clone());
		}
	}
		
	/**
	 * Getter for the number of parameters
	 * 
	 * @return the number of loaded parameters
	 */
	public int size(){
		return attributes.size();
	}

}

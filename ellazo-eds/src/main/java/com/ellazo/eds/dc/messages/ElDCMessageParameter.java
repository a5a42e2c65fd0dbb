package com.ellazo.eds.dc.messages;

import com.ellazo.eds.dc.ElDCUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * DC 프로토콜의 메시지에 포함된 파라매터
 * 
 */
public class ElDCMessageParameter {
	/** 파라매터의 OID */
	protected byte [] oid;
	/** 파라매터의 테그 값 */
	protected byte tag;
	/** 파라매터의 내용 */
	protected byte [] value;
	
	
	/**
	 * Starts with empty OID and value arrays and tag 0, so the getters and assign never meet a
	 * null array.
	 */
	public ElDCMessageParameter() {
		this.oid   = new byte [0];
		this.tag   = 0;
		this.value = new byte [0];
	}
	
	/**
	 * A null argument keeps the empty array set by this(). A non-null array is copied, so later
	 * changes by the caller do not reach this parameter.
	 */
	public ElDCMessageParameter(byte[] oid, byte[] value) {
		this();
		if (oid != null)
			this.oid   = oid.clone();
		if (value != null)
			this.value = value.clone();
	}
	
	/**
	 * Arrays are copied, so this and src share no array afterwards. src must not be null.
	 */
	public void assign(final ElDCMessageParameter src) {
		this.oid   = src.oid.clone();
		this.tag   = src.tag;
		this.value = src.value.clone();
	}
	
	public ElDCMessageParameter clone() {
		ElDCMessageParameter instance = new ElDCMessageParameter();
		instance.assign(this);
		return instance;
	}
	
	/**
	 * 파라매터의 OID를 반환한다.
	 * @return				파라매터의 OID
	 */
	public byte [] getOID() { return this.oid; }
	
	/**
	 * 파라매터의 OID를 반환한다.
	 * @param charset		OID를 문자열로 변환할 경우, 사용할 문자셋
	 * @return				파라매터의 OID를 문자열로 변환하여 반환
	 */
	public String getOID( String charset ) {
		// An unknown charset name falls back to the platform default charset instead of throwing.
		try {
			return new String(this.oid, charset);
		} catch (UnsupportedEncodingException e) {
			return new String(this.oid, Charset.defaultCharset());
		}
	}
	
	/**
	 * 파라매터의 테그를 반환한다.
	 * @return				파라매터의 테그
	 */
	public byte getTag() { return this.tag; }
	
	/**
	 * 파라매터의 값을 반환한다.
	 * @return				파라매터의 값
	 */
	public byte [] getValue() { return this.value; }
	
	/**
	 * 파라매터의 값을 반환한다.
	 * @param charset		값을 문자열로 변환할 경우, 사용할 문자셋
	 * @return				파라매터의 값을 문자열로 변환하여 반환
	 */
	public String getValue( String charset ) {
		// An unknown charset name falls back to the platform default charset instead of throwing.
		try {
			return new String(this.value, charset);
		} catch (UnsupportedEncodingException e) {
			return new String(this.value, Charset.defaultCharset());
		}
	}
	
	/**
	 * 파라매터의 OID를 설정한다.
	 * @param oid			설정할 OID 값
	 */
	public void setOID( final byte [] oid ) { this.oid = oid.clone(); }
	
	/**
	 * 파라매터의 OID를 설정한다.
	 * @param oid			설정할 OID 값
	 */
	public void setOID( final String oid ) { this.oid = ElDCUtils.bytesOfString(oid); }
	
	/**
	 * 파라매터의 테그를 설정한다.
	 * @param tag			설정할 테그 값
	 */
	public void setTag( final byte tag ) { this.tag = tag; }
	
	/**
	 * 파라매터의 값을 설정한다.
	 * @param value			설정할 값
	 */
	public void setValue( final byte [] value ) { this.value = value.clone(); }
}

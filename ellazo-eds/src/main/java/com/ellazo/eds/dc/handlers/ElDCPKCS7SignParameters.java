/*
 * Holds the options for building PKCS#7 signed data: inclusion and insertion flags, an optional
 * signing time and content type, timestamp settings, and three lists of custom attributes and
 * options. The constructor creates the lists and calls clear, which writes the defaults. load
 * resets to those defaults and then applies ElDCMessageParameter entries, each keyed by the
 * lowercase string form of its OID bytes. Getters expose the results, including the live lists.
 */
package com.ellazo.eds.dc.handlers;

import com.ellazo.eds.dc.ElDCUtils;
import com.ellazo.eds.dc.messages.ElDCMessageParameter;

import java.util.ArrayList;
import java.util.Date;

public class ElDCPKCS7SignParameters {
	protected byte[] contentType;
	protected int sgnDataVersion;
	
	protected byte[] timestampServiceID;
	protected String timestampHashAlgorithm;
	
	protected Date signingTime;
	
	protected boolean timestamp;
	protected boolean includeCertsToSgnData;
	protected boolean includeCRLsToSgnData;
	protected boolean includeRevInfoToSgnData;
	protected boolean includeCertChain;
	protected boolean insertMessageDigests;
	protected boolean insertSigningTime;
	protected boolean insertContentType;
	protected boolean insertSigningCertificateAttr;
	protected boolean useGeneralizedTimeFormat;
	protected boolean forceSigningCertificateV2Usage;
	protected boolean ignoreTimestampFailure;
	protected boolean useUndefSize;	
	
	protected ArrayList<ElDCMessageParameter> customSignedAttributes;
	protected ArrayList<ElDCMessageParameter> customUnsignedAttributes;
	protected ArrayList<ElDCMessageParameter> customOptions;
		
	/**
	 * The lists must exist before clear() runs, because clear empties them in place; calling clear
	 * first would throw NullPointerException.
	 */
	public ElDCPKCS7SignParameters() {
		this.customSignedAttributes = new ArrayList<>();
		this.customUnsignedAttributes = new ArrayList<>();
		this.customOptions = new ArrayList<>();
		this.clear();
	}

	/**
	 * Restores every field to its default. The lists are emptied rather than replaced, so
	 * references already returned by the list getters stay attached to this object.
	 */
	public void clear() {
		contentType = null;
		sgnDataVersion = 0;
		signingTime = null;
		timestamp = false;
		timestampServiceID = null;
		// Default timestamp hash algorithm, kept as base16 text, the same form load produces from
		// a dcp7tshashalg value through base16Encode.
		timestampHashAlgorithm = "2B0E03021A";
		includeCertsToSgnData = true;
		includeCRLsToSgnData = false;
		includeRevInfoToSgnData = false;
		includeCertChain = true;
		insertMessageDigests = true;
		insertSigningTime = true;
		insertContentType = true;
		insertSigningCertificateAttr = true;
		useGeneralizedTimeFormat = true;
		forceSigningCertificateV2Usage = true;
		ignoreTimestampFailure = true;
		useUndefSize = true;
		
		customSignedAttributes.clear();
		customUnsignedAttributes.clear();
		customOptions.clear();
	}
	
	public byte[] getContentType() {
		return contentType;
	}
	
	public int getSgnDataVersion() {
		return sgnDataVersion;
	}
	
	public Date getSigningTime() {
		return signingTime;
	}
	
	public boolean useTimestamp() { 
		return timestamp; 
	}
	
	public byte[] getTimestampServiceID() {
		return timestampServiceID;
	}
	
	public String getTimestampHashAlgorithm() { 
		return timestampHashAlgorithm; 
	}
	
	public boolean getIncludeCertsToSgnData() { 
		return includeCertsToSgnData;
	}
	
	public boolean getIncludeCRLsToSgnData() {
		return includeCRLsToSgnData;
	}
	
	public boolean getIncludeRevInfoToSgnData() {
		return includeRevInfoToSgnData;
	}
	
	public boolean getIncludeCertChain() {
		return includeCertChain;
	}
	
	public boolean getInsertMessageDigests() {
		return insertMessageDigests;
	}
	
	public boolean getInsertSigningTime() {
		return insertSigningTime;
	}
	
	public boolean getInsertContentType() {
		return insertContentType;
	}
	
	public boolean getInsertSigningCertificateAttr() {
		return insertSigningCertificateAttr;
	}
	
	public boolean getUseGeneralizedTime() {
		return useGeneralizedTimeFormat;
	}
	
	public boolean getForceSigningCertificateV2Usage() {
		return forceSigningCertificateV2Usage;
	}
	
	public boolean getIgnoreTimestampFailure() {
		return ignoreTimestampFailure;
	}
	
	public boolean getUseUndefSize() { 
		return useUndefSize;
	}
	
	/**
	 * Returns the live list, not a copy, as the other two list getters also do; a caller's
	 * additions persist until the next clear or load.
	 */
	public ArrayList<ElDCMessageParameter> getCustomOptions() {
		return customOptions;
	}
	
	public ArrayList<ElDCMessageParameter> getCustomSignedAttributes() {
		return customSignedAttributes;
	}
	
	public ArrayList<ElDCMessageParameter> getCustomUnsignedAttributes() {
		return customUnsignedAttributes;
	}
	
	/**
	 * Replaces the current settings with those in parameters. clear runs first, so an option that
	 * is not present keeps its default rather than a value from an earlier load. Duplicate keys
	 * are applied in list order: a later entry is processed on top of an earlier one for single
	 * values, while each customop entry adds another option.
	 */
	public void load(ArrayList<ElDCMessageParameter> parameters) 
	{
		clear();
		
		// A null parameters list throws NullPointerException here, outside the try, after clear
		// has already reset the fields.
		for (int i = 0; i < parameters.size(); i++) 
		{
			ElDCMessageParameter param = parameters.get(i);
			if (param == null) { continue; }
			// Lower-casing makes key matching case-insensitive, so every literal compared below
			// must be written in lowercase.
			String oid = ElDCUtils.stringOfBytes(param.getOID()).toLowerCase();
			
			byte[] paramValue = param.getValue();
			try {
				
				/* read the boolean parameters */
				if (oid.equals("dcp7insertsigningtime_signokay.kr")) {
					
					// Each boolean reader passes the field's current value as the second argument
					// of stringToBoolean. That value is the default from clear unless an earlier
					// entry changed it.
					insertSigningTime = ElDCUtils.stringToBoolean(ElDCUtils.stringOfBytes(paramValue), insertSigningTime);
				} 
				else if (oid.equals("dcp7insertmd_signokay.kr")) {
					
					insertMessageDigests = ElDCUtils.stringToBoolean(ElDCUtils.stringOfBytes(paramValue), insertMessageDigests);
				} 
				else if (oid.equals("dcp7insertct_signokay.kr")) {
					
					insertContentType = ElDCUtils.stringToBoolean(ElDCUtils.stringOfBytes(paramValue), insertContentType);
				} 
				else if (oid.equals("dcp7insertsigningcert_signokay.kr")) {
					
					insertSigningCertificateAttr = ElDCUtils.stringToBoolean(ElDCUtils.stringOfBytes(paramValue), insertSigningCertificateAttr);
				} 
				else if (oid.equals("dcp7usegentimeformat_signokay.kr")) {
				
					useGeneralizedTimeFormat = ElDCUtils.stringToBoolean(ElDCUtils.stringOfBytes(paramValue), useGeneralizedTimeFormat);
				} 
				else if (oid.equals("dcp7forcesigningcertv2_signokay.kr")) {
				
					forceSigningCertificateV2Usage = ElDCUtils.stringToBoolean(ElDCUtils.stringOfBytes(paramValue), forceSigningCertificateV2Usage);
				} 
				else if (oid.equals("dcp7useundefsize_signokay.kr")) {
						
					useUndefSize = ElDCUtils.stringToBoolean(ElDCUtils.stringOfBytes(paramValue), useUndefSize);
				} 
				else if (oid.equals("dcp7includecerts_signokay.kr")) {
				
					includeCertsToSgnData = ElDCUtils.stringToBoolean(ElDCUtils.stringOfBytes(paramValue), includeCertsToSgnData);
				} 
				else if (oid.equals("dcp7includecrls_signokay.kr")) {
				
					includeCRLsToSgnData = ElDCUtils.stringToBoolean(ElDCUtils.stringOfBytes(paramValue), includeCRLsToSgnData);
				} 
				else if (oid.equals("dcp7includerevinfotoattrs_signokay.kr")) {
					
					includeRevInfoToSgnData = ElDCUtils.stringToBoolean(ElDCUtils.stringOfBytes(paramValue), includeRevInfoToSgnData);
				}				
				else if (oid.equals("dcp7includechain_signokay.kr")) {
				
					includeCertChain = ElDCUtils.stringToBoolean(ElDCUtils.stringOfBytes(paramValue), includeCertChain);
				}
				/* read the signing time and content type */				
				else if (oid.equals("dcp7signingtime_signokay.kr")) {

					// getGeneralizedTime turns the raw value bytes into the Date. If it throws,
					// the catch below leaves the previous value in place.
					signingTime = ElDCUtils.getGeneralizedTime(paramValue);
				}				
				else if (oid.equals("dcp7contenttype_signokay.kr")) {

					// Cloned, so later changes to the caller's array do not alter the stored
					// content type. A null value throws NullPointerException here, and that entry
					// is skipped.
					contentType = paramValue.clone();
				}
				/* read the TimeStamp parameters: boolean value, TS ID and TS algorithm ID */
				else if (oid.equals("dcp7timestamp_signokay.kr")) {
					
					/* add a timestamp to the SignedData object */
					timestamp = ElDCUtils.stringToBoolean(ElDCUtils.stringOfBytes(paramValue), timestamp);
				}
				else if (oid.equals("dcp7tssid_signokay.kr")) {
				
					/* parameters for the time-stamping service */
					timestampServiceID = paramValue;
				}
				else if (oid.equals("dcp7tshashalg_signokay.kr")) {
					
				 	/* algorithm identifier string in hexadecimal format */
					timestampHashAlgorithm = ElDCUtils.base16Encode(paramValue);
				}				
				/* read the PKCS7 version that we want to conform */
				else if (oid.equals("dcp7sgndataversion_signokay.kr")) {

					// Only the key's presence matters: the value is ignored, and the version
					// becomes 1 whenever this entry appears. Otherwise clear leaves it at 0.
					sgnDataVersion = 1;
				} 
				else if (oid.equals("dcp7ignoretsfailure_signokay.kr")) {

					ignoreTimestampFailure = ElDCUtils.stringToBoolean(ElDCUtils.stringOfBytes(paramValue), ignoreTimestampFailure);
				}				
				else if (oid.equals("dcp7signedattrs_signokay.kr")) {
					
					/* read the custom signed attributes */
					ElDCUtils.loadAttributes(paramValue, customSignedAttributes);
				}
				else if (oid.equals("dcp7unsignedattrs_signokay.kr")) {
					
					/* read the custom unsigned attributes */
					ElDCUtils.loadAttributes(paramValue, customUnsignedAttributes);
				}
				else if (oid.startsWith("dcp7customop_signokay.kr-")) {
					
					/* read the custom option parameter value */
					String optionOID = oid.substring("dcp7customop_signokay.kr-".length());
									
					// The option OID comes from the hex text after the prefix. For example, key
					// dcp7customop_signokay.kr-0a0b gives optionOID 0a0b, which decodes to bytes
					// 0x0A 0x0B and is paired with the raw value. Because the key was lower-cased,
					// the hex always reaches base16DecodeBytes in lowercase.
					customOptions.add(new ElDCMessageParameter(ElDCUtils.base16DecodeBytes(optionOID), paramValue));
				}
			} catch (Exception e) {
				/* malformed parameter values are skipped */
			}
		}
	}
}

/*
 * Event whose source is an ElDCStandardServer, carrying an ElDCSingleServerRequest, a signature
 * type string and a list of name-value parameters. ElDCSignatureFoundListener.acceptSignature
 * inspects it and returns whether the signature is accepted; the adapter's default is true.
 */
package com.ellazo.eds.dc.events;

import com.ellazo.eds.dc.ElDCSingleServerRequest;
import com.ellazo.eds.dc.ElDCStandardServer;
import com.ellazo.eds.utils.ElNameValuePair;

import java.util.ArrayList;
import java.util.EventObject;

public class ElDCSignatureFoundEvent extends EventObject {		
	private static final long serialVersionUID = 1L;
	protected ElDCSingleServerRequest request;
	protected String signatureType;
	protected ArrayList<ElNameValuePair> signatureParams;
	
	/**
	 * All three values are stored by reference with no null checks, and the getters return them
	 * unchanged.
	 */
	public ElDCSignatureFoundEvent(ElDCStandardServer standardServer, ElDCSingleServerRequest request, String signatureType, ArrayList<ElNameValuePair> signatureParams) {
		super(standardServer);
		this.request = request;
		this.signatureType = signatureType;
		this.signatureParams = signatureParams;
	}
	
	public ElDCSingleServerRequest getRequest() { return request; }
	public String getSignatureType() { return signatureType; }
	public ArrayList<ElNameValuePair> getSignatureParams() { return signatureParams; }
}

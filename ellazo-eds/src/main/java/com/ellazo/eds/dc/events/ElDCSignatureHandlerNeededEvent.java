/*
 * Event whose source is an ElDCStandardServer, carrying a signature type string and its name-value
 * parameters in protected fields. A listener receives it and returns an
 * ElDCServerRequestSignatureHandler.
 */
package com.ellazo.eds.dc.events;

import com.ellazo.eds.dc.ElDCStandardServer;
import com.ellazo.eds.utils.ElNameValuePair;

import java.util.ArrayList;
import java.util.EventObject;

public class ElDCSignatureHandlerNeededEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	protected String signatureType;
	protected ArrayList<ElNameValuePair> signatureParams;
	
	public ElDCSignatureHandlerNeededEvent(ElDCStandardServer standardServer, String signatureType,ArrayList<ElNameValuePair> signatureParams) {
		super(standardServer);
		this.signatureType = signatureType;
		this.signatureParams = signatureParams;
	}	
}

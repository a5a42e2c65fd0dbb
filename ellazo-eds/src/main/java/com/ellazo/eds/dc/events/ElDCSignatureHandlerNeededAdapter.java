/*
 * Default ElDCSignatureHandlerNeededListener that returns null, supplying no
 * ElDCServerRequestSignatureHandler for any event.
 */
package com.ellazo.eds.dc.events;

import com.ellazo.eds.dc.handlers.ElDCServerRequestSignatureHandler;

public class ElDCSignatureHandlerNeededAdapter implements ElDCSignatureHandlerNeededListener {
	public ElDCServerRequestSignatureHandler getHandler(ElDCSignatureHandlerNeededEvent event) { 
		return null; 
	}
}

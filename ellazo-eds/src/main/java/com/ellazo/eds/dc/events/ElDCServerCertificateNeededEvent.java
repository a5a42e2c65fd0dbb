/*
 * Event carrying its source and an untyped certificate identifier, certId, held in a protected
 * field for subclasses or same-package code.
 */
package com.ellazo.eds.dc.events;

import java.util.EventObject;

public class ElDCServerCertificateNeededEvent extends EventObject {		
	private static final long serialVersionUID = 1L;
	protected Object certId;	
	
	public ElDCServerCertificateNeededEvent(Object eventSource, Object certId) {
		super(eventSource);
		this.certId = certId;
	}
}

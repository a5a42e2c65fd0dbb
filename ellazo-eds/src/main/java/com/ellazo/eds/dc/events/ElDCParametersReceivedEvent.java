/*
 * Event whose source is the ElDCStandardServer it was built with, carrying a list of
 * ElDCMessageParameter values. The constructor stores that list by reference, so getParameters
 * returns the caller's own list.
 */
package com.ellazo.eds.dc.events;

import com.ellazo.eds.dc.ElDCStandardServer;
import com.ellazo.eds.dc.messages.ElDCMessageParameter;

import java.util.ArrayList;
import java.util.EventObject;

public class ElDCParametersReceivedEvent extends EventObject {		
	private static final long serialVersionUID = 1L;
	protected ArrayList<ElDCMessageParameter> parameters;
	
	public ElDCParametersReceivedEvent(ElDCStandardServer standardServer, ArrayList<ElDCMessageParameter> parameters) {
		super(standardServer);
		this.parameters = parameters;
	}
	
	public ArrayList<ElDCMessageParameter> getParameters() { return parameters; }
}

/*
 * No-op ElDCParametersReceivedListener whose parametersReceived ignores every event, meant to be
 * subclassed.
 */
package com.ellazo.eds.dc.events;

public class ElDCParametersReceivedAdapter implements ElDCParametersReceivedListener {

	@Override
	public void parametersReceived(ElDCParametersReceivedEvent event) {}

}

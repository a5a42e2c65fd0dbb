/*
 * Callback contract taking an ElDCParametersReceivedEvent and returning nothing;
 * ElDCParametersReceivedAdapter implements it as a no-op.
 */
package com.ellazo.eds.dc.events;

import java.util.EventListener;

public interface ElDCParametersReceivedListener extends EventListener {
	public void parametersReceived(ElDCParametersReceivedEvent event);
}

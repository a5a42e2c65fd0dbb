/*
 * Callback contract that receives an ElDCSignRequestEvent and returns a byte array as its result.
 */
package com.ellazo.eds.dc.events;

import java.util.EventListener;

public interface ElDCSignRequestListener extends EventListener {	
	byte[] signRequested(ElDCSignRequestEvent event);
}

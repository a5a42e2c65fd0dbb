/*
 * Callback contract mapping an ElDCSignatureHandlerNeededEvent to an
 * ElDCServerRequestSignatureHandler, or to null as the adapter does.
 */
package com.ellazo.eds.dc.events;

import com.ellazo.eds.dc.handlers.ElDCServerRequestSignatureHandler;

import java.util.EventListener;

public interface ElDCSignatureHandlerNeededListener extends EventListener {
	public ElDCServerRequestSignatureHandler getHandler(ElDCSignatureHandlerNeededEvent event);
}

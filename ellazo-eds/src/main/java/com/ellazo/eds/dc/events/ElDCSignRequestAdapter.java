/*
 * Default ElDCSignRequestListener that returns null instead of result bytes for every event.
 */
package com.ellazo.eds.dc.events;

public class ElDCSignRequestAdapter implements ElDCSignRequestListener {
	public byte[] signRequested(ElDCSignRequestEvent event) { return null; }
}

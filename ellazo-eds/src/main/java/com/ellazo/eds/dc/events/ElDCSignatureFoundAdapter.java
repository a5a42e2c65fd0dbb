/*
 * Default ElDCSignatureFoundListener that returns true, accepting every signature it is shown.
 */
package com.ellazo.eds.dc.events;

public class ElDCSignatureFoundAdapter implements ElDCSignatureFoundListener {
	public boolean acceptSignature(ElDCSignatureFoundEvent event) { return true; }
}

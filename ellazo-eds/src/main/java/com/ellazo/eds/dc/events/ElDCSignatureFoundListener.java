/*
 * Callback contract returning whether the signature described by an ElDCSignatureFoundEvent is
 * accepted.
 */
package com.ellazo.eds.dc.events;

import java.util.EventListener;

public interface ElDCSignatureFoundListener extends EventListener {
	public boolean acceptSignature(ElDCSignatureFoundEvent event);
}

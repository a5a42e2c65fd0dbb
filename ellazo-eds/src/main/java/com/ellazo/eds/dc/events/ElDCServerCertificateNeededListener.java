/*
 * Callback contract that maps an ElDCServerCertificateNeededEvent to a Certificate; the adapter's
 * default answer is null.
 */
package com.ellazo.eds.dc.events;

import java.security.cert.Certificate;
import java.util.EventListener;

public interface ElDCServerCertificateNeededListener extends EventListener {
	public Certificate getCertificate(ElDCServerCertificateNeededEvent event);
}

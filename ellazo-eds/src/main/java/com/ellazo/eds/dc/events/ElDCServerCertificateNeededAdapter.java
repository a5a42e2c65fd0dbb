/*
 * Default ElDCServerCertificateNeededListener that returns null for every event, supplying no
 * certificate.
 */
package com.ellazo.eds.dc.events;

import java.security.cert.Certificate;

public class ElDCServerCertificateNeededAdapter implements ElDCServerCertificateNeededListener {
	public Certificate getCertificate(ElDCServerCertificateNeededEvent event) { return null; }
}

/*
 * Default validator whose isValidCertificate returns false, so every certificate is rejected
 * unless overridden.
 */
package com.ellazo.eds.dc.events;

public class ElDCServerCertificateValidateAdapter implements ElDCServerCertificateValidateListener {

	public boolean isValidCertificate(ElDCServerCertificateValidateEvent event) { return false; }
}

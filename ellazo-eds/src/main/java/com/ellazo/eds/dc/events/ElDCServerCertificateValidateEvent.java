/*
 * Event passed to ElDCServerCertificateValidateListener, pairing one certificate with a list of
 * further certificates. Both are stored as given, so the getters return the caller's own objects.
 */
package com.ellazo.eds.dc.events;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.EventObject;

public class ElDCServerCertificateValidateEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	protected Certificate certificate;
	protected ArrayList<Certificate> otherCertificates;
	
	public ElDCServerCertificateValidateEvent(Object source, Certificate certificate, ArrayList<Certificate> otherCertificates) {
		super(source);
		this.certificate = certificate;
		this.otherCertificates = otherCertificates;
	}
	
	/**
	 * Returns the constructor's certificate argument, exposed under the name signing certificate.
	 */
	public Certificate getSigningCertificate() { return certificate; } 
	public ArrayList<Certificate> getOtherCertificates() { return otherCertificates; }
}

/*
 * Event handed to an ElDCSignRequestListener, with an ElDCSignOperationHandler as its source. It
 * carries the data, a hash algorithm as raw bytes, the requested-certificates option and four
 * parameter lists: signing certificate info, keys, input parameters and output parameters. The
 * listener answers through signRequested, which returns a byte array.
 */
package com.ellazo.eds.dc.events;

import com.ellazo.eds.dc.ElDCRequestedCertificatesOption;
import com.ellazo.eds.dc.handlers.ElDCSignOperationHandler;
import com.ellazo.eds.dc.messages.ElDCMessageParameter;

import java.util.ArrayList;
import java.util.EventObject;

public class ElDCSignRequestEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	
	protected byte[] data;
	protected byte[] hashAlgorithm;
	protected ElDCRequestedCertificatesOption requestedCertificates;
	protected ArrayList<ElDCMessageParameter> signingCertInfo;
	protected ArrayList<ElDCMessageParameter> keys;
	protected ArrayList<ElDCMessageParameter> inputParameters;
	protected ArrayList<ElDCMessageParameter> outputParameters;
	
	/**
	 * Parameter order differs from field order: inputParameters comes before keys. Swapping those
	 * two arguments still compiles, because both are ArrayList<ElDCMessageParameter>.
	 */
	public ElDCSignRequestEvent
	(
		ElDCSignOperationHandler signOperationHandler,
		byte[]                   data,
		byte[]                   hashAlgorithm, 
		ElDCRequestedCertificatesOption requestedCertificates, 
		ArrayList<ElDCMessageParameter> signingCertInfo, 
		ArrayList<ElDCMessageParameter> inputParameters, 
		ArrayList<ElDCMessageParameter> keys, 
		ArrayList<ElDCMessageParameter>outputParameters
	) {
		super(signOperationHandler);
		// Arrays and lists are kept by reference, so changes a listener makes to them are visible
		// to whoever built the event. Adding to outputParameters is one such change.
		this.data = data;
		this.hashAlgorithm = hashAlgorithm;
		this.requestedCertificates = requestedCertificates;
		this.signingCertInfo = signingCertInfo;
		this.inputParameters = inputParameters;
		this.keys = keys;
		this.outputParameters = outputParameters;
	}
	
	public byte[] getData() { 
		return data; 
	}	
	public byte[] getHashAlgorithm() { 
		return hashAlgorithm; 
	}
	public ElDCRequestedCertificatesOption getRequestedCertificates() { 
		return requestedCertificates; 
	}	
	public ArrayList<ElDCMessageParameter> getSigningCertInfo() { 
		return signingCertInfo; 
	}
	public ArrayList<ElDCMessageParameter> getInputParameters() { 
		return inputParameters; 
	}
	public ArrayList<ElDCMessageParameter> getKeys() { 
		return keys; 
	}
	public ArrayList<ElDCMessageParameter> getOutputParameters() { 
		return outputParameters; 
	}
}

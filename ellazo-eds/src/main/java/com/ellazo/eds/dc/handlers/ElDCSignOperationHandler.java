/*
 * Handles the PKCS#7 sign operation of a DC request by passing the signing itself to one
 * registered sign-request listener. process() hands the request's source, hash algorithm,
 * requested certificates, signing certificate info and parameters to sign(). sign() wraps them,
 * with two empty lists, in a single event for the listener. Whatever the listener adds to those
 * lists becomes the response parameters, keys first and then output parameters. A listener must be
 * registered before process() runs, or sign() throws.
 */
package com.ellazo.eds.dc.handlers;

import com.ellazo.eds.dc.ElDCOperation;
import com.ellazo.eds.dc.ElDCRequestedCertificatesOption;
import com.ellazo.eds.dc.ElDCServerException;
import com.ellazo.eds.dc.events.ElDCSignRequestEvent;
import com.ellazo.eds.dc.events.ElDCSignRequestListener;
import com.ellazo.eds.dc.messages.ElDCBaseMessage;
import com.ellazo.eds.dc.messages.ElDCDataMessage;
import com.ellazo.eds.dc.messages.ElDCMessageParameter;
import com.ellazo.eds.dc.messages.ElDCOperationRequestMessage;

import java.util.ArrayList;
import java.util.TooManyListenersException;

/**
 * A sign operation handler: sign() asks its sign-request listener for the signature.
 */
public class ElDCSignOperationHandler extends ElDCOperationHandler
{
	/**
	 * Holds at most one listener; while it is null, sign() cannot produce a signature and throws.
	 */
	protected ElDCSignRequestListener signRequestListener = null;
	/** A signature made elsewhere (PKCS#7) and its signer's certificate (DER). */
	protected byte[] signData = null;
	protected byte[] certData = null;

	/**
	 * Registering the listener already held is accepted again. A different one while another is
	 * held throws TooManyListenersException. Null is ignored and does not clear the slot.
	 */
	public void addSignRequestListener(ElDCSignRequestListener aListener) throws TooManyListenersException
	{
		if(aListener != null)
		{
			if(signRequestListener != null && signRequestListener != aListener)
				throw new TooManyListenersException();
			signRequestListener = aListener;
		}
	}

	/**
	 * Clears the slot only when aListener is the very listener held (reference identity); any
	 * other value, null included, leaves the held listener in place.
	 */
	public void removeSignRequestListener(ElDCSignRequestListener aListener)
	{
		if(signRequestListener == aListener)
			signRequestListener = null;
	}

	public void setSignData(byte[] aSignData)
	{
		signData = aSignData;
	}

	public void setCertData(byte[] aCertData)
	{
		certData = aCertData;
	}

	@Override
	public boolean isOperationSupported(ElDCOperation operation, String operationID)
	{
		// Only DC_PKCS7_SIGN is accepted. An empty acceptedOperationIDs list accepts any operation
		// ID; otherwise operationID must be found by indexOfOperationID.
		return operation == ElDCOperation.DC_PKCS7_SIGN && (acceptedOperationIDs.size() == 0 || indexOfOperationID(operationID) >= 0);
	}

	/**
	 * Signs the request's source; the answer is a data message with the request's ID holding the
	 * signature, with the keys and output parameters as its parameters.
	 */
	@Override
	public ElDCBaseMessage process(ElDCOperationRequestMessage aRequest) throws Exception
	{
		// Start empty and are handed to the listener through the event; whatever it puts into them
		// is read back after sign() returns.
		ArrayList<ElDCMessageParameter> keys = new ArrayList<ElDCMessageParameter>();
		ArrayList<ElDCMessageParameter> outputParameters = new ArrayList<ElDCMessageParameter>();
		byte[] signature = sign(aRequest.getSource(), aRequest.getHashAlgorithm(), aRequest.getRequestedCertificates(),
				aRequest.getSigningCertInfo(), aRequest.getParameters(), keys, outputParameters);
		// Built from the request so it answers under the request's ID; any parameters carried over
		// are cleared next, so the request's own parameters are not echoed back.
		ElDCDataMessage response = new ElDCDataMessage(aRequest);
		response.setData(signature);
		response.getParameters().clear();
		response.getParameters().addAll(keys);
		response.getParameters().addAll(outputParameters);
		return response;
	}

	/**
	 * Asks the sign-request listener; throws when there is none or it returns null.
	 */
	public byte[] sign(byte[] data, byte[] hashAlgorithm,
			ElDCRequestedCertificatesOption requestedCertificates,
			ArrayList<ElDCMessageParameter> signingCertInfo,
			ArrayList<ElDCMessageParameter> inputParameters,
			ArrayList<ElDCMessageParameter> keys,
			ArrayList<ElDCMessageParameter> outputParameters) throws Exception
	{
		byte[] result = null;
		if(signRequestListener != null)
			result = signRequestListener.signRequested(new ElDCSignRequestEvent(this, data, hashAlgorithm, requestedCertificates,
					signingCertInfo, inputParameters, keys, outputParameters));
		// A listener that returns null is treated like no listener at all: both end in
		// ElDCServerException.
		if(result == null)
			throw new ElDCServerException("No signature was provided for the sign request");
		return result;
	}
}

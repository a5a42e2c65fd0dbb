package com.ellazo.eds.dc.handlers;

import com.ellazo.eds.dc.ElDCOperation;
import com.ellazo.eds.dc.messages.ElDCBaseMessage;
import com.ellazo.eds.dc.messages.ElDCOperationRequestMessage;

import java.util.ArrayList;

/**
 * Base of the handlers that the standard server asks to carry out operation requests.
 */
public abstract class ElDCOperationHandler
{
	/** Operation IDs this handler takes; empty means any. */
	protected ArrayList<String> acceptedOperationIDs = new ArrayList<String>();

	protected int indexOfOperationID(String aOperationID)
	{
		return acceptedOperationIDs.indexOf(aOperationID);
	}

	public abstract boolean isOperationSupported(ElDCOperation operation, String operationID);

	/**
	 * Carries out the request and returns the answer message (null: no answer).
	 */
	public abstract ElDCBaseMessage process(ElDCOperationRequestMessage aRequest) throws Exception;
}

/*
 * Runs the server side of an async-state exchange. beginProcess parses a node tree from the input
 * stream, accepts only two root names and wraps the tree in a request object. process then reports
 * the request's parameters to the listener and calls endProcess, which builds one response state
 * per sub-request from that sub-request's trusted state and writes it out. internalProcess answers
 * operation request messages through the first registered operation handler that supports them,
 * and it echoes, drops or rejects other messages by type. Signature handlers are found by name,
 * with a listener as fallback, and each of the three listeners has a single slot.
 */
package com.ellazo.eds.dc;

import com.ellazo.eds.dc.encodings.ElDCEncoding;
import com.ellazo.eds.dc.encodings.ElDCNode;
import com.ellazo.eds.dc.events.ElDCParametersReceivedEvent;
import com.ellazo.eds.dc.events.ElDCParametersReceivedListener;
import com.ellazo.eds.dc.events.ElDCSignatureFoundEvent;
import com.ellazo.eds.dc.events.ElDCSignatureFoundListener;
import com.ellazo.eds.dc.events.ElDCSignatureHandlerNeededEvent;
import com.ellazo.eds.dc.events.ElDCSignatureHandlerNeededListener;
import com.ellazo.eds.dc.handlers.ElDCOperationHandler;
import com.ellazo.eds.dc.handlers.ElDCServerRequestSignatureHandler;
import com.ellazo.eds.dc.messages.ElDCBaseMessage;
import com.ellazo.eds.dc.messages.ElDCBatchMessage;
import com.ellazo.eds.dc.messages.ElDCDataMessage;
import com.ellazo.eds.dc.messages.ElDCErrorMessage;
import com.ellazo.eds.dc.messages.ElDCMessageMDCMessage;
import com.ellazo.eds.dc.messages.ElDCMessageParameter;
import com.ellazo.eds.dc.messages.ElDCOperationRequestMessage;
import com.ellazo.eds.dc.messages.ElDCParametersMessage;
import com.ellazo.eds.utils.ElNameValuePair;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.TooManyListenersException;

public class ElDCStandardServer 
{
	// variables
	protected ArrayList<ElDCOperationHandler> operationHandlers;
	/**
	 * findHandler searches these in insertion order, and the first name match wins.
	 */
	protected ArrayList<ElDCServerRequestSignatureHandler> requestSignatureHandlers;
	protected ElDCServerSecurityParameters securityParameters;
	/**
	 * Each listener field holds one listener. The add methods throw TooManyListenersException when
	 * a different listener is already set.
	 */
	protected ElDCSignatureFoundListener signatureFoundListener = null;
	protected ElDCParametersReceivedListener parametersReceivedListener = null;
	protected ElDCSignatureHandlerNeededListener signatureHandlerNeededListener = null;
	
	// Constructor
	public ElDCStandardServer()
	{
		operationHandlers = new ArrayList<ElDCOperationHandler>();
		requestSignatureHandlers = new ArrayList<ElDCServerRequestSignatureHandler>();
		securityParameters = new ElDCServerSecurityParameters();
	}
	
	/**
	 * Returns the new handler's index. The index shifts if an earlier handler is removed.
	 */
	public int addOperationHandler(ElDCOperationHandler aHandler)
	{
		operationHandlers.add(aHandler);
		return operationHandlers.size() - 1;
	}
	
	public void clearOperationHandlers()
	{
		operationHandlers.clear();
	}
	
	public int getOperationHandlerCount()
	{
		return operationHandlers.size();
	}
	
	public ElDCOperationHandler getOperationHandler(int aIndex)
	{
		return operationHandlers.get(aIndex);
	}
	
	public void removeOperationHandler(ElDCOperationHandler aHandler)
	{
		operationHandlers.remove(aHandler);
	}
	
	public void removeOperationHandler(int aIndex)
	{
		operationHandlers.remove(aIndex);
	}
	
	public int addRequestSignatureHandler(ElDCServerRequestSignatureHandler aHandler)
	{
		// The size before adding equals the index the new handler receives.
		int result = requestSignatureHandlers.size();
		requestSignatureHandlers.add(aHandler);
		return result;
	}

	public void clearRequestSignatureHandlers()
	{
		requestSignatureHandlers.clear();
	}

	/**
	 * The handler name is compared with the signature type ignoring case. aParams is used only by
	 * the listener fallback, and the result is null when nothing matches and no listener is set.
	 */
	public ElDCServerRequestSignatureHandler findHandler(String aSignatureType, ArrayList<ElNameValuePair> aParams)
	{
		for(ElDCServerRequestSignatureHandler handler: requestSignatureHandlers)
		{
			if(handler.getName().equalsIgnoreCase(aSignatureType))
				return handler;
		}
		return getNeededSignatureHandler(aSignatureType, aParams);
	}

	public int getRequestSignatureHandlerCount()
	{
		return requestSignatureHandlers.size();
	}

	public ElDCServerRequestSignatureHandler getRequestSignatureHandler(int aIndex)
	{
		return requestSignatureHandlers.get(aIndex);
	}

	public void removeRequestSignatureHandler(ElDCServerRequestSignatureHandler aHandler)
	{
		requestSignatureHandlers.remove(aHandler);
	}

	public void removeRequestSignatureHandler(int aIndex)
	{
		requestSignatureHandlers.remove(aIndex);
	}

	// property functions
	public ElDCServerSecurityParameters getSecurityParameters()
	{
		return securityParameters;
	}
	
	// event functions
	public void addSignatureFoundListener(ElDCSignatureFoundListener aListener) throws TooManyListenersException
	{
		// A null argument is ignored. Adding the listener already set again is allowed and changes
		// nothing.
		if(aListener != null)
		{
			if(signatureFoundListener != null && signatureFoundListener != aListener)
				throw new TooManyListenersException();
			signatureFoundListener = aListener;
		}
	}
	
	public void removeSignatureFoundListener(ElDCSignatureFoundListener aListener)
	{
		// The slot is cleared only when the given listener is the current one, so removing a
		// different listener has no effect.
		if(signatureFoundListener == aListener)
			signatureFoundListener = null;
	}

	public void addParametersReceivedListener(ElDCParametersReceivedListener aListener) throws TooManyListenersException
	{
		if(aListener != null)
		{
			if(parametersReceivedListener != null && parametersReceivedListener != aListener)
				throw new TooManyListenersException();
			parametersReceivedListener = aListener;
		}
	}
	
	public void removeParametersReceivedListener(ElDCParametersReceivedListener aListener)
	{
		if(parametersReceivedListener == aListener)
			parametersReceivedListener = null;
	}
	
	public void addSignatureHandlerNeededListener(ElDCSignatureHandlerNeededListener aListener) throws TooManyListenersException
	{
		if(aListener != null)
		{
			if(signatureHandlerNeededListener != null && signatureHandlerNeededListener != aListener)
				throw new TooManyListenersException();
			signatureHandlerNeededListener = aListener;
		}
	}
	
	public void removeSignatureHandlerNeededListener(ElDCSignatureHandlerNeededListener aListener)
	{
		if(signatureHandlerNeededListener == aListener)
			signatureHandlerNeededListener = null;
	}

	protected boolean acceptSignature(ElDCSingleServerRequest aRequest, String aSignatureType, ArrayList<ElNameValuePair> aSignatureParams)
	{
		// With no listener set, every signature is accepted; otherwise the listener decides for
		// each signature found in a request.
		return signatureFoundListener == null || signatureFoundListener.acceptSignature(new ElDCSignatureFoundEvent(this, aRequest, aSignatureType, aSignatureParams));
	}
	
	protected void notifyParametersReceived(ArrayList<ElDCMessageParameter> aParams)
	{
		// Nothing is reported without a listener or for a null list.
		if(aParams == null || parametersReceivedListener == null) return;
		parametersReceivedListener.parametersReceived(new ElDCParametersReceivedEvent(this, aParams));
	}

	protected ElDCServerRequestSignatureHandler getNeededSignatureHandler(String aSignatureType, ArrayList<ElNameValuePair> aSignatureParams)
	{
		// Consulted only after no registered handler matched; without a listener the lookup ends
		// in null, and the request then fails with an unsupported signature type.
		return (signatureHandlerNeededListener != null ?
				signatureHandlerNeededListener.getHandler(new ElDCSignatureHandlerNeededEvent(this, aSignatureType, aSignatureParams))
				: null);
	}
	
	// stream processing
	public void process(InputStream aInStream, OutputStream aOutStream, ElDCEncoding aInEncoding, ElDCEncoding aOutEncoding) throws Exception
	{
		// Сервис разбирает пришедший запрос
		ElDCServerRequest request = beginProcess(aInStream, aInEncoding);
		// Передает полученные параметры
		notifyParametersReceived(request.getParameters());
		// The parameters listener therefore runs before any operation handler sees the request.
		endProcess(request, aOutStream, aOutEncoding);
	}

	public void process(InputStream aInStream, OutputStream aOutStream) throws Exception
	{
		process(aInStream, aOutStream, null, null);
	}
	
	public ElDCServerRequest beginProcess(InputStream aStream, ElDCEncoding aEncoding) throws Exception
	{
		ElDCNode root = new ElDCNode();
		root.loadFromStream(aStream, aEncoding);
		String rootName = root.getName();
		// Both names are compared ignoring case; any other root fails before a request object is
		// created.
		if(!rootName.equalsIgnoreCase("SecureBlackboxAsyncStateCollection") &&
		   !rootName.equalsIgnoreCase("SecureBlackboxAsyncState"))
			throw new ElDCServerException(String.format("Unsupported state type: %s", rootName));
		ElDCServerRequest result = new ElDCServerRequest(this, root);
		result.beginProcess();
		return result;
	}

	public ElDCServerRequest beginProcess(InputStream aStream) throws Exception
	{
		return beginProcess(aStream, null);
	}

	public void endProcess(ElDCServerRequest aRequest, OutputStream aStream) throws Exception
	{
		endProcess(aRequest, aStream, null);
	}
	
	public void endProcess(ElDCServerRequest aRequest, OutputStream aStream, ElDCEncoding aEncoding) throws Exception
	{
		// if we have one request only, return only one async state object...
		if(aRequest.getRequestCount() != 1)
		{
			ElDCAsyncStateCollection states = new ElDCAsyncStateCollection();
			for(int i = 0; i < aRequest.getRequestCount(); i++)
			{
				ElDCAsyncState state = new ElDCAsyncState();
				// Responses are built from stateTrusted, so messages whose signature failed never
				// reach operation handlers.
				internalProcess(aRequest.getRequest(i).stateTrusted, state);
				states.add(state);
			}
			ElDCNode node = new ElDCNode();
			states.saveToNode(node);
			node.setName("SecureBlackboxAsyncStateCollection");
			node.saveToStream(aStream, aEncoding);
			return;
		}
		ElDCAsyncState state = new ElDCAsyncState();
		internalProcess(aRequest.getRequest(0).stateTrusted, state);
		ElDCNode node = new ElDCNode();
		state.saveToNode(node);
		node.setName("SecureBlackboxAsyncState");
		node.saveToStream(aStream, aEncoding);
	}

	/**
	 * Fills aOutState from the trusted input in message order. User data is copied first, and the
	 * state type and subtypes are set last.
	 */
	protected void internalProcess(ElDCAsyncState aInState, ElDCAsyncState aOutState) throws Exception
	{
		ElDCBaseMessage responseMessage;
		ElDCBatchMessage inMessages;
		aOutState.setUserData(aInState.getUserData());
		inMessages = aInState.getMessages();
		for(int i = 0; i < inMessages.getCount(); i++)
		{
			ElDCBaseMessage currentMessage = inMessages.getMessage(i);
			if(currentMessage instanceof ElDCOperationRequestMessage)
			{
				// The first handler that supports the operation and ID produces the response. If
				// none supports it, the request gets no response entry at all.
				for(ElDCOperationHandler handler: operationHandlers)
				{
					if(handler.isOperationSupported(
							((ElDCOperationRequestMessage)currentMessage).getOperation(),
							((ElDCOperationRequestMessage)currentMessage).getOperationID()))
					{
						responseMessage = handler.process((ElDCOperationRequestMessage)currentMessage);
						if(responseMessage == null)
							responseMessage = new ElDCBaseMessage(currentMessage);
						aOutState.getMessages().add(responseMessage, false);
						break;
					}
				}
			}
			else if(currentMessage instanceof ElDCMessageMDCMessage)
				aOutState.getMessages().add(currentMessage.clone(), false);
			else if(currentMessage instanceof ElDCDataMessage)
				aOutState.getMessages().add(currentMessage.clone(), false);
			else if(currentMessage instanceof ElDCParametersMessage)
				continue;
			else
			{
				// The test is on the simple class name, so only messages whose runtime class is
				// named exactly ElDCBaseMessage are echoed. Any other type not handled above gets
				// an error message with code 0.
				if(currentMessage.getClass().getSimpleName().equals("ElDCBaseMessage"))
					aOutState.getMessages().add(currentMessage.clone(), false);
				else
				{
					ElDCErrorMessage errMessage = new ElDCErrorMessage();
					errMessage.setErrorCode(0);
					errMessage.setErrorMessage("Unexpected message");
					aOutState.getMessages().add(errMessage, false);
				}
			}
		}
		aOutState.setStateType("standard");
		// Subtypes are appended after whatever aOutState already holds rather than replacing it.
		aOutState.stateSubtypes.addAll(aInState.getStateSubtypes());
	}
}

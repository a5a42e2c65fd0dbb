/*
 * Turns one received async state into the trusted subset of messages the server acts on.
 * beginProcess loads or adopts a state and then calls preprocessState. That method keeps the
 * signature messages the owner accepts and verifies each one by rebuilding the signed bytes from
 * its target messages and passing them to a handler the owner finds; verified targets are copied
 * into stateTrusted. Parameters, requested-certificate options and signing-certificate info are
 * then read from the trusted state. With no accepted signature, the request is rejected if the
 * owner's security parameters require a signature, and otherwise every received message counts as
 * trusted.
 */
package com.ellazo.eds.dc;

import com.ellazo.eds.dc.encodings.ElDCCanonEncoding;
import com.ellazo.eds.dc.encodings.ElDCNode;
import com.ellazo.eds.dc.handlers.ElDCServerRequestSignatureHandler;
import com.ellazo.eds.dc.messages.ElDCBaseMessage;
import com.ellazo.eds.dc.messages.ElDCBatchMessage;
import com.ellazo.eds.dc.messages.ElDCMessageParameter;
import com.ellazo.eds.dc.messages.ElDCOperationRequestMessage;
import com.ellazo.eds.dc.messages.ElDCParametersMessage;
import com.ellazo.eds.dc.messages.ElDCSignatureMessage;
import com.ellazo.eds.utils.ElNameValuePair;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ElDCSingleServerRequest 
{
	// variables
	protected ArrayList<ElDCMessageParameter> parameters;
	/**
	 * state holds the messages as received. stateTrusted is created once, in the constructor, and
	 * filled by preprocessState; the owner's endProcess reads it to build the response.
	 */
	protected ElDCAsyncState state, stateTrusted;
	protected ElDCStandardServer owner;

	// properties variables
	protected ElDCRequestedCertificatesOption requestedCertificates;
	/**
	 * Entries are appended for each operation request message in the trusted state, so several
	 * such messages add up.
	 */
	protected ArrayList<ElDCMessageParameter> signingCertInfo;
	
	// Constructor
	public ElDCSingleServerRequest(ElDCStandardServer aOwner)
	{
		owner = aOwner;
		parameters = new ArrayList<>();
		// Stays in effect until an operation request message in the trusted state overrides it in
		// extractKnownParameters.
		requestedCertificates = ElDCRequestedCertificatesOption.DC_SIGNING_ONLY;
		signingCertInfo = new ArrayList<>();
		state = null;
		stateTrusted = new ElDCAsyncState();
	}

	// getter functions
	public ArrayList<ElDCMessageParameter> getParameters()
	{
		return parameters;
	}
	public ElDCRequestedCertificatesOption getRequestedCertificates()
	{
		return requestedCertificates;
	}
	public ArrayList<ElDCMessageParameter> getSigningCertInfo()
	{
		return signingCertInfo;
	}
	
	// member functions
	protected void beginProcess(ElDCNode aNode) throws Exception
	{
		state = new ElDCAsyncState();
		state.loadFromNode(aNode);
		preprocessState();
	}
	
	/**
	 * Passing true gives this request its own clone, so it does not share the caller's state
	 * object.
	 */
	protected void beginProcess(ElDCAsyncState aState, boolean aCloneState) throws Exception
	{
		if(aCloneState)
			state = aState.clone();
		else
			state = aState;
		preprocessState();
	}

	protected void preprocessState() throws Exception
	{
		ArrayList<ElDCSignatureMessage> signatures = new ArrayList<ElDCSignatureMessage>();
		ElDCBaseMessage message;
		ElDCBatchMessage stateMessages = state.getMessages();
		for(int i = 0; i < stateMessages.getCount(); i++)
		{
			message = stateMessages.getMessage(i);
			// collect signatures
			if(!(message instanceof ElDCSignatureMessage)) continue;
			ElDCSignatureMessage signature = (ElDCSignatureMessage)message;
			// Signatures rejected by the owner's listener are ignored as if absent; with no
			// listener set, the owner accepts all of them.
			if(owner.acceptSignature(this, signature.getSignatureType(), signature.getSignatureParams()))
				signatures.add(signature);
		}
		// extract parameters
		extractParameters(state);
		// This runs before validation so that validateSignature can append verified messages to
		// the trusted state.
		stateTrusted.assign(state, false);
		if(signatures.size() != 0)
		{
			for(int i = 0; i < signatures.size(); i++)
			{
				ElDCSignatureMessage signature = signatures.get(i);
				try
				{
					validateSignature(signature, stateTrusted);
				}
				catch(Exception e)
				{
					// Only a failure of the last accepted signature is rethrown. With two
					// signatures, a failing first one is skipped and its targets are not trusted;
					// only a failure of the second aborts the request.
					if(i == signatures.size() - 1) throw e;
				}
			}
			parameters.clear();
			extractParameters(stateTrusted);
		}
		else
		{
			if(owner.getSecurityParameters().getRequireSignature())
				throw new ElDCServerException("Unsigned request received");
			// there were no signatures, so just consider all messages as trusted
			ElDCBatchMessage trustedMessages = stateTrusted.getMessages();
			// Copies from the received batch, so the trusted state gets every message of every
			// type.
			for(int i = 0; i < stateMessages.getCount(); i++)
				trustedMessages.add(stateMessages.getMessage(i), true);
		}
		// If no trusted operation request message exists, requestedCertificates keeps its
		// DC_SIGNING_ONLY default.
		extractKnownParameters(stateTrusted);
	}
	
	protected void extractParameters(ElDCAsyncState aState)
	{
		ElDCBaseMessage message;
		ElDCBatchMessage messages = aState.getMessages();
		for(int i = 0; i < messages.getCount(); i++)
		{
			message = messages.getMessage(i);
			if(message instanceof ElDCParametersMessage)
				parameters.addAll(message.getParameters());
		}
	}
	
	protected void extractKnownParameters(ElDCAsyncState aState)
	{
		ElDCBaseMessage message;
		ElDCBatchMessage messages = aState.getMessages();
		for(int i = 0; i < messages.getCount(); i++)
		{
			message = messages.getMessage(i);
			if(message instanceof ElDCOperationRequestMessage)
			{
				requestedCertificates = ((ElDCOperationRequestMessage)message).getRequestedCertificates();
				signingCertInfo.addAll(((ElDCOperationRequestMessage)message).getSigningCertInfo());
			}
		}
	}
	
	/**
	 * Each target ID is resolved against the received state, the targets are serialized into one
	 * byte stream, and the handler is asked to check the signature over it. The targets are added
	 * to aTrustedState only after that call returns.
	 */
	protected void validateSignature(ElDCSignatureMessage aSignature, ElDCAsyncState aTrustedState) throws Exception
	{
		ElDCBaseMessage currentMessage;
		ElDCServerRequestSignatureHandler handler = owner.findHandler(aSignature.getSignatureType(), aSignature.getSignatureParams());
		if(handler == null)
			throw new ElDCServerException(String.format("Unsupported signature type (%s)", aSignature.getSignatureType()));
		// extract all messages
		ArrayList<ElDCBaseMessage> signedMessages = new ArrayList<ElDCBaseMessage>();
		for(String currentID: aSignature.getTargets())
		{
			boolean found = false;
			ElDCBatchMessage stateMessages;
			stateMessages = state.getMessages();
			for(int j = 0; j < stateMessages.getCount(); j++)
			{
				currentMessage = stateMessages.getMessage(j);
				if(currentID.equals(currentMessage.getID()))
				{
					signedMessages.add(currentMessage);
					found = true;
					break;
				}
			}
			// A target ID that matches no received message fails the whole signature.
			if(!found)
				throw new ElDCServerException(String.format("Bad signature target %s", currentID));
		}
		String hashAlg = null;
		ArrayList<ElNameValuePair> params = aSignature.getSignatureParams();
		for(ElNameValuePair param: params)
		{
			// The name match ignores case, and the first HashAlg entry wins; a missing or empty
			// value is rejected below.
			if(param.getName().equalsIgnoreCase("HashAlg"))
			{
				hashAlg = param.getValue();
				break;
			}
		}
		if(ElDCUtils.isEmpty(hashAlg))
			throw new ElDCServerException(String.format("Unknown hash algorithm: %s", hashAlg));
		// Sorting by ID makes the signed bytes independent of target order: targets listed as
		// "b","a" are both serialized as "a" first, then "b".
		Collections.sort(signedMessages, new Comparator<ElDCBaseMessage>()
		{
			@Override
			public int compare(ElDCBaseMessage aItem1, ElDCBaseMessage aItem2)
			{
				if(aItem1 == null || aItem2 == null)
					throw new IllegalArgumentException();
				if(aItem1 == aItem2)
					return 0;
				return aItem1.getID().compareTo(aItem2.getID());
			}
		});

		// Each message contributes its ID as UTF-8 followed by the canonical encoding of its node,
		// with no separator, e.g. bytes("a") + enc(a) + bytes("b") + enc(b).
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for(ElDCBaseMessage message: signedMessages)
		{
			byte buffer[] = ElDCUtils.stringToUtf8(message.getID());
			if(buffer != null) stream.write(buffer);
			ElDCNode root = new ElDCNode();
			message.saveToNode(root);
			buffer = ElDCCanonEncoding.getInstance().encodeNode(root);
			if(buffer != null) stream.write(buffer);
		}
		handler.validateSignature(aSignature.getSignature(), stream.toByteArray(), hashAlg, aSignature.getSignatureParams());

		// found and validated a message involved in the signature
		ElDCBatchMessage trustedMessages = aTrustedState.getMessages();
		for(ElDCBaseMessage message: signedMessages)
			trustedMessages.add(message, false);
	}
}

/*
 * Turns a parsed asynchronous-state node into one or more single-request processors held in
 * requests. beginProcess dispatches on the root name: a state collection gives one
 * ElDCSingleServerRequest per loaded state, a lone state of type "standard" gives one, and any
 * other name throws. The accessors read only the first request and fall back to an empty list or
 * DC_NONE when there is none, so they give defaults until beginProcess has added requests.
 */
package com.ellazo.eds.dc;

import com.ellazo.eds.dc.encodings.ElDCNode;
import com.ellazo.eds.dc.messages.ElDCMessageParameter;

import java.util.ArrayList;

/**
 * An internal class that processes an asynchronous request.
 */
public class ElDCServerRequest
{
	protected ElDCStandardServer owner;
	protected ElDCNode root;
	protected ArrayList<ElDCSingleServerRequest> requests;
	
	/**
	 * Static, so the same empty list object is returned by every instance that has no requests.
	 */
	protected static ArrayList<ElDCMessageParameter> dummy = new ArrayList<ElDCMessageParameter>();
	
	public ElDCServerRequest(ElDCStandardServer owner, ElDCNode root) throws ElDCServerException
	{
		if (root == null)
			throw new ElDCServerException("Invalid request");
		
		this.owner = owner;
		this.root = root;
		
		this.requests = new ArrayList<ElDCSingleServerRequest>();
	}
	
	public void clear()
	{
		this.requests.clear();
	}
	
	public int getRequestCount()
	{
		return this.requests.size();
	}
	
	public ElDCSingleServerRequest getRequest(int index)
	{
		return this.requests.get(index);
	}
	
	/**
	 * Only the first request's values are reported, even when a collection produced several
	 * requests.
	 */
	public ArrayList<ElDCMessageParameter> getParameters()
	{
		if (requests.size() == 0)
			return dummy;
		else
			return requests.get(0).getParameters();
	}
	
	public ArrayList<ElDCMessageParameter> getSigningCertInfo()
	{
		if (requests.size() == 0)
			return dummy;
		else
			return requests.get(0).getSigningCertInfo();
	}
	
	public ElDCRequestedCertificatesOption getRequestedCertificates()
	{
		if (requests.size() == 0)
			return ElDCRequestedCertificatesOption.DC_NONE;
		else
			return requests.get(0).getRequestedCertificates();
	}
	
	public void beginProcess() throws Exception
	{
		String rootName = root.getName();
		
		if (rootName.equalsIgnoreCase("SecureBlackboxAsyncStateCollection"))
		{
			beginProcessStates(root);
		}
		else if (rootName.equalsIgnoreCase("SecureBlackboxAsyncState"))
		{
			// States of any type other than "standard" are left unprocessed here.
			String rootType = root.readString("Type", "", false);
			if (rootType.equalsIgnoreCase("standard"))
				beginProcessState(root);
		}
		else
		{
			throw new ElDCServerException(String.format("Unsupported state type: %s", rootName));
		}
	}
	
	protected void beginProcessStates(ElDCNode root) throws Exception
	{
		if (root == null || !root.getName().equalsIgnoreCase("SecureBlackboxAsyncStateCollection"))
			throw new ElDCServerException(String.format("Unsupported state type: %s",
					root == null ? "null" : root.getName()));
		
		ElDCAsyncStateCollection states = new ElDCAsyncStateCollection();
		// The collection loader reads only the first "States" child and drops any state that fails
		// to load, so the count may be lower than the number of state nodes.
		states.loadFromNode(root);
		
		for (int i = 0; i < states.getCount(); i++)
		{
			ElDCSingleServerRequest request = new ElDCSingleServerRequest(owner);
			// Each loaded state object goes to the two-argument overload, while a lone state node
			// is passed directly below.
			request.beginProcess(states.get(i), true);
			requests.add(request);
		}
	}
	
	protected void beginProcessState(ElDCNode root) throws Exception
	{
		if (root == null)
			throw new ElDCServerException(String.format("Unsupported state type: %s", "null"));
		
		if (!root.getName().equalsIgnoreCase("SecureBlackboxAsyncState"))
			throw new ElDCServerException(String.format("Unsupported state type: %s", root.getName()));
		
		// The type is checked here as well, so a direct call with a non-standard state throws
		// instead of being processed.
		String rootType = root.readString("Type", "", false);
		if (!rootType.equalsIgnoreCase("standard"))
			throw new ElDCServerException(String.format("Unsupported state type: %s", rootType));
		
		ElDCSingleServerRequest request = new ElDCSingleServerRequest(owner);
		request.beginProcess(root);
		requests.add(request);
	}
}

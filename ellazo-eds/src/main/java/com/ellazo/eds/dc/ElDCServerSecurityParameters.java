/*
 * Holds one server flag, whether a signature is required, which defaults to false.
 */
package com.ellazo.eds.dc;

public class ElDCServerSecurityParameters
{
	protected boolean requireSignature = false;
	
	public boolean getRequireSignature()
	{
		return this.requireSignature;
	}
	
	public void setRequireSignature(boolean value)
	{
		this.requireSignature = value;
	}
}

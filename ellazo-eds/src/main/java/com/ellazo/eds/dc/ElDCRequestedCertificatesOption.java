package com.ellazo.eds.dc;

/**
 * The {@link com.ellazo.eds.dc.ElDCRequestedCertificatesOption com.ellazo.eds.dc.ElDCRequestedCertificatesOption} 
 * enumeration type specifies how many certificates from the provided certificates
 * chain will be included into the generated message.
 */
public enum ElDCRequestedCertificatesOption 
{
	/** No certificates included in the message. */
	DC_NONE,
	
	/** Only the client certificate included in the message, without any CA certificates. */
	DC_SIGNING_ONLY,
	
	/**
	 * A client certificate and a chain of CA certificates is included into the message, 
	 * top level certificate not included.
	 */
	DC_CHAIN,
	
	/**
	 * The client certificate and all available certificates in the storage or message are included into generated message.
	 */
	DC_ALL_AVAILABLE;
	
	/**
	 * These strings are the ones fromString accepts; keep both methods in step.
	 */
	@Override
	public String toString ()
	{
		switch (this)
		{
			case DC_NONE:
				return "None";
				
			case DC_SIGNING_ONLY:
				return "Signing";
				
			case DC_CHAIN:
				return "Chain";
				
			case DC_ALL_AVAILABLE:
				return "All";
			
			default:
				// Reached only if a constant is added without a matching case here.
				return "Unknown";
		}
	}
	
	public static ElDCRequestedCertificatesOption fromString(String value)
	{
		// Null and unrecognised strings both fall back to DC_NONE, so a misspelt value requests no
		// certificates. Matching ignores case.
		if (value == null)
			return ElDCRequestedCertificatesOption.DC_NONE;
		
		if (value.equalsIgnoreCase("None"))
		{
			return ElDCRequestedCertificatesOption.DC_NONE;
		}
		
		if (value.equalsIgnoreCase("Signing"))
		{
			return ElDCRequestedCertificatesOption.DC_SIGNING_ONLY;
		}
		
		if (value.equalsIgnoreCase("Chain"))
		{
			return ElDCRequestedCertificatesOption.DC_CHAIN;
		}
		
		if (value.equalsIgnoreCase("All"))
		{
			return ElDCRequestedCertificatesOption.DC_ALL_AVAILABLE;
		}
		
		return ElDCRequestedCertificatesOption.DC_NONE;
	}
}

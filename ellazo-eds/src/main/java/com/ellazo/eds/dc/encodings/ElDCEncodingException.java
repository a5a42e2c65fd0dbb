/*
 * Encoding error thrown by the ElDCNode readers when a named node is missing; it sets error code
 * 1024.
 */
package com.ellazo.eds.dc.encodings;

import com.ellazo.eds.dc.ElDCException;

public class ElDCEncodingException extends ElDCException {
	private static final long serialVersionUID = 1L;

	public ElDCEncodingException(String message) {
		super(message);
		this.errorCode = 1024;
	}
}

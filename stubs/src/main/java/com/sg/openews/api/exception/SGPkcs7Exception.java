// Stand-in for the SG OpenEWS crypto API (com.sg.openews.api), written from the project's callers only.
package com.sg.openews.api.exception;

/**
 * Checked exception of the stand-in.
 */
public class SGPkcs7Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public SGPkcs7Exception(String message, Throwable cause) {
		super(message, cause);
	}
}

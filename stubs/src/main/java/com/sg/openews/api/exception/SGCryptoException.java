// Stand-in for the SG OpenEWS crypto API (com.sg.openews.api), written from the project's callers only.
package com.sg.openews.api.exception;

/**
 * Checked exception of the stand-in.
 */
public class SGCryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public SGCryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}

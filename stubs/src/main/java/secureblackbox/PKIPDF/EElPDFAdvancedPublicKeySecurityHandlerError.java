// Stand-in for the SecureBlackbox EElPDFAdvancedPublicKeySecurityHandlerError: an unchecked error with a numeric code.
package secureblackbox.PKIPDF;

public class EElPDFAdvancedPublicKeySecurityHandlerError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public EElPDFAdvancedPublicKeySecurityHandlerError(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}

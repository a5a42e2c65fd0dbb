/*
 * Checked exception for signing failures that carries a numeric error code and, when given, the
 * method name and line where the failure arose. Fields a constructor does not set stay at 0 or the
 * empty string, and getLogMessage joins all of them into one log line.
 */
package com.ellazo.eds;

public class SignException extends Exception {

	private static final long serialVersionUID = 1L;
	protected int errorCode = 0;
	protected String errorMethodName = "";
	protected int errorLineNumber = 0;
	
	public SignException(String message) {
		super(message);
	}
	
	public SignException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}
	
	public SignException(String message, int errorCode, String methodName, int lineNumber) {
		super(message);
		this.errorCode = errorCode;
		this.errorMethodName = methodName;
		this.errorLineNumber = lineNumber;
	}
	
	public SignException(String message, int errorCode, String methodName) {
		super(message);
		this.errorCode = errorCode;
		this.errorMethodName = methodName;
	}
	
	public SignException(String message, String methodName, int lineNumber) {
		super(message);
		this.errorMethodName = methodName;
		this.errorLineNumber = lineNumber;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMethodName() {
		return errorMethodName;
	}
	
	public int getErrorLineNumber() {
		return errorLineNumber;
	}
	
	
	/**
	 * With message "bad path", code 1001, method "doLocalSigning" and no line given, the result is
	 * "bad path[1001],doLocalSigning[line:0]".
	 */
	public String getLogMessage() {
		String logmsg = this.getMessage() + "[" + this.getErrorCode() + "],";
		logmsg += this.getErrorMethodName() + "[line:" + this.getErrorLineNumber() + "]";
		return logmsg;
	}

}

// Stand-in for the SecureBlackbox TSBDCAsyncSignMethod: method of an asynchronous signature (only the constant the project uses).
package secureblackbox.Base;

public enum TSBDCAsyncSignMethod {
	asmPKCS7
}

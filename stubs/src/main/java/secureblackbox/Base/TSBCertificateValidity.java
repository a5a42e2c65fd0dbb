// Stand-in for the SecureBlackbox TSBCertificateValidity: result of a certificate validation (the constants the project uses, and cvOk for a valid certificate).
package secureblackbox.Base;

public enum TSBCertificateValidity {
	cvOk,
	cvInvalid,
	cvStorageError,
	cvChainUnvalidated
}

// Stand-in for the SecureBlackbox TSBCMSAdvancedSignatureValidity: result of a signature validation (only the constants the project uses).
package secureblackbox.Base;

public enum TSBCMSAdvancedSignatureValidity {
	casvValid,
	casvSignatureCorrupted,
	casvSignerNotFound,
	casvIncompleteChain,
	casvBadCountersignature,
	casvBadTimestamp,
	casvCertificateExpired,
	casvCertificateRevoked,
	casvCertificateCorrupted,
	casvUntrustedCA,
	casvRevInfoNotFound,
	casvTimestampInfoNotFound,
	casvFailure,
	casvCertificateMalformed,
	casvUnknown,
	casvChainValidationFailed
}

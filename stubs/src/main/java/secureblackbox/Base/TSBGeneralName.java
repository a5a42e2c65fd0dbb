// Stand-in for the SecureBlackbox TSBGeneralName: type of a general name (only the constants the project uses).
package secureblackbox.Base;

public enum TSBGeneralName {
	gnUnknown,
	gnUniformResourceIdentifier
}

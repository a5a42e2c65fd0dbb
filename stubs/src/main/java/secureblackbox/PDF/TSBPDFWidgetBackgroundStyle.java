// Stand-in for the SecureBlackbox TSBPDFWidgetBackgroundStyle: background of a signature widget (only the constant the project uses).
package secureblackbox.PDF;

public enum TSBPDFWidgetBackgroundStyle {
	pbsNoBackground
}

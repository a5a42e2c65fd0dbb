// Stand-in for the SecureBlackbox asynchronous (remote, two-step) PDF signing behind
// TElPDFDocument.initiateAsyncOperation and completeAsyncOperation.
package secureblackbox.PDF;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import secureblackbox.Base.TElDCAsyncState;
import secureblackbox.Base.TElMemoryStream;
import secureblackbox.PKIPDF.TElPDFAdvancedPublicKeySecurityHandler;

final class PDFAsyncSigning {

	private PDFAsyncSigning() {
	}

	/**
	 * Step 1: the signature's place is reserved and the PDF so written into the document's stream; the state asks for
	 * a PKCS#7 over the SHA-256 hash of the signed byte ranges.
	 */
	static TElDCAsyncState initiate(TElPDFDocument doc, TElMemoryStream stream, TElPDFSignature s) {
		try {
			byte[] prepared = doc.reserve(stream.toByteArray(), s);
			byte[] content = TElPDFDocument.signedContent(prepared, TElPDFDocument.lastByteRange(prepared));
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(content);
			stream.setBytes(prepared);
			return TElDCAsyncState.pkcs7SignRequest(hash);
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new IllegalStateException("stand-in: cannot prepare the signature: " + e.getMessage(), e);
		}
	}

	/**
	 * Step 2: the PKCS#7 of the answer state is checked against the kept place's byte ranges and completed by the
	 * handler (signature timestamp), then written into the kept place of the PDF in the stream. On failure the stream
	 * stays as it was.
	 */
	static void complete(TElMemoryStream stream, TElDCAsyncState state, TElPDFAdvancedPublicKeySecurityHandler handler) {
		byte[] pdf = stream.toByteArray();
		int[] byteRange = TElPDFDocument.lastByteRange(pdf);
		byte[] der = handler.completeExternal(state.getMessageData(), TElPDFDocument.signedContent(pdf, byteRange));
		stream.setBytes(TElPDFDocument.writeContents(pdf, byteRange, der));
	}
}

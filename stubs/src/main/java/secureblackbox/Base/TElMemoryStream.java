// Stand-in for the SecureBlackbox TElMemoryStream: a byte buffer with a position.
package secureblackbox.Base;

import java.util.Arrays;

public class TElMemoryStream {

	private byte[] data = new byte[0];
	private long position;

	public TElMemoryStream() {
	}

	/** A stream holding a copy of buffer[offset, offset+length). */
	public TElMemoryStream(byte[] buffer, int offset, int length) {
		this.data = Arrays.copyOfRange(buffer, offset, offset + length);
	}

	/** Empties the stream. */
	public void clear() {
		data = new byte[0];
		position = 0;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public long getPosition() {
		return position;
	}

	/** A copy of the whole content. */
	public byte[] toByteArray() {
		return data.clone();
	}

	/** Replaces the whole content with a copy of bytes and rewinds. */
	public void setBytes(byte[] bytes) {
		data = bytes.clone();
		position = 0;
	}

	/** Writes buffer[offset, offset+length) at the position, growing the content as needed. */
	public void write(byte[] buffer, int offset, int length) {
		int pos = (int) position;
		if (pos + length > data.length) {
			data = Arrays.copyOf(data, pos + length);
		}
		System.arraycopy(buffer, offset, data, pos, length);
		position = pos + length;
	}
}

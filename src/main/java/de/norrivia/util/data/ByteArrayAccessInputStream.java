package de.norrivia.util.data;

import java.io.ByteArrayInputStream;

/**
 * Class providing additional functions to a ByteArrayInputStream
 */
class ByteArrayAccessInputStream extends ByteArrayInputStream {
	public ByteArrayAccessInputStream(byte[] buf) {
		super(buf);
	}
	public ByteArrayAccessInputStream(byte[] buf, int offset, int length) {
		super(buf,offset,length);
	}
	/**
	 * Return the stored byte array.
	 */
	byte[] getByteArray() {
		// Returns the internal array itself, not a copy, and it may extend beyond the readable
		// offset and length.
		return buf;
	}
	/**
	 * Return the number of bytes the stream holds, read or not.
	 */
	int size() {
		return count;
	}
}

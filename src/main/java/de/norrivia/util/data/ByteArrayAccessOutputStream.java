package de.norrivia.util.data;

import java.io.ByteArrayOutputStream;

/**
 * Class providing additional functions to a ByteArrayOutputStream
 */
public class ByteArrayAccessOutputStream extends ByteArrayOutputStream {
	public ByteArrayAccessOutputStream() {
		super();
	}
	public ByteArrayAccessOutputStream(int size) {
		super(size);
	}
	/**
	 * Return the stored byte array.
	 */
	public byte[] getByteArray() {
		// Returns the internal array, not a copy. Only the first size() bytes are valid, and a
		// later write that grows the buffer replaces the array.
		return buf;
	}
}

package de.norrivia.util.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

class BufferAllInputStreamTest {

	@Test
	void toByteArrayReturnsAllOfAStreamLongerThanItsBuffer() throws Exception {
		byte[] data = new byte[5000];
		new Random(1).nextBytes(data);
		// hands out at most 700 bytes per read, like a network stream
		ByteArrayInputStream in = new ByteArrayInputStream(data) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 700));
			}
		};
		BufferAllInputStream all = new BufferAllInputStream(in);
		assertArrayEquals(data, all.toByteArray());
		assertArrayEquals(data, all.readAllBytes());
		// also once the stream has been read
		assertArrayEquals(data, all.toByteArray());
	}
}

package com.pelvaro.client.module.vd.audio;

import java.io.IOException;
import java.io.InputStream;

// An InputStream that is fed through write(). Data is kept in a fixed-size
// ring buffer; readers block until data arrives and writers block until
// there is free space. Once closed, reads throw an IOException.

public final class AudioInputBuffer extends InputStream {
	private static final int BUFFER_SIZE = 4096;
	byte[] buffer = new byte[BUFFER_SIZE];
	int readPos;
	int writePos;
	int count;

	/**
	 * This is not synchronized, so callers outside the lock may see a stale count.
	 */
	public int available() {
		return count;
	}

	/**
	 * Wakes blocked readers and writers. Later reads throw an IOException, and pending writes stop
	 * without storing their remaining data.
	 */
	public synchronized void close() {
		reset();
		buffer = null;
		notifyAll();
	}

	public boolean markSupported() {
		return false;
	}

	public synchronized int read() throws IOException {
		// As long as there's no data to read and the buffer is open, block
		while (available() < 1 && buffer != null) {
			try {
				wait();
			} catch (InterruptedException ie) {
				break;
			}
		}
		if (buffer == null)
			throw new IOException();
		byte returnValue = buffer[readPos++];
		if (readPos == BUFFER_SIZE)
			readPos = 0;
		count--;
		notify();
		return returnValue & 0xFF;
	}

	public synchronized int read(byte b[], int off, int len) throws IOException {
		// As long as there's no data to read and the buffer is open, block
		while (available() < 1 && buffer != null) {
			try {
				wait();
			} catch (InterruptedException ie) {
				break;
			}
		}
		if (buffer == null)
			throw new IOException();

		// Read as much as we can up to what was asked for
		int canRead = Math.min(len, available());
		if (canRead > 0) {
			// A read that wraps is split in two. With readPos 4000 and canRead 200, 96 bytes come
			// from the end, 104 from the start, and readPos ends at 104.
			if (canRead > (BUFFER_SIZE - readPos)) {
				int toEnd = BUFFER_SIZE - readPos;
				System.arraycopy(buffer, readPos, b, off, toEnd);
				readPos = canRead - toEnd;
				System.arraycopy(buffer, 0, b, off + toEnd, readPos);
			} else {
				System.arraycopy(buffer, readPos, b, off, canRead);
				readPos += canRead;
				readPos %= BUFFER_SIZE;
			}
			count -= canRead;
		}
		// Wakes a writer that is waiting for free space.
		notify();
		return canRead;
	}

	public synchronized void reset() {
		readPos = writePos = count = 0;
	}

	public synchronized long skip(long n) {
		long skipped = Math.min(n, available());
		if (skipped > (BUFFER_SIZE - readPos))
			readPos = (int) skipped - (BUFFER_SIZE - readPos);
		else {
			readPos += skipped;
			readPos %= BUFFER_SIZE;
		}
		count -= skipped;
		notify();
		return skipped;
	}

	public void write(byte[] array) {
		write(array, 0, array.length);
	}

	public synchronized void write(byte[] array, int offset, int length) {
		while (length > 0) {
			// Space is counted only up to the end of the array, so a write that wraps takes two
			// passes of this loop.
			while (writableSpace() < 1) {
				try {
					if (buffer == null)
						break;
					wait();
				} catch (InterruptedException ie) {
					if (buffer == null)
						break;
				}
			}
			if (buffer == null)
				break;
			int canWrite = writableSpace();
			if (canWrite > length)
				canWrite = length;
			copyIntoBuffer(array, offset, canWrite);
			length -= canWrite;
			offset += canWrite;
			notify();
		}
	}

	// Free space that can be written without wrapping past the buffer end
	private int writableSpace() {
		// With writePos 4000 and count 100, 3996 bytes are free but only 96 are contiguous, so 96
		// is returned.
		int max = BUFFER_SIZE - count;
		int toEnd = BUFFER_SIZE - writePos;
		if (toEnd < max)
			max = toEnd;
		return max;
	}

	private void copyIntoBuffer(byte[] array, int offset, int length) {
		if (buffer == null)
			return;
		System.arraycopy(array, offset, buffer, writePos, length);
		writePos += length;
		if (writePos >= BUFFER_SIZE)
			writePos -= BUFFER_SIZE;
		count += length;
	}
}

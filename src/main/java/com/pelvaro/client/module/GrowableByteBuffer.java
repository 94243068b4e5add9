/*
 * Byte array whose content is kept aligned to the end, with position marking the current front.
 * ensureCapacity reallocates by adding room at the front and shifts position by the same amount.
 */
package com.pelvaro.client.module;

class GrowableByteBuffer
{
	private static final int	GROW_STEP	= 10;

	private byte				buffer[];
	private int					position;

	GrowableByteBuffer(byte[] startBuffer, int pos) {
		buffer = startBuffer;
		position = pos;
	}

	void ensureCapacity(int size) {
		int avail = buffer.length - 1 - position;
		// Grows when fewer than size bytes lie at or below position. For example, with length 20,
		// position 5 and size 8, it adds (8 / 10 + 1) * 10 = 10 bytes, copies the old 20 bytes to
		// indexes 10..29 and moves position to 15.
		if ( position + 1 < size ) {
			int needed = size / GROW_STEP + 1;
			byte newBuffer[] = new byte[buffer.length + needed * GROW_STEP];
			int newposition = newBuffer.length - avail - 1;
			int lengthdiff = newBuffer.length - buffer.length;
			System.arraycopy(buffer, 0, newBuffer, lengthdiff,
					buffer.length);
			buffer = newBuffer;
			position = newposition;
		}
	}

	byte[] getBuffer() {
		return buffer;
	}

	int getPosition() {
		return position;
	}

	void setPosition(int newpos) {
		position = newpos;
	}
}

package com.pelvaro.client.upd.datatypes;

abstract class BitExpander {

	private BitExpander() {
		// prevent instantiation
	}

	/*
	 * Expands every source byte into eight destination bytes, one per bit
	 * (most significant first), each set to 0 or 1. Bytes after the lowest set
	 * bit of a source byte are left untouched.
	 */
	public static byte[] expandBits(byte[] destination, byte[] primitive) {
		int counter = 0;
		int currentByte = 0;
		int byteStart = 0;

		while (counter < primitive.length) {
			byte current = primitive[counter];
			while (current != 0) {
				destination[currentByte++] = (byte) ((current & 128) >> 7);
				// Casting back to byte drops the shifted-out bit, so at most eight passes run;
				// 0x50 writes 0,1,0,1.
				current = (byte) (current << 1);
			}
			counter++;
			byteStart += 8;
			// Destination needs eight bytes for every source byte.
			currentByte = byteStart;
		}
		return destination;
	}

}

/*
 * Converts 8-bit unsigned PCM bytes into mu-law bytes, one output byte per input byte.
 */
package com.pelvaro.client.module.virtualdriver.audio;

class MuLawCodec {
	MuLawCodec() {
	}

	public static final byte[] encode(byte samples[]) {
		return encode(samples, 0, samples.length);
	}

	/**
	 * The result has length end and fills only positions start to end - 1, leaving earlier slots
	 * zero, so callers can keep their original offset.
	 */
	public static final byte[] encode(byte samples[], int start, int end) {
		byte encoded[] = new byte[end];
		for (int k = start; k < end; k++) {
			// Flipping the top bit makes the unsigned byte signed, and shifting it into the high
			// byte gives a 16-bit sample.
			byte unsignedSample = (byte) (samples[k] ^ 0x80);
			short sample = (short) ((unsignedSample & 0xff) << 8 | 0);
			int sign = 0;
			if (sample < 0) {
				sign = 128;
				sample = (short) -sample;
			}
			// For input byte 0 the sample is -32768, which negating leaves unchanged. Adding the
			// 132 bias keeps it negative, so the clamp below turns it into 32767.
			sample = (short) (sample + 132);
			if (sample < 0)
				sample = 32767;
			// The table is indexed by bits 7 to 14 of the biased magnitude, and one is subtracted
			// from the entry to get the exponent. The mantissa is the four bits starting at bit
			// exponent+3.
			byte exponent = (byte) (ulawTable[sample >>> 7 & 255] - 1);
			byte mantissa = (byte) (sample >> exponent + 3 & 15);
			// Sign, exponent and mantissa are packed into one byte, and then all of its bits are
			// inverted.
			encoded[k] = (byte) (~(byte) (sign | exponent << 4 | mantissa) & 255);
		}

		return encoded;
	}

	static byte ulawTable[] = {
			0, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4,
			5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
			6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
			6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
			7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 };
}

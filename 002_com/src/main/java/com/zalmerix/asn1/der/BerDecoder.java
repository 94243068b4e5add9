package com.zalmerix.asn1.der;

import com.pelvaro.zalmerix.net.crypto.cert.EncodingException;

/**
 * Decodes BER encoded elements against a template.
 */
public class BerDecoder {
	/**
	 * At most 32 offsets can be recorded; a template that records more goes past the end of the
	 * array.
	 */
	private int[] positions = new int[32];
	private byte[] data;
	private int offset;
	private int remaining;

	/**
	 * Reads the tag and length of the element starting at offs.
	 *
	 * @param inn
	 *            the encoded data
	 * @param offs
	 *            the start of the element
	 *
	 * @return the header, holding the tag, the offset of the contents and
	 *         their length
	 */
	public static DerHeader readHeader(byte[] inn, int offs)
			throws EncodingException {
		// Multi-byte tag numbers (low five bits all set) are not supported.
		if ((inn[offs] & 0x1f) == 0x1f) {
			throw new EncodingException(
					"Unimplemented BER encoding method");
		} else {
			int tag = inn[offs++];
			byte ch = inn[offs++];
			int len;

			if ((ch & 0x80) != 0) {
				// ch - -256 is ch + 256, the unsigned byte; 0x81 or 0x82 means one or two length
				// bytes follow.
				int lenBytes = ch - -256;

				if (lenBytes == 0x80) {
					throw new EncodingException(
							"Unimplemented BER encoding method -- indefinite length encoding");
				} else if (lenBytes > 0x82) {
					throw new EncodingException(
							"Unimplemented BER encoding method -- element too long");
				} else {
					// Adding 256 when the top bit is set reads the byte as unsigned, the same as
					// masking with 0xFF.
					len = inn[offs++];

					if ((len & 0x80) != 0) {
						len -= -256;
					}

					if (lenBytes == 0x82) {
						int l2 = inn[offs++];

						if ((l2 & 0x80) != 0) {
							l2 -= -256;
						}

						len = (len << 8) | l2;
					}
				}
			} else {
				// Short form: the byte itself is the length, from 0 to 127.
				len = ch;
			}

			if ((tag & 0x80) != 0) {
				tag -= -256;
			}

			return new DerHeader(tag, offs, len);
		}
	}

	/**
	 * Sets the data attribute of the BerDecoder object
	 *
	 * @param inn
	 *            The new data value
	 * @param length
	 *            the length available for the element
	 * @param toffs
	 *            the start of the element
	 */
	public void setData(byte[] inn, int length, int toffs)
			throws EncodingException {
		this.data = inn;

		DerHeader hdr = readHeader(inn, toffs);

		offset = hdr.getOffset();
		remaining = hdr.getLength();

		// The element must end within length bytes of the start of inn, not within length bytes of
		// toffs.
		if ((offset + remaining) > length) {
			throw new EncodingException(
					"BER encoding failure -- object too long");
		}
	}

	/**
	 * Walks the elements inside the element at toffs following the
	 * template. From index 1 on, the template holds pairs of an expected
	 * tag and flags: flag 2 makes the element required, flag 1 records
	 * its offset (0 if absent).
	 */
	public void parseTemplate(byte[] template, byte[] inn, int length,
			int toffs) throws EncodingException {
		int x;
		int ctr = 0;
		int hctr = 0;
		DerHeader hdr;

		hdr = BerDecoder.readHeader(inn, toffs);

		if ((hdr.getOffset() + hdr.getLength()) > length) {
			throw new EncodingException(
					"BER encoding failure -- object too long");
		}

		this.setData(inn, length, toffs);

		// Reads the first inner element; empty contents give tag -1, as at the end of the walk.
		if (remaining > 0) {
			hdr = BerDecoder.readHeader(inn, offset);
		} else {
			hdr.setTag(-1);
		}

		// Template index 0 is skipped, and the pairs begin at index 1.
		ctr++;

		while (ctr < template.length) {
			x = template[ctr++];

			if ((x & 0x80) != 0) {
				x -= -256;
			}

			// The flag is at template[ctr] because ctr already moved past the tag byte.
			if (((template[ctr] & 2) != 0) && (x != hdr.getTag())) {
				throw new EncodingException("BER encoding failure");
			}

			if ((template[ctr] & 1) != 0) {
				positions[hctr++] = 0;

				if (x == hdr.getTag()) {
					positions[hctr - 1] = offset;
				}
			}

			if (x == hdr.getTag()) {
				this.advance();

				if (remaining > 0) {
					hdr = BerDecoder.readHeader(inn, offset);
				} else {
					// Tag -1 matches no template entry, so the remaining optional entries record 0
					// and any required one fails.
					hdr.setTag(-1);
				}
			}

			ctr++;
		}
	}

	/**
	 * Moves past the current element.
	 */
	public void advance() throws EncodingException {
		DerHeader x2 = BerDecoder.readHeader(data, offset);

		// The element must lie inside the region still left, or the walk would leave the outer
		// element.
		if ((x2.getOffset() + x2.getLength()) > (offset + remaining)) {
			throw new EncodingException("BER encoding failure");
		}

		remaining -= ((x2.getOffset() + x2.getLength()) - offset);
		offset = x2.getOffset() + x2.getLength();
	}

	/**
	 * Returns a recorded element offset.
	 *
	 * @param x
	 *            int
	 *
	 * @return int
	 */
	public int getPosition(int x) {
		// The index counts only template entries with flag 1, in template order.
		return positions[x];
	}

	/**
	 * Gets the offset attribute of the BerDecoder object
	 *
	 * @return The offset value
	 */
	public int getOffset() {
		return offset;
	}
}

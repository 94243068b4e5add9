package com.pelvaro.client.module.vd.thinwire;

import java.io.IOException;
import java.net.ProtocolException;

/** Reader for cache-based pattern orders.
 * Each call of {@link #readOrder} reads one order.  Direct orders
 * only yield a value in {@link #directValue}; pattern orders are
 * decoded into {@link #screenBuffer}, with cached pattern data taken
 * from the glyph caches of the {@link BitmapCache}.
 **/
final class CacheOrderReader {
	/** Reader for the order stream. */
	private BitReader reader;

	/**
	 * Cache holding {@code glyphCache1} and {@code glyphCache2}, which
	 * store pattern data read from the {@link #reader}.
	 */
	private BitmapCache cache;

	/** Lookup tables for decoding two pixels per pattern byte. */
	private byte[][] lookupTables;

	/** Pattern type identifier */
	private static final int TYPE_ZERO = 0;
	/** Pattern type identifier */
	private static final int TYPE_ONE = 1;
	/** End-of-update opcode */
	private static final int ORDER_END = 142;
	/** Largest direct opcode value */
	private static final int MAX_DIRECT_CODE = 9;
	/** First opcode of the second direct opcode range */
	private static final int CACHE_BASE = 128;
	/** Last opcode of the second direct opcode range */
	private static final int CACHE_LAST = 137;
	/** Opcode followed by a byte holding the direct value */
	private static final int EXTENDED_CODE = 141;
	/** Highest opcode referring to an already cached pattern */
	private static final int MAX_CACHE_CODE = 127;
	/** Opcode for an order carrying its pattern inline */
	private static final int ORDER_SPECIAL = 143;
	/** Flag showing that pattern data follows */
	private static final int FLAG_SET = 128;
		
	/** Flag value selecting full colour patterns */
	private static final int FLAG_ROW_BIT = 64;
	/** Offset subtracted from opcodes to get the cache index */
	private static final int OFFSET_BASE = 16;
	/** Mask of the pattern type flags */
	private static final int OFFSET_MAX = 80;

	/** Length of a pattern with two pixels per byte */
	private static final int HALF_SIZE = 32;

	/** Two-colour pattern from glyph cache 1 */
	private static final byte TAG_NONE = 0;
	/** Pattern from glyph cache1 */
	private static final byte TAG_CACHE_A = 64;
	/** Pattern from glyph cache2 */
	private static final byte TAG_CACHE_B = -128;
	/** Fourth pattern tag */
	private static final byte TAG_CACHE_C = -64;

	/** Special pattern cache index */
	private static final int SPECIAL_INDEX = 0x70;
	/** Second special pattern cache index */
	private static final int SPECIAL_INDEX_ALT = 0x71;

	/**
	 * Set by {@link #readOrder} to true if the order is a 'direct'
	 * order (opcodes 0-9, 128-137 and 141).
	 */
	boolean isDirect;

	/** Value of the last direct order, valid if {@link #isDirect} is set. */
	int directValue;
	
	/** Cache index of the last pattern order, valid if {@link #isDirect}
	 *  is not set.
	 */
	int cacheIndex;
		
	/**
	 * Output buffer holding 64 decoded bytes per cache index, updated
	 * by {@link #readOrder} for pattern orders.
	 **/
	byte[] screenBuffer = new byte[7232];

	/** Order info array, five bytes per cache index */
	private byte[] orderInfo = new byte[565];
	
	/** Temporary buffer for pattern data read from the stream */
	private byte[] tempBuffer = new byte[64];

	/** Glyph cache 1 */
	private byte[] glyphCache1;
	/** Glyph cache 2 */
	private byte[] glyphCache2;

	/** Computed offset in corresponding cache */
	private final int[] outOffset = new int[1];

	/**
	 * Constructor.
	 * @param reader bit reader.
	 * @param cache bitmap cache.
	 * @param lookupTables lookup tables
	 */
	CacheOrderReader(final BitReader reader, final BitmapCache cache,
		final byte[][] lookupTables) {
		this.reader = reader;
		this.cache = cache;
		this.glyphCache1 = cache.getIndexBuffer();
		this.glyphCache2 = cache.getDataBuffer();
		this.lookupTables = lookupTables;
	}
	
	
	boolean readOrder() throws IOException {
		int offset = 0;
		boolean fullColor = true;
		boolean halfSize = false;
		final int opcode = reader.readByte() & 0xff;

		if (opcode == ORDER_END) {
			return false;
		}

		if (opcode <= MAX_DIRECT_CODE) {
			isDirect = true;
			directValue = opcode;
			return true;
		}

		if (opcode >= CACHE_BASE && opcode <= CACHE_LAST) {
			isDirect = true;
			directValue = opcode + (128 - 10);
			return true;
		}

		if (opcode == EXTENDED_CODE) {
			final int value = reader.readByte() & 0xff;
			isDirect = true;
			directValue = value;
			return true;
		}

		if (opcode <= MAX_CACHE_CODE) {
			if (opcode < OFFSET_BASE) {
				throw new ProtocolException("Bad pattern order: " + opcode);
			}
			isDirect = false;
			cacheIndex = opcode - OFFSET_BASE;
			return true;
		}

		final int mask;
		if (opcode == ORDER_SPECIAL) {
			mask = SPECIAL_INDEX;
		} else {
			mask = (opcode & 0x7f) - OFFSET_BASE;
		}
		if (mask < 0 || (mask + 1) * 5 > orderInfo.length ||
			(mask + 1) << 6 > screenBuffer.length) {
			throw new ProtocolException("Bad pattern order: " + opcode);
		}

		int flags = reader.readByte() & 0xff;

		final boolean hasData = mask == SPECIAL_INDEX ||
			((flags & FLAG_SET) != 0);

		final byte tag;
		if ((flags & 0x50) != FLAG_ROW_BIT) {
			fullColor = false;
			flags &= 0xf3;
			if ((flags & 0x10) == 0) {
				tag = TAG_CACHE_A;
				halfSize = true;
			} else {
				tag = TAG_NONE;
			}
		} else {
			tag = TAG_CACHE_B;
		}

		final int infoPos = mask * 5;
		orderInfo[infoPos] = tag;

		if (mask != SPECIAL_INDEX) {
			final int index = flags & 0x0f;
			orderInfo[infoPos] |= index;
			offset = index << 8 | (reader.readByte() & 0xff);
			if (!fullColor &&
				(offset << 5) + (halfSize ? HALF_SIZE : 8) > glyphCache1.length) {
				throw new ProtocolException(
					"Bad pattern cache offset: " + offset);
			}
			orderInfo[infoPos + 1] = (byte) offset;
		}

		// Two-colour patterns carry their two colours
		if (!fullColor && !halfSize) {
			orderInfo[infoPos + 2] = reader.readByte();
			orderInfo[infoPos + 3] = reader.readByte();
		}

		if ((flags & 0x20) != 0) {
			orderInfo[infoPos + 4] = (byte) (reader.readByte() & 0x3f);
		} else {
			orderInfo[infoPos + 4] = 0;
		}

		if (hasData) {
			final int dataLen =
				fullColor ? 64: halfSize ? 32: 8;
			reader.readBytes(tempBuffer, 0, dataLen);
			if (mask != SPECIAL_INDEX) {
				if (fullColor) {// cache B
					final int cOffset =
						cache.writeNode(offset, 2, 64, offset);
					System.arraycopy(
						tempBuffer, 0, glyphCache2, cOffset, 64);
					cache.commitNode(64);
				} else {
					System.arraycopy(tempBuffer, 0, glyphCache1, offset << 5, dataLen);
				}
			}
		}
		renderOrder(mask);
		return true;
	}


	private void renderOrder(int mask) {
		int srcPos = 0;
		byte[] src = null;
		isDirect = false;
		cacheIndex = mask;

		int dstPos = mask << 6;
		int offset = mask * 5;

		// The special order's pattern is held in the temporary buffer
		if (mask == SPECIAL_INDEX) {
			src = tempBuffer;
			srcPos = 0;
		}

		if ((orderInfo[offset] & ~0x3f) == TAG_CACHE_B) { // cache B
			if (mask != SPECIAL_INDEX) {
				src = glyphCache2;
				final int index = (orderInfo[offset + 1] & 0xff) +
					((orderInfo[offset] & 0x0f) << 8);
				srcPos = cache.readNode(index, 2, outOffset, 0x00);
			}
			// optimized case: no shift needed at all
			if (orderInfo[offset + 4] == 0) {
				System.arraycopy(src, srcPos, screenBuffer, dstPos, 64);
				return;
			}

			final int xshift = orderInfo[offset + 4] & 7;
			int yshift = (orderInfo[offset + 4] & 0x38) >> 3;
			for (int i = 0; i < 8; i++) {
				final int patSrc = srcPos + (((8 - yshift) % 8) << 3);
				System.arraycopy(
					src, patSrc + ((8 - xshift) % 8), screenBuffer, dstPos,
					xshift);
				dstPos += xshift;
				System.arraycopy(
					src, patSrc, screenBuffer, dstPos, 8 - xshift);
				dstPos += 8 - xshift;
				yshift = yshift == 0 ? 7: yshift - 1;
			}
		} else if ((orderInfo[offset] & ~0x3f) == TAG_CACHE_A) { // cache A, two pixels per byte
			if (mask != SPECIAL_INDEX) {
				src = glyphCache1;
				srcPos = ((orderInfo[offset + 1] & 0xff) +
					((orderInfo[offset] & 0x0f) << 8)) << 5;
			}

			final int xshift = orderInfo[offset + 4] & 7;
			int yshift = (orderInfo[offset + 4] & 0x38) >> 3;
			final byte[] table1 = lookupTables[1];
			final byte[] table0 = lookupTables[0];
			for (int i = 0; i < 8; i++) {
				final int patSrc = srcPos + (((8 - yshift) % 8) << 2);
				int k = (8 - xshift) % 8;
				int index = xshift;
				while (index-- > 0) {
					byte b;
					if ((k & 1) == 0) {
						b = table1[0xff & src[patSrc + (k++ >>> 1)]];
					} else {
						b = table0[0xff & src[patSrc + (k++ >>> 1)]];
					}
					screenBuffer[dstPos++] = b;
				}
				k = 0;
				index = 8 - xshift;
				while (index-- > 0) {
					byte b;
					if ((k & 1) == 0) {
						b = table1[0xff & src[patSrc + (k++ >>> 1)]];
					} else {
						b = table0[0xff & src[patSrc + (k++ >>> 1)]];
					}
					screenBuffer[dstPos++] = b;
				}
				yshift = yshift == 0 ? 7: yshift - 1;
			}
		} else if ((orderInfo[offset] & ~0x3f) == TAG_NONE) {
			if (mask != SPECIAL_INDEX) {
				src = glyphCache1;
				srcPos = ((orderInfo[offset + 1] & 0xff) +
					((orderInfo[offset] & 0x0f) << 8)) << 5;
			}

			final int xshift = orderInfo[offset + 4] & 7;
			int yshift = (orderInfo[offset + 4] & 0x38) >> 3;
			final byte onColor = orderInfo[offset + 2];
			final byte offColor = orderInfo[offset + 3];
			for (int i = 8; i > 0; --i) {
				final byte bits = src[srcPos + ((8 - yshift) % 8)];
				int tmp = (8 - xshift) % 8;
				// Build and execute a bitmask
				for (int mask0 = 128 >> tmp; mask0 != 0; mask0 >>= 1) {
					screenBuffer[dstPos++] =
						(bits & mask0) == 0 ? offColor: onColor;
				}

				int mask0 = 128;
				for (tmp = (8 - xshift) % 8; tmp > 0; tmp--) {
					screenBuffer[dstPos++] =
						(bits & mask0) == 0 ? offColor: onColor;
					mask0 >>= 1;
				}
				yshift = yshift == 0 ? 7: yshift - 1;
			}
		}
	}
}

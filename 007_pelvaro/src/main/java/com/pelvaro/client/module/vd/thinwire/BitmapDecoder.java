package com.pelvaro.client.module.vd.thinwire;

import java.io.IOException;
import java.net.ProtocolException;

/** Base for bitmap decoder classes.  There is one BitmapDecoder
 * subclass per input data format.  Decoder objects are kept in a
 * pool and reused; all decoding state is held in protected fields of
 * this base class and its subclasses. */
public abstract class BitmapDecoder {
	/** Bitmap width in pixels */
	protected int width;
	/** Bitmap height in pixels */
	protected int height;
	/** Bitmap width in 8 bit bytes */
	protected int rowBytes;
	/** Pixel size in bits */
	protected int bitsPerPixel;
	/** Input data stream */
	protected ThinwireStreamReader stream;
	/** Next pixel position */
	protected int pixelPos;
	/** Total pixel count */
	protected int pixelCount;
	/** Current run length */
	protected int runLength;
	/** Current raw pixel count */
	protected int codeCount;
	/** Run fill mode, as opposed to copy mode */
	protected boolean fillMode;

	/** First code bit mask */
	protected static final int HIGH_BIT = 0x80;
	/** Base code for short runs */
	protected static final int SHORT_RUN_BASE = 120;
	/** Variable length code extension flag */
	protected static final int CODE_EXTEND_RUN = 7;
	/** Run length code extension bits */
	protected static final int CODE_EXTEND_BITS = 14;
	/** Run length code mask */
	protected static final int RUN_MASK = 15;
	/** Variable length run extension flag */
	protected static final int FORMAT_EXTEND = 6;
	/** Raw pixel count extension flag */
	protected static final int FORMAT_EXTEND_RAW = FORMAT_EXTEND + 1;

	
	/** Test whether a decoder type decodes to byte sized pixels,
	 * that is whether it lies below the sixteen bit format.
	 * @param format decoder type
	 * @return true for the byte sized formats */
	public static boolean isValidFormat(final int format) {
		// Types 0 to 3 (none, mono, four bit, eight bit) give true; the sixteen and twenty-four
		// bit types and everything above them give false.
		return format >= TYPE_SIXTEEN_BIT ? false : true;
	}
	
	
	/** Decoder types. */
	private static final int TYPE_NONE = 0;
	private static final int TYPE_MONO = 1;
	private static final int TYPE_FOUR_BIT = 2;
	private static final int TYPE_EIGHT_BIT = 3;
	private static final int TYPE_SIXTEEN_BIT = 4;
	private static final int TYPE_TWENTY_FOUR_BIT = 5;
	private static final int TYPE_RESERVED = 6;
	private static final int TYPE_LIMIT = 7;

	/** Data size below which the whole bitmap is read as raw pixels */
	private static final int GROUP_SIZE = 32;
	

	/** Allocate a suitable decoder of the required type from the
	 * pool if one is available, or a new one otherwise.
	 * Return null for bad type codes */
	private static final BitmapDecoder takeFromPool(final int type) {
		// The slot is read and cleared under the lock, so two threads never receive the same
		// pooled decoder; each type's slot holds at most one decoder.
		BitmapDecoder decoder;
		synchronized (decoderPool) {
			decoder = decoderPool[type];
			decoderPool[type] = null;
		}
		if (decoder != null) {
			return decoder;
		}
		// Mono and four bit share the packed decoder class, and sixteen and twenty-four bit share
		// the true colour class. Types 0 and 6 give null.
		switch (type) {
			case TYPE_MONO:
				return new PackedBitmapDecoder();
			case TYPE_FOUR_BIT:
				return new PackedBitmapDecoder();
			case TYPE_EIGHT_BIT:
				return new EightBitDecoder();
			case TYPE_SIXTEEN_BIT:
				return new TrueColorDecoder();
			case TYPE_TWENTY_FOUR_BIT:
				return new TrueColorDecoder();
			default:
				return null;
		}
	}

	
	/** Pool of decoder objects */
	private static final BitmapDecoder[] decoderPool =
		new BitmapDecoder[TYPE_LIMIT];


	/** Decode compressed bitmap data using a designated decoder.  This
	 * method is used for formats with one byte decoded pixels.
	 * @param format decoder type
	 * @param width bitmap width in pixels
	 * @param height bitmap height in pixels
	 * @param stream data input stream 
	 * @param data output bitmap array
	 * @throws IOException */
	public static final void decodeByteBitmap(final int format,
		final int width, final int height, final ThinwireStreamReader stream,
		final byte[] data) throws IOException {
		// Compute row size for byte bitmaps according to format
		int rowBytes = 0;
		int bitsPerPixel = 0;
		switch (format) {
			case TYPE_MONO:
				// Rows are padded to whole bytes: a width of 13 gives (13 + 7) / 8 = 2 bytes in
				// mono and (13 + 1) / 2 = 7 bytes in four bit.
				rowBytes = (width + 7) / 8;
				bitsPerPixel = 1;
				break;
			case TYPE_FOUR_BIT:
				rowBytes = (width + 1)/ 2;
				bitsPerPixel = 4;
				break;
			case TYPE_EIGHT_BIT:
				rowBytes = width;
				bitsPerPixel = 8;
				break;
			case TYPE_SIXTEEN_BIT:
			case TYPE_TWENTY_FOUR_BIT:
				throw new IllegalArgumentException(
					"Not a byte sized bitmap format: " + format);
			case TYPE_RESERVED:
				throw new ProtocolException(
					"Unsupported decoder type: " + format);
			default:
				throw new ProtocolException(
					"Bad decoder type: " + format);
		}

		// By this point the switch has thrown for every format except 1, 2 and 3.
		final PackedBitmapDecoder decoder =
			(PackedBitmapDecoder) takeFromPool(format);
		decoder.configure(width, height, rowBytes, bitsPerPixel, stream, data);
		// Below 32 bytes of data the bitmap has no run headers, only raw bytes: an eight bit 5 x 6
		// bitmap is read as 30 raw bytes.
		if (rowBytes * height < GROUP_SIZE) {
			decoder.readRawPixels(rowBytes * height);
		} else {
			decoder.decodeRemaining();
		}
		// The decoder goes back into its slot for the next bitmap of this format, replacing any
		// decoder already there.
		decoderPool[format] = decoder;
	}
	
	
	/** Decode compressed bitmap data using a designated decoder.  This
	 * method is used for formats with two and three byte decoded pixels.
	 * @param format decoder type
	 * @param width bitmap width in pixels
	 * @param height bitmap height in pixels
	 * @param stream data input stream 
	 * @param data output bitmap array
	 * @throws IOException */
	public static final void decodeIntBitmap(final int format,
		final int width, final int height, final ThinwireStreamReader stream,
		final int[] data) throws IOException {
		// Select decoder processing parameters according to format
		int rowBytes = 0;
		int bitsPerPixel = 0;
		switch (format) {
			case TYPE_MONO:
			case TYPE_FOUR_BIT:
			case TYPE_EIGHT_BIT:
				throw new IllegalArgumentException(
					"Not a int sized bitmap format: " + format);
			case TYPE_SIXTEEN_BIT:
				rowBytes = width * 2;
				bitsPerPixel = 16;
				break;
			case TYPE_TWENTY_FOUR_BIT:
				rowBytes = width * 3;
				bitsPerPixel = 24;
				break;
			case TYPE_RESERVED:
				throw new ProtocolException(
					"Unsupported decoder type: " + format);
			default:
				throw new ProtocolException(
					"Bad decoder type: " + format);
		}

		final TrueColorDecoder decoder =
			(TrueColorDecoder) takeFromPool(format);
		// The row stride passed is the width in pixels, because this decoder indexes whole pixels.
		// The byte size only decides the raw threshold below.
		decoder.configureTrueColor(
			width, height, width, bitsPerPixel, stream, data);
		// The threshold is in bytes but the read count is in pixels: a sixteen bit 4 x 3 bitmap is
		// 24 bytes, so 12 raw pixels are read.
		if (rowBytes * height < GROUP_SIZE) {
			decoder.readRawPixels(width * height);
		} else {
			decoder.decodeRemaining();
		}
		decoderPool[format] = decoder;
	}
	
	
	/** Decode a six bit run code into {@link #codeCount} and {@link
	 * #runLength}.  A value of 255 marks a count that follows in the
	 * stream as a variable length value. */
	protected final void decodeRunCodes(final int codes) throws IOException {
		// Code table: 0-22 is a run with no raw pixels, 24-34 one raw pixel, 36-40 two. 42-52 is
		// 3-13 raw pixels with run 0, 54-58 is 3-7 raw with run 1, 60-61 is 3-4 raw with run 2.
		// The values 23, 35, 41, 53, 59, 62 and 63 send one or both counts to variable length. For
		// example 30 gives one raw pixel, then a run of 7 after the final increment.
		if (codes > 59) {			
			if (codes == 63) {
				codeCount = 255;
				runLength = 255;
			} else {
				runLength = 2;
				codeCount = (codes == 62)? 255: codes - 57;
			}
		} else if (codes > 53) {
			runLength = 1;
			codeCount = (codes == 59)? 255: codes - 51;
		} else if (codes > 41) {
			runLength = 0;
			codeCount = (codes == 53)? 255: codes - 39;
		} else if (codes > 35) {
			runLength = (codes == 41)? 255: codes - 36;
			codeCount = 2;
		} else if (codes > 23) { 
			runLength = (codes == 35)? 255: codes - 24;
			codeCount = 1;
		} else {
			runLength = (codes == 23)? 255: codes;
			codeCount = 0;
		}
		// The raw count must be read before the run length, because both follow in the stream in
		// that order.
		if (codeCount == 255) {
			codeCount = readVariableLength();
		}
		if (runLength == 255) {
			runLength = readVariableLength();
		}
		// The stored run length is one more than the coded value, so a decoded run is never empty.
		runLength++;
	}
	
	
	/** Decode a variable length value, and return it */
	protected int readVariableLength() throws IOException {
		// Values below 255 fit in the single byte; 255 escapes to a 16 bit value, and 0xffff
		// escapes once more.
		int value = stream.readUnsignedByte();
		if (value == 0xff) {
			value = stream.readUnsignedShort();
			if (value == 0xffff) {
				value = stream.readLong();
			}
		}
		return value;
	}
	
	
	/** Initialise the decoder object by setting various position and
	 * size parameters. */
	protected final void initDecoder(final int width, final int height,
		final int rowBytes, final int bitsPerPixel,
		final ThinwireStreamReader stream) {
		this.width = width;
		this.height = height;
		this.rowBytes = rowBytes;
		this.bitsPerPixel = bitsPerPixel;
		this.stream = stream;
		// Decoding ends when pixelPos reaches this count.
		this.pixelCount = width * height;
		pixelPos = 0;
	}


	/** Decode a sequence of runs, while there are pixels that
	 * have not yet been decoded.  This method repeatedly decodes a
	 * header, a short sequence of raw pixels and a run, invoking the
	 * abstract {@link #readRawPixels(int)} and {@link #copyRun(int)} or
	 * {@link #fillRun(int)} methods for each step to decode the actual
	 * data. */
	protected void decodeRemaining() throws IOException {
		// This loop ends only when pixelPos reaches pixelCount, so each subclass step must advance
		// pixelPos.
		while (pixelPos < pixelCount) {
			readHeader();
			// Raw pixels come before the run because a fill run repeats the last raw pixel.
			readRawPixels(codeCount);
			if (fillMode) {
				fillRun(runLength);
			} else {
				copyRun(runLength);
			}
		}
	}
	
	
	/** Decode the code byte for a sequence consisting of a raw
	 * pixel sequence followed by a run.
	 * @throws IOException */
	protected abstract void readHeader() throws IOException;
	
	
	/** Decode a raw pixel sequence.  Input is read through {@link
	 * #stream}.  Decoded pixels are recorded in the target buffer, and
	 * in the row buffer for run decoding.  The pixel position
	 * {@link #pixelPos} is advanced beyond the decoded pixels.
	 * @param pixelCount number of pixels to decode.  The total
	 * pixel count {@link #pixelCount} is not checked.
	 * @throws IOException */
	protected abstract void readRawPixels(final int pixelCount)
		throws IOException;

	
	/** Decode a fill run, using the preceding colour.
	 * @param runLength run length */
	protected abstract void fillRun(final int runLength) throws IOException;

	
	/** Decode a copy run from the row buffer.
	 * @param runLength run length */
	protected abstract void copyRun(final int runLength) throws IOException;
}

/*
 * Decodes single-byte drawing and control commands from a virtual channel and hands each one to a
 * helper that works on the inherited bitmap cache, the shared object cache or this class's own
 * state, writing any replies to the inherited sink. bindStream must run before data is fed or
 * commands are dispatched, because it creates the stream reader that most handlers take their
 * operands from. The header command sets up the session: it resizes the display, configures the
 * object cache, restarts the seed sequence and answers with a size record. Timestamp commands pair
 * up through a table keyed by id, and mixSeed draws successive seed values into a reused 21-byte
 * buffer.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.ChannelContext;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapPainter;
import com.pelvaro.client.util.IntHashtable;

import java.awt.Point;
import java.io.IOException;
import java.net.ProtocolException;

/**
 * This class handles Thinwire 2 protocol commands.
 */
public final class ThinwireCommandHandler extends ThinwireChannel {


	/**
	 * Command ids handled by writeCommand, running from 0x90 to 0xAF; 0xB0 is never dispatched and
	 * is only written as the first byte of seedBuffer.
	 */
	private static final byte	COMMAND_HEADER = (byte)0x90;
	private static final byte	COMMAND_CURSOR_DEFINE = (byte)0x91;
	private static final byte	COMMAND_CURSOR_POSITION = (byte)0x92;
	private static final byte	COMMAND_FRAME_END = (byte)0x93;
	private static final byte	COMMAND_WRITE_PIXELS = (byte)0x94;
	private static final byte	COMMAND_DRAW_PIXELS = (byte)0x95;
	private static final byte	COMMAND_DRAW_RECT = (byte)0x96;
	private static final byte	COMMAND_DRAW_LINE = (byte)0x97;
	private static final byte	COMMAND_SCREEN_FILL = (byte)0x98;
	private static final byte	COMMAND_SCREEN_COPY = (byte)0x99;
	private static final byte	COMMAND_SCREEN_INVERT = (byte)0x9A;
	private static final byte	COMMAND_SCREEN_BLIT = (byte)0x9B;
	private static final byte	COMMAND_SCANLINE_A = (byte)0x9C;
	private static final byte	COMMAND_SCANLINE_B = (byte)0x9D;
	private static final byte	COMMAND_SCANLINE_C = (byte)0x9E;
	private static final byte	COMMAND_SCANLINE_D = (byte)0x9F;
	private static final byte	COMMAND_PATTERN_FILL = (byte)0xA0;
	private static final byte	COMMAND_PATTERN_COPY = (byte)0xA1;
	private static final byte	COMMAND_TEXT_DRAW = (byte)0xA2;
	private static final byte	COMMAND_TEXT_FILL = (byte)0xA3;
	private static final byte	COMMAND_ALPHA_BLEND = (byte)0xA4;
	private static final byte	COMMAND_MEMORY_BLIT = (byte)0xA5;
	private static final byte	COMMAND_CLIP_ENABLE = (byte)0xA6;
	private static final byte	COMMAND_CLIP_DISABLE = (byte)0xA7;
	private static final byte	COMMAND_COLOR_ENABLE = (byte)0xA8;
	private static final byte	COMMAND_COLOR_DISABLE = (byte)0xA9;
	private static final byte	COMMAND_SET_FOREGROUND = (byte)0xAA;
	private static final byte	COMMAND_SET_BACKGROUND = (byte)0xAB;
	private static final byte	COMMAND_SET_BRUSH = (byte)0xAC;
	private static final byte	COMMAND_SET_PALETTE = (byte)0xAD;
	private static final byte	COMMAND_TIMESTAMP_SAVE = (byte)0xAE;
	private static final byte	COMMAND_TIMESTAMP_ELAPSED = (byte)0xAF;
	private static final byte	COMMAND_SUBTYPE_ALT = (byte)0xB0;


	/**
	 * One tag byte plus five 4-byte values written by mixSeed: 1 + 5 * 4 = 21.
	 */
	private static final int	ENCODED_LENGTH = 21;

	private static final byte	HEADER_TAG = 0x3A;
	private static final byte	SUBTYPE_STATE = 20;
	private static final byte	SUBTYPE_DATA = 21;

	private static final int	VERSION_2 = 2;
	private static final int	VERSION_3 = 3;

	/**
	 * Set from the first header byte; a value below VERSION_3 means the header has no extended
	 * fields.
	 */
	private int					protocolVersion;
	private ThinwireStream		stream;
	private int					screenWidth;
	private int					screenHeight;
	private ObjectCache			rasterOps;
	private CopyOps				copyOps = new CopyOps();
	private RectangleOrderHandler	scanlineOps = new RectangleOrderHandler();
	private ColorOps			colorOps = new ColorOps();
	private DrawOps				drawOps = new DrawOps();
	private CursorOrderHandler	cursorOps = new CursorOrderHandler();
	/**
	 * Together with seed, this holds two consecutive terms of an additive sequence that
	 * handleHeader restarts at 0 and 1.
	 */
	private int					prevSeed;
	private int					seed;
	/**
	 * Reused on every mixSeed call, so each call overwrites the bytes returned by the previous
	 * one.
	 */
	private byte[]				seedBuffer = new byte[ENCODED_LENGTH];
	private final IntHashtable	timestamps = new IntHashtable();
	/**
	 * Reply template; indexes 0, 1 and 3 are fixed in the constructor, index 2 stays zero, and
	 * indexes 4 to 9 are refilled on each elapsed-time reply.
	 */
	private final byte[]		timestampReply = new byte[10];


	/**
	 * Steps the sequence one term in int arithmetic, so large terms wrap silently. Starting from
	 * (0, 1) the pairs go (1, 1), (1, 2), (2, 3), (3, 5).
	 */
	private void advanceSeed() {

		int temp = prevSeed + seed;
		prevSeed = seed;
		seed = temp;
	}


	/**
	 * Advances the sequence five times and writes each new term after the tag byte, XORing the
	 * second, third and fourth with seed1, seed2 and seed3. The offset starts at 1 so index 0
	 * keeps the tag set by handleHeader.
	 */
	public byte[] mixSeed(int seed1, int seed2, int seed3) {

		int offs = 1;

		// mix seeds
		advanceSeed();
		offs = AppUtil.writeInt(seedBuffer, offs, seed);
		advanceSeed();
		offs = AppUtil.writeInt(seedBuffer, offs, seed ^ seed1);
		advanceSeed();
		offs = AppUtil.writeInt(seedBuffer, offs, seed ^ seed2);
		advanceSeed();
		offs = AppUtil.writeInt(seedBuffer, offs, seed ^ seed3);
		advanceSeed();
		offs = AppUtil.writeInt(seedBuffer, offs, seed);

		return seedBuffer;
	}


	/**
	 * Constructs the command handler module.
	 */
	ThinwireCommandHandler(BitmapPainter painter) {

		super(painter);
		
		// Indexes are written as an offset minus four, the same style writeSizeHeader and
		// sendElapsedTime use.
		this.timestampReply[4-4] = HEADER_TAG;
		this.timestampReply[5-4] = 7;
		this.timestampReply[7-4] = 20;
		
		rasterOps = new ObjectCache();
	}


	/**
	 * Attaches the driver and reads the screen size from the profile.
	 */
	public void setDriver(ThinwireVirtualDriver driver, IcaProfile profile) {

		super.setDriver(driver, profile);

		// With a null profile the stored dimensions keep their earlier values, which start at
		// zero.
		if (profile != null) {
			screenWidth = AppUtil.getDesktopWidth(profile);
			screenHeight = AppUtil.getDesktopHeight(profile);
		}
	}


	public void onReset() {
	}


	/**
	 * Binds the virtual channel and creates the stream reader for it.
	 */
	void bindStream(ChannelContext channel) {

		setStream(channel);
		// Every later command reads from this reader; feedChannelData and writeCommand would fail
		// on a null stream if this has not run yet.
		stream = new ThinwireStream(channel);
	}


	/**
	 * Feed this channel with virtual channel data.
	 */
	void feedChannelData(ChannelContext channel) {

		stream.feed(channel);
	}


	/**
	 * Dispatch Thinwire 2 protocol command.
	 */
	final void writeCommand(byte commandId) throws IOException {

		try {
			// The output is set again before each command so that object-cache handlers write to
			// the current sink.
			rasterOps.setOutput(this.sink);
			switch (commandId) {

				case COMMAND_HEADER:
					handleHeader();
					break;
				case COMMAND_CURSOR_DEFINE:
					cursorOps.updateCursor(bitmapCache, sink, stream, rasterOps);
					break;
				case COMMAND_CURSOR_POSITION:
					cursorOps.resetCursor(sink);
					break;
				case COMMAND_FRAME_END:
					bitmapCache.setClipCount(0);
					break;
				case COMMAND_WRITE_PIXELS:
					stream.writePixels(bitmapCache);
					break;
				case COMMAND_DRAW_PIXELS:
					stream.drawPixels(bitmapCache, rasterOps);
					break;
				case COMMAND_DRAW_RECT:
					drawOps.drawRect(bitmapCache, stream);
					break;
				case COMMAND_DRAW_LINE:
					drawOps.drawLine(bitmapCache, stream, rasterOps);
					break;
				case COMMAND_SCREEN_FILL:
					colorOps.fillScreen(stream);
					break;
				case COMMAND_SCREEN_COPY:
					colorOps.copyScreen(bitmapCache, stream);
					break;
				case COMMAND_SCREEN_INVERT:
					colorOps.invertScreen(bitmapCache, stream);
					break;
				case COMMAND_SCREEN_BLIT:
					stream.blitScreen(bitmapCache, rasterOps);
					break;
				case COMMAND_SCANLINE_A:
					scanlineOps.fillRectangle(bitmapCache, stream);
					break;
				// The colour operand comes before the rectangle in the stream, so applyColor must
				// run first for the fill to read the right bytes; SCANLINE_D follows the same
				// order.
				case COMMAND_SCANLINE_B:
					scanlineOps.applyColor(bitmapCache, stream);
					scanlineOps.fillRectangle(bitmapCache, stream);
					break;
				case COMMAND_SCANLINE_C:
					scanlineOps.drawRectangle(bitmapCache, stream);
					break;
				case COMMAND_SCANLINE_D:
					scanlineOps.applyColor(bitmapCache, stream);
					scanlineOps.drawRectangle(bitmapCache, stream);
					break;
				case COMMAND_PATTERN_FILL:
					drawOps.fillPattern(bitmapCache, stream, rasterOps);
					break;
				case COMMAND_PATTERN_COPY:
					drawOps.copyPattern(bitmapCache, stream, rasterOps);
					break;
				case COMMAND_TEXT_DRAW:
					drawOps.drawText(bitmapCache, stream, rasterOps);
					break;
				case COMMAND_TEXT_FILL:
					drawOps.fillText(bitmapCache, stream, rasterOps);
					break;
				case COMMAND_ALPHA_BLEND:
					colorOps.alphaBlend(bitmapCache, stream, rasterOps);
					break;
				case COMMAND_MEMORY_BLIT:
					copyOps.memoryBlit(bitmapCache, stream, rasterOps);
					break;
				case COMMAND_CLIP_ENABLE:
					rasterOps.setClipEnabled(stream, true);
					break;
				case COMMAND_CLIP_DISABLE:
					rasterOps.setClipEnabled(stream, false);
					break;
				case COMMAND_COLOR_ENABLE:
					rasterOps.setColorEnabled(stream, true);
					break;
				case COMMAND_COLOR_DISABLE:
					rasterOps.setColorEnabled(stream, false);
					break;
				case COMMAND_SET_FOREGROUND:
					rasterOps.setForeground(stream);
					break;
				case COMMAND_SET_BACKGROUND:
					rasterOps.setBackground(stream);
					break;
				case COMMAND_SET_BRUSH:
					rasterOps.readCompressedObject(stream, sink, driver);
					break;
				case COMMAND_SET_PALETTE:
					rasterOps.setPalette(stream);
					break;
				case COMMAND_TIMESTAMP_SAVE:
					saveTimestamp();
					break;
				case COMMAND_TIMESTAMP_ELAPSED:
					sendElapsedTime();
					break;
				default:
					// An unlisted id ends decoding with a ProtocolException carrying the id in
					// hex.
					throw new ProtocolException("Thinwire unknown command: 0x" + AppUtil.toHexString(commandId));
			}


		}
		catch (OutOfMemoryError oome) {
			throw oome;
		}
		catch (RuntimeException re) {
			throw re;
		}

	}


	/**
	 * Lookup global string by key.
	 */
	boolean openTarget(String str, int maxLength, int forcedId) {

		// Delegates the lookup to the object cache using only str and maxLength.
		return rasterOps.findString(str, maxLength);
	}


	/**
	 * Called when the remote screen size changes.
	 */
	void resizeScreen(int width, int height) {

		super.setDisplaySize(width, height);
	}


	private void handleHeader() throws IOException {

		// The fields are read in a fixed order: version, header length, colour mode, screen size,
		// four cache values and the seed count.
		protocolVersion = stream.readByte();
		int headerLength = stream.readInt();

		int colourMode = stream.readByte();
		// An unsupported colour mode stops processing before the display is resized.
		if (!bitmapCache.isColorModeSupported(colourMode))
			throw new ProtocolException("Thinwire 2 color mode not supported: " + colourMode);

		// get screen params from header
		Point pt = new Point();
		stream.readPoint(pt);
		// The screen is resized before the object cache sizes are read and applied.
		resizeScreen(pt.x, pt.y);
		int sizeBits = stream.readVarInt();
		int indexBits = stream.readVarInt();
		int maxObjectSize = stream.readVarInt();
		int completionThreshold = stream.readVarInt();
		rasterOps.configure(sizeBits, indexBits, maxObjectSize, completionThreshold, this.driver);

		// Restarts the sequence at (0, 1) and steps it once per count; a count of 3 leaves seed at
		// 3, and a count of zero or less leaves it at 1.
		seedBuffer[0] = COMMAND_SUBTYPE_ALT;
		prevSeed = 0;
		seed = 1;
		int seeds = stream.readVarInt();
		for (int i = seeds; i > 0; --i)
			advanceSeed();

		stream.finishHeader();
		this.colorOps.reset();

		// end now if not using extended header
		if (protocolVersion < VERSION_3) {
			writeSizeHeader(headerLength);
			return;
		}

		int engineData = stream.readShort();

		// calculate variable length fields
		int varLength = varintLength(sizeBits) +
			varintLength(indexBits) +
			varintLength(maxObjectSize) +
			varintLength(completionThreshold) +
			varintLength(seeds) +
			pointEncodedLength(pt.x, pt.y);

		// add the fixed size fields
		varLength = 6 + varLength + 2 + 2;

		// skip any remaining header bytes
		int extraExtension = stream.readShort() - varLength;
		if (extraExtension > 0)
			stream.skip(extraExtension);

		// now consume engine dependent data
		stream.skip(engineData);

		writeSizeHeader(headerLength);
	}


	/**
	 * Counts 7 value bits per byte: 100 takes 1 byte and 300 takes 2. A negative value passes the
	 * first test and counts as one byte.
	 */
	private int varintLength(int val) {
		if (val < (1 << 7))
			return 1;
		if (val < (1 << 14))
			return 2;
		if (val < (1 << 21))
			return 3;
		if (val < (1 << 28))
			return 4;
		return 5;
	}


	/**
	 * A 1024x768 point fails the first two limits and passes the third, so it counts as 4 bytes.
	 */
	private int pointEncodedLength(int x, int y) {
		if (y <= 7 && x <= 7)
			return 1;
		if (y <= 63 && x <= 255)
			return 2;
		if (y <= 16383 && x <= 65535)
			return 4;
		return 8;
	}


	/**
	 * Builds an 8-byte record: the tag, 5, a zero byte, SUBTYPE_DATA and then sizeVal in
	 * little-endian order.
	 */
	private final void writeSizeHeader(int sizeVal) throws IOException {

		byte[] data = new byte[8];
		data[4-4] = HEADER_TAG;
		data[5-4] = 5;
		data[7-4] = SUBTYPE_DATA;
		data[8-4] = (byte)(sizeVal);
		data[9-4] = (byte)(sizeVal >> 8);
		data[10-4] = (byte)(sizeVal >> 16);
		data[11-4] = (byte)(sizeVal >> 24);
		this.sink.write(data);
	}


	// Records the current time under the timestamp id read from the stream.
	private void saveTimestamp() throws IOException {

		int timestampId = stream.readShort();
		// Pending drawing is flushed before the clock is read.
		bitmapCache.flush();
		long now = System.currentTimeMillis();
		timestamps.put(timestampId, new Long(now));
	}


	// Replies with the time elapsed since the matching saved timestamp; unknown ids are ignored.
	private void sendElapsedTime() throws IOException {

		int timestampId = stream.readShort();
		bitmapCache.flush();
		try {
			// An id that was never saved gives a null entry; the NullPointerException from
			// longValue is caught below and no reply is sent.
			Long then = (Long)timestamps.get(timestampId);
			long elapsed = (System.currentTimeMillis() - then.longValue());
			int pos = 8-4;
			// Only the low 16 bits of the id and the low 32 bits of the elapsed milliseconds fit
			// in the reply, both written low byte first.
			timestampReply[pos++] = (byte)timestampId;
			timestampReply[pos++] = (byte)(timestampId >>> 8);
			timestampReply[pos++] = (byte)elapsed;
			timestampReply[pos++] = (byte)(elapsed >>> 8);
			timestampReply[pos++] = (byte)(elapsed >>> 16);
			timestampReply[pos++] = (byte)(elapsed >>> 24);
			this.sink.write(timestampReply);
		}
		catch (NullPointerException e) {
			return;
		}
	}


}

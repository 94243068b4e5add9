/*
 * Decodes the thinwire command stream one opcode at a time and turns it into drawing on the shared
 * bitmap, cursor changes on the winstation driver, and entries in a BitmapCache. handleByte is the
 * entry point: it decodes bitmaps, cursors, rectangle batches, cached blocks, palettes, lines and
 * paths itself, hands opcodes 2, 4, 9 and 10 to BitmapCacheOps and the mode and flush opcodes to
 * ThinwireDecoder. bindListener must run first because it creates the BitReader that every decoder
 * reads from. initSurface must run before any command that uses the cache or the helper decoders,
 * because it creates them and fetches cacheStore's index and data arrays. Line and path commands
 * share lastPoint and the bounds points across commands and set ThinwireRasterizer's dash fields
 * before drawing polylines; curves are flattened to points by fixed-point forward differencing.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.DataReader;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;
import com.pelvaro.client.module.vd.thinwire.bitmap.CursorCache;
import com.pelvaro.client.module.vd.thinwire.one.ThinwireRasterizer;
import com.pelvaro.client.module.winstation.WinstationDriver;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.Vector;

/**
 * Thinwire protocol decoder.
 *
 * <p>Decodes the command stream of the thinwire virtual channel and renders
 * it through the bitmap painter: bitmaps, cached bitmaps, cursors, palettes,
 * lines and paths.
 */
final class ThinwireOneProtocol extends AbstractThinwireHandler implements ClientConstants {

	private static final CanLoad emptyLoader = null;

	private static final String logPrefix = "ThinwireVD>         ";

	// Command opcodes
	private static final int CMD_UNKNOWN = 1;
	/**
	 * handleByte switches on literal byte values rather than these constants; as signed bytes, 128
	 * to 135 appear there as -128 to -121.
	 */
	private static final byte CMD_SOLID_FILL = 2;
	private static final byte CMD_BITMAP = 3;
	private static final byte CMD_SCREEN_COPY = 4;
	private static final byte CMD_CURSOR = 5;
	private static final byte CMD_RECTS = 6;
	private static final byte CMD_BLOCK = 7;
	private static final byte CMD_COPY = 8;
	private static final byte CMD_CACHE_DRAW = 9;
	private static final byte CMD_CACHE_STORE = 10;
	private static final byte CMD_DRAW = (byte)128;
	private static final byte CMD_DRAW_ALT = (byte)128;
	private static final byte CMD_LINES = (byte)129;
	private static final byte CMD_MODE0 = (byte)130;
	private static final byte CMD_INIT_SURFACE = (byte)131;
	private static final byte CMD_MODE1 = (byte)132;
	private static final byte CMD_MODE2 = (byte)133;
	private static final byte CMD_FLUSH_ALT = (byte)134;
	private static final byte CMD_COLORTABLE = (byte)135;

	// Decoder state
	private boolean persistentEnabled;
	/**
	 * Created by bindListener and passed to the helper decoders that initSurface creates, so all
	 * of them read one shared stream.
	 */
	private BitReader reader;
	/**
	 * Created once by resize; decodeLines and decodeShapes draw through it, and setPatternRuns
	 * writes its dash fields directly.
	 */
	private ThinwireRasterizer fillEngine;
	/**
	 * Created in initSurface; serves the three mode opcodes and the flush opcode.
	 */
	private ThinwireDecoder modeController;
	/**
	 * Created in initSurface over the new cacheStore; its screenBuffer becomes scratchBuffer.
	 */
	private CacheOrderReader paletteBuilder;
	/**
	 * Created last in initSurface, after the persistent cache decision, and serves opcodes 2, 4, 9
	 * and 10 plus flushPending.
	 */
	private BitmapCacheOps bitmapCache;
	/**
	 * decodeCursor asks it for a cursor by image and mask id and registers newly built colour
	 * cursors with updateCursor.
	 */
	private final CursorCache cursorFactory = CursorCache.create();
	private int reservedIndex;
	private int largeCacheLimit;
	/**
	 * Set by openPersistentCache and cleared again when initSurface finds the persistent flag off.
	 */
	private PersistentCache persistentCache;
	/**
	 * init raises any profile value below 10485760 up to that value.
	 */
	private int persistentCacheSize;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Replaced by each initSurface; writeNode returns the offset in cacheBuffer where a node's
	 * data goes, commitNode closes it, and readNode returns the offset of stored data.
	 */
	BitmapCache cacheStore;
	/**
	 * Both arrays belong to cacheStore and must be fetched again whenever initSurface replaces it.
	 */
	byte[] lookupTable;
	byte[] cacheBuffer;

	// Persistent-cache bookkeeping and the current rectangle
	private final Vector dirtyList;
	/**
	 * -1 stops the periodic listEntries call in handleByte; any other value is passed to
	 * listEntries and replaced by its result.
	 */
	private int dirtyCount;
	private long lastFlushTime;
	/**
	 * Reused for every rectangle of a batch and to record the area drawn by copyBlock.
	 */
	private final Rectangle dirtyRect;
	private int surfaceWidth;
	private int surfaceHeight;

	// Scratch buffers
	private byte[] tileBuffer;
	/**
	 * 128 bytes, 32 rows of 32 bits, matching the hotspot coordinates being masked to 0 to 31.
	 */
	private byte[] cursorMask;
	/**
	 * Eight monochrome cursor slots, indexed by the low three bits of the cursor flags.
	 */
	private final Cursor[] cursorCache;
	private byte[] scratchBuffer;

	// Header offsets and nibble-unpack tables
	private static final int OFFSET_0 = 0;
	private static final int OFFSET_2 = 2;
	private static final int OFFSET_4 = 4;
	private static final int OFFSET_6 = 6;
	private static final int OFFSET_8 = 8;
	private static final int OFFSET_10 = 10;
	private static final int OFFSET_12 = 12;
	private static final int OFFSET_14 = 14;
	/**
	 * Each table maps one nibble of its index to a signed value; the low table is keyed by the low
	 * nibble and the high table by the high nibble.
	 */
	private static final byte[] nibbleLowTable = new byte[256];
	private static final byte[] nibbleHighTable = new byte[256];
	private static final byte[][] nibbleTables;

	// Scratch values
	private final int[] pairBuffer;
	Rectangle bitmapRect;
	/**
	 * One-element out parameter that readNode fills.
	 */
	private final int[] offsetOut;

	// Cursor images
	private final byte[] cursorImage;
	private final Point cursorHotspot;
	/**
	 * Built in the static initializer; the mono model serves monochrome cursors and the 16-entry
	 * model serves 4-bit colour cursors.
	 */
	private static final IndexColorModel monoCursorPalette;
	private static final IndexColorModel colorCursorPalette;

	// Misc reusable rects/ points
	private Rectangle auxRect;
	private Point auxPoint;

	// Sizes
	private static final int PLANE_COUNT = 3;
	private static final int POINT_BUFFER_SIZE = 512;

	// Line and bounds state
	private final Point lastPoint;
	private final Point anchorPoint;
	private final Point currentPoint;
	/**
	 * Wraps currentPoint in a one-element array because drawClippedPolyline takes an array of
	 * points.
	 */
	private final Point[] pointRef;
	/**
	 * resetBounds and updateBounds use these; boundsRect is recomputed only while boundsValid is
	 * set.
	 */
	private final Point minPoint;
	private final Point maxPoint;
	private final Rectangle boundsRect;
	private boolean boundsValid;

	// Dash patterns as run lengths
	private static final int[] LENGTHS_2 = { 6, 6, 6, 6 };
	private static final int[] LENGTHS_3 = { 3, 3, 3, 3, 3, 3, 3, 3 };
	private static final int[] LENGTHS_4 = { 6, 3, 6, 9 };
	private static final int[] LENGTHS_5 = { 3, 3, 3, 3, 3, 9 };

	// Clip rectangle and its four orientations
	private final Rectangle patternRect;
	private final Rectangle[] patternRects;

	// Point chain buffers
	private final Point savedPoint;
	private final Point endPoint;
	/**
	 * Lets expandPoints hand back a different array, scratchPoints, in place of the one it was
	 * given.
	 */
	private final Object[] pointsHolder;
	/**
	 * 512 preallocated points; readers stop at 511 and mark overflow.
	 */
	private final Point[] pointBuf;
	private final Point[] startPoints;
	/**
	 * Receives flattened curve points; quadPoints holds the four control points of the piece being
	 * flattened.
	 */
	private final Point[] scratchPoints;
	private final Point[] quadPoints;

	// Bezier-to-polyline scratch
	private final int[] runLengths;
	/**
	 * Number of curve steps still to emit minus one; doubled when a step is split and halved when
	 * two steps merge.
	 */
	private int scaleLevel;
	private int[] xCoeffs;
	private int[] yCoeffs;
	private Rectangle boundingRect;

	// Curve flattening tolerances
	private static final int TOLERANCE_LOW = 65472;
	private static final int TOLERANCE_HIGH = 523776;


	// read the cache settings from the ICA profile
	public void init(ThinwireVirtualDriver driver, IcaProfileReader profile){
		// The base class keeps the driver and profile; the cache settings are then read only if a
		// profile is present, otherwise the constructor defaults stay.
		super.init(driver, profile);
		if (profile != null)
		{
			largeCacheLimit = profile.getInt("largecache", 10, -1);
			persistentCacheSize = profile.getIntInSection("user", "WFClient", "PersistentCacheSize", 10, 10485760);
			if (persistentCacheSize < 10485760)
				persistentCacheSize = 10485760;
			// Window size supplies screenWidth and screenHeight.
			screenWidth = IcaProfileHelper.getWindowSize(profile).width;
			screenHeight = IcaProfileHelper.getWindowSize(profile).height;
		}
	}

	public boolean openPersistentCache(String cacheName, int hint, int reserved)
	{
		// Opens a cache of persistentCacheSize; on failure the field is cleared so later code sees
		// no persistent cache, and false is returned.
		persistentCache = new PersistentCache(cacheName, persistentCacheSize);
		if (!persistentCache.isAvailable())
		{
			persistentCache = null;
			return false;
		} else
		{
			return true;
		}
	}

	public void attachDriver(ThinwireVirtualDriver driver)
	{
	}

	// shut down
	public void release()
	{
		// Drops the helper decoders and buffers, so a new initSurface is needed before cache or
		// mode commands run again.
		super.release();
		fillEngine = null;
		modeController = null;
		paletteBuilder = null;
		bitmapCache = null;
		cacheStore = null;
		lookupTable = null;
		cacheBuffer = null;
		scratchBuffer = null;
		cursorMask = null;
		tileBuffer = null;
	}

	
	public boolean attachDriver(WinstationDriver winstationDriver)
	{
		// After a successful attach with a bound reader, an open persistent cache gets the
		// winstation driver as its sink.
		boolean committed = super.attachDriver(winstationDriver);
		if (committed && reader != null && this.winstationDriver != null)
		{
			if (persistentCache != null)
				persistentCache.setSink(this.winstationDriver);
		}
		return committed;
	}

	// setup bit reader
	public void bindListener(DataReader context)
	{
		// Must run before any command is decoded, since every decoder reads through this
		// BitReader.
		setListener(context);
		reader = new BitReader(context);
	}

	// dispatch one thinwire command
	public final void handleByte(byte command)
		throws IOException
	{
		// hand pending entries to the persistent cache at most once a second
		if (persistentEnabled && dirtyCount != -1)
		{
			// With the persistent cache enabled, pending entries are listed into dirtyList at most
			// once every 1000 ms, however many commands arrive in between.
			long now = System.currentTimeMillis();
			if (now - lastFlushTime > 1000L)
			{
				dirtyCount = persistentCache.listEntries(dirtyList, dirtyCount);
				lastFlushTime = now;
			}
		}
		// check message type
		switch (command)
		{
		// The outer default takes every value not listed below, including 128 to 135 as negative
		// bytes, which the inner switch dispatches; any other value throws ProtocolException.
		default:
			switch (command)
			{
			default:
				throw new ProtocolException((new StringBuffer()).append("Thinwire unknown command: ").append(StringUtils.toHexByte(command)).toString());

			case -128:
				decodeShapes();
				break;

			case -127:
				decodeLines();
				break;

			case -126:
				setModeZero();
				break;

			case -125:
				initSurface();
				break;

			case -124:
				setModeOne();
				break;

			case -123:
				setModeTwo();
				break;

			case -122:
				flushSurface();
				break;

			case -121:
				loadColorTable();
				break;
			}
			break;

		case 1: // '\001'
			throw new ProtocolException((new StringBuffer()).append("Thinwire unknown command: ").append(StringUtils.toHexByte(command)).toString());

		case 3: // '\003'
			decodeBitmap();
			return;

		case 5: // '\005'
			decodeCursor();
			return;

		case 6: // '\006'
			decodeRectBatch();
			return;

		case 7: // '\007'
			decodeCompressedBitmap();
			return;

		case 8: // '\b'
			copyBlock();
			return;

		// Cache opcodes are delegated whole to BitmapCacheOps, which exists only after
		// initSurface.
		case 2: // '\002'
			bitmapCache.decodeMode0();
			return;

		case 4: // '\004'
			bitmapCache.decodeCommand();
			return;

		case 9: // '\t'
			bitmapCache.decodeMode1();
			return;

		case 10: // '\n'
			bitmapCache.decodeMode2();
			return;

		// Opcode 0 does nothing.
		case 0: // '\0'
			break;
		}
	}
	
	// Standard c'tor
	ThinwireOneProtocol(BitmapContext bitmapPainter){
		super(bitmapPainter);

		// -1 marks the reserved index as unset.
		reservedIndex = -1;
		largeCacheLimit = -1;
		persistentCacheSize = 10485760;
		dirtyList = new Vector();
		dirtyRect = new Rectangle();
		tileBuffer = new byte[2048];
		cursorMask = new byte[128];
		cursorCache = new Cursor[8];
		pairBuffer = new int[2];
		bitmapRect = new Rectangle();
		offsetOut = new int[1];
		cursorImage = new byte[128];
		cursorHotspot = new Point();
		auxRect = new Rectangle();
		auxPoint = new Point();
		lastPoint = new Point(0, 0);
		anchorPoint = new Point(0, 0);
		currentPoint = new Point(0, 0);
		pointRef = new Point[1];
		minPoint = new Point(0, 0);
		maxPoint = new Point(0, 0);
		boundsRect = new Rectangle();
		patternRect = new Rectangle();
		patternRects = (new Rectangle[] {
			new Rectangle(), new Rectangle(), new Rectangle(), new Rectangle()
		});
		savedPoint = new Point(0, 0);
		endPoint = new Point(0, 0);
		pointsHolder = new Object[1];
		// The Point arrays are only allocated here; initPointArrays fills every slot so later code
		// writes fields without null checks.
		pointBuf = new Point[512];
		startPoints = new Point[2];
		scratchPoints = new Point[512];
		quadPoints = new Point[4];
		runLengths = new int[16];
		xCoeffs = new int[4];
		yCoeffs = new int[4];
		boundingRect = new Rectangle();
		initPointArrays();
	}

	// resize the surface and create the fill engine on first use
	public void resize(int width, int height)
	{
		super.resize(width, height);
		// Only the first resize creates the rasterizer, bound to the bitmap present then; later
		// resizes keep it.
		if (fillEngine == null)
			fillEngine = new ThinwireRasterizer(bitmap);
	}

	// decode the bitmap command
	private void decodeBitmap()
		throws IOException
	{
		// The first byte is the raster op given to fillRegion.
		byte flags = reader.readByte();
		// raster ops whose two nibbles differ need the source prepared
		if(hasDistinctNibbles(flags)){
			bitmapCache.flushPending();
		}

		// Bits 10 to 20 give x, bits 0 to 9 give y and bits 21 and up go to readDimension; for
		// example 42 shl 10 or 100, which is 43108, gives x 42, y 100, index 0.
		int packed = reader.readPackedInt24();
		int x = packed >> 10 & 0x7ff;
		int y = packed & 0x3ff;
		int idx = packed >> 21;
		Dimension dimension = reader.readDimension(idx, true);
		bitmapRect.x = x;
		bitmapRect.y = y;
		bitmapRect.width = dimension.width;
		bitmapRect.height = dimension.height;
		// now that we have the rectangle to be updated, go do that
		drawRect(bitmapRect, flags, true);
	}

	// decode cursor update
	private void decodeCursor()
		throws IOException
	{
		// Bit 7 resets the cursor, bit 6 clear means monochrome, bit 5 brings a hotspot, bit 4
		// takes from cache, bit 3 stores, and the low three bits pick a monochrome slot.
		byte flags = reader.readByte();
		if((flags & 0x80) > 0){
			resetCursor();
			return;
		}
		boolean monochrome = (flags & 0x40) == 0;
		boolean hasHotspot = (flags & 0x20) != 0;
		boolean fromCache = (flags & 0x10) != 0;
		boolean storeInCache = (flags & 8) != 0;
		if(hasHotspot){
			// Without bit 5 the hotspot from the previous cursor command stays in effect, since
			// cursorHotspot persists.
			int hotspotX = reader.readByte() & 0x1f;
			int hotspotY = reader.readByte() & 0x1f;
			cursorHotspot.setLocation(hotspotX, hotspotY);
		}
		if(monochrome){
			Cursor cursor;
			if(fromCache){
				// A slot never stored yields null, and then no cursor is set.
				cursor = cursorCache[flags & 7];
			} else {
				reader.readBytes(cursorMask, 0, 128);
				reader.readBytes(cursorImage, 0, 128);
				cursor = cursorFactory.createCursorFromBytes(cursorImage, cursorMask, monoCursorPalette, cursorHotspot);
				if(storeInCache){
					int id = flags & 7;
					cursorCache[id] = cursor;
					// One 256-byte node of type 4 holds the mask followed by the image.
					int offset = cacheStore.writeNode(id, 4, 256, 0);
					System.arraycopy(cursorMask, 0, cacheBuffer, offset, 128);
					System.arraycopy(cursorImage, 0, cacheBuffer, offset + 128, 128);
					cacheStore.commitNode(256);
				}
			}
			if(cursor != null)
				winstationDriver.setCursor(cursor);
		} else {
			int maskId = -1;
			if(fromCache || storeInCache)
				maskId = (reader.readByte() & 0xf) << 8 | reader.readByte() & 0xff;
			if(!fromCache){
				reader.readBytes(cursorMask, 0, 128);
				if(storeInCache){
					int offset = cacheStore.writeNode(maskId, 2, 128, 0);
					System.arraycopy(cursorMask, 0, cacheBuffer, offset, 128);
					cacheStore.commitNode(128);
				}
			}
			// Flag bit 1 clear means a 512-byte 4-bit image drawn with the fixed 16-colour
			// palette; set means 1024 bytes drawn with the bitmap's own colour model.
			boolean fourBit = (flags & 2) == 0;
			int type = fourBit ? 1 : 0;
			int size = fourBit ? 512 : 1024;
			int imageFlags = reader.readUnsignedByte();
			boolean imageFromCache = (imageFlags & 0x80) != 0;
			boolean storeImage = (imageFlags & 0x40) != 0;
			int imageId = -1;
			if(imageFromCache || storeImage)
				imageId = (imageFlags & 0xf) << 8 | reader.readUnsignedByte();
			if(!imageFromCache){
				reader.readBytes(tileBuffer, 0, size);
				if(storeImage){
					int offset = cacheStore.writeNode(imageId, type, size, imageId);
					if(fourBit){
						System.arraycopy(tileBuffer, 0, cacheBuffer, offset, size);
						cacheStore.commitNode(size);
					} else {
						// 8-bit images are stored after an 8-byte header, which the read path
						// below skips by adding 8 to the offset.
						cacheBuffer[offset] = 2;
						cacheBuffer[offset + 1] = 0;
						cacheBuffer[offset + 2] = 32;
						cacheBuffer[offset + 3] = 0;
						cacheBuffer[offset + 4] = 32;
						cacheBuffer[offset + 5] = 0;
						cacheBuffer[offset + 6] = 32;
						cacheBuffer[offset + 7] = 0;
						System.arraycopy(tileBuffer, 0, cacheBuffer, offset + 8, size);
						cacheStore.commitNode(size + 8);
					}
				}
			}
			boolean found = false;
			Cursor colorCursor = null;
			// When both mask and image come from the cache, a cursor already built by the factory
			// is used; only if it returns null are the bytes copied back and a cursor rebuilt.
			if(imageFromCache && fromCache){
				colorCursor = cursorFactory.createCursorFromPixels(imageId, -1, maskId, cursorHotspot);
				found = colorCursor != null;
			}
			if(!found){
				if(fromCache){
					int offset = cacheStore.readNode(maskId, 2, offsetOut, 0);
					System.arraycopy(cacheBuffer, offset, cursorMask, 0, 128);
				}
				if(imageFromCache){
					int offset = cacheStore.readNode(imageId, type, offsetOut, 0);
					if(!fourBit)
						offset += 8;
					System.arraycopy(cacheBuffer, offset, tileBuffer, 0, size);
				}
				IndexColorModel palette;
				if(fourBit)
					palette = colorCursorPalette;
				else
					palette = (IndexColorModel)bitmap.getColorModel();
				colorCursor = cursorFactory.createCursorFromBytes(tileBuffer, cursorMask, palette, cursorHotspot);
			}
			// A cursor built from bytes is registered under its ids only when both ids were sent.
			if(!found && imageId >= 0 && maskId >= 0)
				cursorFactory.updateCursor(imageId, -1, maskId, cursorHotspot, colorCursor);
			if(colorCursor != null)
				winstationDriver.setCursor(colorCursor);
		}
	}

	// reset for cursor changes
	private void resetCursor()
	{
		// All ids -1 and no hotspot; whatever the factory returns is set if not null.
		Cursor cursor = cursorFactory.createCursorFromPixels(-1, -1, -1, null);
		if(cursor != null)
			winstationDriver.setCursor(cursor);
	}

	// decode the batch rectangle update
	private void decodeRectBatch()
		throws IOException
	{
		byte flags = reader.readByte();
		// raster ops whose two nibbles differ need the source prepared
		if(hasDistinctNibbles(flags)){
			bitmapCache.flushPending();
		}

		// beginRectangleBatch fills dirtyRect and reports whether a rectangle is present; each
		// readNextRectangle overwrites it, so an empty batch draws nothing.
		boolean more = reader.beginRectangleBatch(dirtyRect);
		while(more) {
			// now that we have the rectangle to be updated, go do that
			drawRect(dirtyRect, flags, true);
			more = reader.readNextRectangle(dirtyRect);
		}
	}

	// copy a screen area into the cache in chunks
	private void decodeCompressedBitmap()
		throws IOException
	{
		int pairedSlot = 0;
		// The header's low nibble gives the id's high bits and bits 4 and 5 give height bits 8 and
		// 9.
		int header = reader.readByte();
		int id = (header & 0xf) << 8 | reader.readByte() & 0xff;
		int height = (header & 0x30) << 4;
		// The extents byte gives x bits 8 to 10 from its bits 0 to 2, y bits 8 and 9 from bits 3
		// and 4, and width bits 8 to 10 from bits 5 to 7.
		int extents = reader.readByte();
		int x = (extents & 7) << 8;
		int y = (extents & 0x18) << 5;
		int width = (extents & 0xe0) << 3;
		x |= reader.readByte() & 0xff;
		y |= reader.readByte() & 0xff;
		height |= reader.readByte() & 0xff;
		width |= reader.readByte() & 0xff;
		// Height, width and chunk count are sent minus one.
		height++;
		width++;
		int chunkCount = reader.readByte() & 0xff | (reader.readByte() & 0xff) << 8;
		chunkCount++;
		// The first chunk gives 32 bytes to the header, so it holds fewer rows: a width of 64
		// gives 2016/64 = 31 rows first and 2048/64 = 32 rows per later chunk.
		int firstChunkRows = 2016 / width;
		int chunkRows = 2048 / width;
		int rowY = y;
		int rowsLeft = height;
		int chunk = 0;
		// The first node starts with seven little-endian 16-bit fields at offsets 0 to 13; pixel
		// data begins at offset 32.
		int offset = cacheStore.writeNode(id, 0, 0, id);
		cacheBuffer[offset] = (byte)x;
		cacheBuffer[offset + 1] = (byte)(x >> 8);
		cacheBuffer[offset + 2] = (byte)y;
		cacheBuffer[offset + 2 + 1] = (byte)(y >> 8);
		cacheBuffer[offset + 4] = (byte)height;
		cacheBuffer[offset + 4 + 1] = (byte)(height >> 8);
		cacheBuffer[offset + 6] = (byte)width;
		cacheBuffer[offset + 6 + 1] = (byte)(width >> 8);
		cacheBuffer[offset + 8] = (byte)chunkCount;
		cacheBuffer[offset + 8 + 1] = (byte)(chunkCount >> 8);
		cacheBuffer[offset + 10] = (byte)firstChunkRows;
		cacheBuffer[offset + 10 + 1] = (byte)(firstChunkRows >> 8);
		cacheBuffer[offset + 12] = (byte)chunkRows;
		cacheBuffer[offset + 12 + 1] = (byte)(chunkRows >> 8);
		int rows = firstChunkRows;
		int dataOffset = 32;
		while(chunkCount > chunk) {
			if(rowsLeft > 0){
				if(rows > rowsLeft)
					rows = rowsLeft;
				rowsLeft -= rows;
				// The returned byte count moves dataOffset along within the chunk.
				int written = bitmap.putPixelBytes(x, rowY, width, rows, cacheBuffer, offset + dataOffset);
				rowY += rows;
				dataOffset += written;
				// The node is committed once the last row is stored, with the size used in the
				// current chunk.
				if(rowsLeft == 0)
					cacheStore.commitNode(dataOffset);
			}
			chunk++;
			// Slot bytes for the next chunk are read even when no rows remain, keeping the stream
			// aligned. With 4 chunks: after chunk 0 three bytes give a slot and a paired slot,
			// chunk 2 uses that paired slot, and before chunk 3, the last, two bytes give its
			// slot.
			if(chunkCount > chunk){
				if((chunk & 1) == 0){
					if(rowsLeft > 0)
						offset = cacheStore.writeNode(id, 0, 0, pairedSlot);
				} else if(chunkCount == chunk + 1){
					int slot = (reader.readByte() & 0xf) << 8 | reader.readByte() & 0xff;
					if(rowsLeft > 0)
						offset = cacheStore.writeNode(id, 0, 0, slot);
				} else {
					byte slots = reader.readByte();
					int slotHigh = (slots & 0xf) << 8;
					int pairedHigh = (slots & 0xf0) << 4;
					int slot = slotHigh | reader.readByte() & 0xff;
					pairedSlot = pairedHigh | reader.readByte() & 0xff;
					if(rowsLeft > 0)
						offset = cacheStore.writeNode(id, 0, 0, slot);
				}
			}
			// Later chunks have no header, so their data starts at 0 and holds chunkRows rows.
			dataOffset = 0;
			rows = chunkRows;
		}
	}

	// draw a cached bitmap onto the screen
	private void copyBlock()
		throws IOException
	{
		int chunk = 0;
		byte header = reader.readByte();
		int id = (header & 0xf) << 8 | reader.readByte() & 0xff;
		// Chunk 0 holds the header that decodeCompressedBitmap wrote.
		int offset = cacheStore.readNode(id, 0, offsetOut, 0);
		int x;
		int y;
		// Header bit 7 brings an explicit position that replaces the stored x and y; the stored
		// size is always used.
		if((header & 0x80) == 128){
			byte position = reader.readByte();
			x = (position & 7) << 8;
			y = (position & 0x18) << 5;
			x |= reader.readByte() & 0xff;
			y |= reader.readByte() & 0xff;
		} else {
			x = cacheBuffer[offset] & 0xff | (cacheBuffer[offset + 1] & 0xff) << 8;
			y = cacheBuffer[offset + 2] & 0xff | (cacheBuffer[offset + 2 + 1] & 0xff) << 8;
		}
		int height = cacheBuffer[offset + 4] & 0xff | (cacheBuffer[offset + 4 + 1] & 0xff) << 8;
		int width = cacheBuffer[offset + 6] & 0xff | (cacheBuffer[offset + 6 + 1] & 0xff) << 8;
		int firstChunkRows = cacheBuffer[offset + 10] & 0xff | (cacheBuffer[offset + 10 + 1] & 0xff) << 8;
		int chunkRows = cacheBuffer[offset + 12] & 0xff | (cacheBuffer[offset + 12 + 1] & 0xff) << 8;
		int rows = firstChunkRows;
		int rowsLeft = height;
		int rowY = y;
		// Data starts after the 32-byte header in chunk 0 and at offset 0 in each later chunk that
		// readNode returns.
		for(offset += 32; rowsLeft > 0;)
		{
			if(rows > rowsLeft)
				rows = rowsLeft;
			rowsLeft -= rows;
			bitmap.writePixelBytes(x, rowY, width, rows, cacheBuffer, offset);
			rowY += rows;
			if(rowsLeft > 0){
				chunk++;
				offset = cacheStore.readNode(id, 0, offsetOut, chunk);
				rows = chunkRows;
			}
		}

		// Records the drawn area in dirtyRect.
		dirtyRect.x = x;
		dirtyRect.y = y;
		dirtyRect.width = width;
		dirtyRect.height = height;
	}

	// enter mode 0
	private void setModeZero()
		throws IOException
	{
		// The three mode opcodes differ only in the mode number passed on.
		modeController.decodeFrame((byte)0);
	}

	// enter mode 1
	private void setModeOne()
		throws IOException
	{
		modeController.decodeFrame((byte)1);
	}

	// enter mode 2
	private void setModeTwo()
		throws IOException
	{
		modeController.decodeFrame((byte)2);
	}

	// initialize the surface
	private void initSurface()
		throws IOException
	{
		int resizeWidth = 0;
		int resizeHeight = 0;
		// not used
		reader.readUnsignedByte();
		reader.skip(1);
		int width = reader.readInt();
		int height = reader.readVarInt();
		int flags = reader.readVarInt();
		// not used
		reader.readInt();
		bitmap.trySetMode(PLANE_COUNT);
		reader.skip(2);
		int headerSize = reader.readInt();
		int sizeCount = reader.readInt();
		// Header bytes beyond the 20 already read are skipped using the header size.
		reader.skip(headerSize - 20);
		// Only the last size pair is kept; with a count of 0 the surface is resized to 0 by 0.
		for(int n = 0; n < sizeCount; n++){
			resizeWidth = reader.readInt();
			resizeHeight = reader.readInt();
		}

		surfaceWidth = width;
		surfaceHeight = height;
		// A new cache replaces the old one, so its index and data arrays are fetched again here.
		cacheStore = new BitmapCache(surfaceWidth, surfaceHeight);
		lookupTable = cacheStore.getIndexBuffer();
		cacheBuffer = cacheStore.getDataBuffer();
		paletteBuilder = new CacheOrderReader(reader, cacheStore, nibbleTables);
		scratchBuffer = paletteBuilder.screenBuffer;
		resize(resizeWidth, resizeHeight);
		// Flag 0x40 enables the persistent cache and is followed by one extra value; otherwise the
		// open cache is dropped and openPersistentCache must be called again before it is used.
		if((flags & 0x40) != 0){
			persistentEnabled = true;
			reader.readVarInt();
		} else {
			persistentEnabled = false;
			persistentCache = null;
		}
		// The helpers are created after resize and the persistent decision because they capture
		// the bitmap and persistentCache.
		bitmapCache = new BitmapCacheOps(reader, persistentCache, cacheStore, paletteBuilder, nibbleTables, bitmap);
		modeController = new ThinwireDecoder(reader, cacheStore, bitmap);
	}

	// flush the surface
	private void flushSurface()
		throws IOException
	{
		modeController.decodeRunList();
	}

	// load a new color table
	private void loadColorTable()
		throws IOException
	{
		int slot = -1;
		int storeEntry = 0;
		int fromCache = 0;
		int chunkHeader = 0;
		int chunkType = -1;
		// The first byte is the first palette index; the top two bits of the second byte are 01 to
		// store the entries or 10 to take them from the cache.
		reader.readBytes(tileBuffer, 0, 2);
		int firstIndex = tileBuffer[0] & 0xff;
		if((tileBuffer[1] & 0xc0) == 64)
			storeEntry = 1;
		else
		if((tileBuffer[1] & 0xc0) == 128)
			fromCache = 1;
		if(storeEntry != 0 || fromCache != 0){
			chunkHeader = reader.readInt();
			// The header's low two bits map to the node type (1 to 1, 2 to 0, 0 to 2, 3 rejected)
			// and its bits from 4 up give the slot.
			switch(chunkHeader & 3){
			case 1: // '\001'
				chunkType = 1;
				break;

			case 2: // '\002'
				chunkType = 0;
				break;

			case 0: // '\0'
				chunkType = 2;
				break;

			case 3: // '\003'
				throw new IllegalArgumentException("Invalid palette chunk type: 3");
			}
			slot = chunkHeader >> 4;
		}
		if(fromCache == 0){
			reader.readBytes(tileBuffer, 0, 1);
			// The count is sent minus one, so 0 means one entry; 255 means 256 entries, 768 bytes.
			int count = tileBuffer[0] & 0xff;
			count++;
			int length = count * 3;
			reader.readBytes(tileBuffer, 0, length);
			if(storeEntry != 0){
				// The node stores count minus one, then a byte 2, then the RGB triples.
				int offset = cacheStore.writeNode(slot, chunkType, length + 2, slot);
				cacheBuffer[offset] = (byte)(count - 1);
				cacheBuffer[offset + 1] = 2;
				System.arraycopy(tileBuffer, 0, cacheBuffer, offset + 2, length);
				cacheStore.commitNode(0);
			}
			// Entries are set from firstIndex upward, one RGB triple per index.
			for(int pos = 0; count > 0; count--){
				byte red = tileBuffer[pos++];
				byte green = tileBuffer[pos++];
				byte blue = tileBuffer[pos++];
				bitmap.setPaletteEntry(firstIndex++, red, green, blue);
			}

		} else {
			// The whole chunk header is passed to readNode as its key.
			int key[] = { chunkHeader };
			int offset = cacheStore.readNode(slot, chunkType, key, 0);
			int count = (cacheBuffer[offset] & 0xff) + 1;
			for(offset += 2; count > 0; count--){
				byte red = cacheBuffer[offset++];
				byte green = cacheBuffer[offset++];
				byte blue = cacheBuffer[offset++];
				bitmap.setPaletteEntry(firstIndex++, red, green, blue);
			}

		}
		// The surface is refreshed once, after every entry is set.
		bitmap.refreshSurface();
	}

	// update rect pixels on screen
	private void drawRect(Rectangle rectangle, byte rop, boolean markDirty)
	{
		// Fills with the raster op, then marks the same area dirty so it is repainted.
		bitmap.fillRegion(rop, rectangle.x, rectangle.y, rectangle.width, rectangle.height);
		bitmap.markDirty(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
	}

	private final void resetBounds()
	{
		// Minimum starts at Integer.MAX_VALUE and maximum at -1, so any real point replaces both.
		Point lower = minPoint;
		Point upper = maxPoint;
		lower.y = lower.x = 0x7fffffff;
		upper.y = upper.x = -1;
		boundsValid = false;
	}

	private final void updateBounds()
	{
		// Bounds are inclusive: min x 10 and max x 14 give width 5.
		if(boundsValid){
			Point lower = minPoint;
			Point upper = maxPoint;
			Rectangle bounds = boundsRect;
			bounds.x = lower.x;
			bounds.y = lower.y;
			bounds.width = (upper.x - lower.x) + 1;
			bounds.height = (upper.y - lower.y) + 1;
		}
	}

	// decode line update
	private void decodeLines()
		throws IOException
	{
		Point from = anchorPoint;
		Point to = currentPoint;
		pointRef[0] = to;
		resetBounds();

		// Bit 0 reuses lastPoint as the start and bits 1 and 2 pick the style; coordinates are
		// kept shifted left by 4 and shifted back when drawn.
		int header = reader.readInt();
		int style = header >> 1 & 3;
		boolean usePrevious = (header & 1) != 0;
		if(usePrevious){
			from.x = lastPoint.x;
			from.y = lastPoint.y;
		} else {
			from.x = (header >> 3 & 0x7ff) << 4;
			// y takes two bits from header bits 14 and 15 plus eight from the next byte: bits 1
			// and byte 0x40 give 257, stored as 4112; the next header is then read because the
			// first was used for the start point.
			from.y = (header >> 14 & 3 | (reader.readByte() & 0xff) << 2) << 4;
			header = reader.readInt();
		}
		switch(style){
		case 1: // '\001'
			// Style 1 keeps y and takes a 13-bit end x; style 2 does the same with x and y
			// swapped.
			to.y = from.y;
			to.x = (header >> 3 & 0x1fff) << 4;
			bitmap.drawHorizontalLine(from.x >> 4, from.y >> 4, to.x >> 4);
			break;

		case 2: // '\002'
			to.x = from.x;
			to.y = (header >> 3 & 0x1fff) << 4;
			bitmap.drawVerticalLine(from.x >> 4, from.y >> 4, to.y >> 4);
			break;

		case 3: // '\003'
			// Style 3 adds one more byte at bit 16, then takes x from bits 3 to 13 and y from bits
			// 14 to 23.
			int packed = header | reader.readByte() << 16;
			to.x = (packed >> 3 & 0x7ff) << 4;
			to.y = (packed >> 14 & 0x3ff) << 4;
			fillEngine.drawClippedPolyline(from, pointRef, 0, null, 0, 1, null, 0);
			break;
		}
		// Style 0 draws nothing, and lastPoint then takes whatever currentPoint still holds.
		lastPoint.x = to.x;
		lastPoint.y = to.y;
		updateBounds();
	}

	// read one encoded point; returns whether more points follow
	private boolean readPoint(Point point)
		throws IOException
	{
		point.x = 0;
		point.y = 0;
		// The low two bits pick the encoding and bit 2 clear means more points follow; cases 2 and
		// 3 store coordinates shifted left by 4, case 0 does not.
		int packed = reader.readPackedInt24();
		boolean more = (packed & 4) == 0;
		switch(packed & 3){
		case 3: // '\003'
			// Case 3 adds a byte at bits 24 to 31, takes 15-bit x and 14-bit y and sign-extends
			// each from its top bit.
			packed |= reader.readByte() << 24;
			point.x = packed << 1 & 0x7fff0;
			point.y = packed >> 14 & 0x3fff0;
			if((point.x & 0x40000) != 0)
				point.x |= 0xfff80000;
			if((point.y & 0x20000) != 0)
				point.y |= 0xfffc0000;
			break;

		case 1: // '\001'
			point.x = packed >> 8 & 0xffff | reader.readInt() << 16;
			point.y = reader.readVarInt();
			break;

		case 0: // '\0'
			packed |= reader.readByte() << 24;
			point.x = packed >> 3 & 0x7fff;
			point.y = packed >> 18 & 0x3fff;
			break;

		case 2: // '\002'
			// Case 2 gives unsigned 11-bit x and 10-bit y: x 5, y 7, code 2 is 114730, read as 80
			// and 112.
			point.x = packed << 1 & 0x7ff0;
			point.y = packed >> 10 & 0x3ff0;
			break;
		}
		return more;
	}

	private void setPatternRuns(int runs[], int count, boolean inverted, int color)
	{
		// runBoundary is the sum of the runs and the period is twice that; LENGTHS_4 gives 24 and
		// 48, with reverse runs 9, 6, 3, 6.
		fillEngine.runCount = count;
		fillEngine.runBoundary = 0;
		for(int n = 0; n < count; n++)
			fillEngine.runBoundary += runs[n];

		// An inverted style starts the phase at -1 instead of 0.
		if(inverted)
			fillEngine.phaseStart = -1;
		else
			fillEngine.phaseStart = 0;
		for(int n = 0; n < count; n++){
			fillEngine.runsForward[n] = runs[n];
			fillEngine.runsReverse[n] = runs[count - n - 1];
		}

		fillEngine.patternPeriod = fillEngine.runBoundary << 1;
		fillEngine.patternOffset = 3;
		fillEngine.colorMask = color & 0xff;
	}

	private void initPointArrays()
	{
		// Fills every slot so decoders can write point fields without allocating.
		for(int i = 0; i < pointBuf.length; i++)
			pointBuf[i] = new Point(0, 0);

		for(int i = 0; i < startPoints.length; i++)
			startPoints[i] = new Point(0, 0);

		for(int i = 0; i < scratchPoints.length; i++)
			scratchPoints[i] = new Point(0, 0);

		for(int i = 0; i < quadPoints.length; i++)
			quadPoints[i] = new Point(0, 0);

	}

	// check if we have two different (not equal) nibbles in a byte
	private static boolean hasDistinctNibbles(byte b)
	{
		// The mask after the shift drops the sign extension of negative bytes: 0xCC has equal
		// nibbles, 0xC3 does not.
		if((b & 0xf) == (b >> 4 & 0xf))
			return false;
		return true;
	}

	// decode a path made of lines, polylines or curves
	private void decodeShapes()
		throws IOException
	{
		Rectangle clip = patternRect;
		Rectangle clips[] = patternRects;
		// Bits 0 and 1 give the fill mode, bits 2 to 4 the line style, bit 5 inverts the style,
		// and bit 6 skips the brush bytes.
		byte header = reader.readByte();
		int fillMode = header & 3;
		int lineStyle = header >> 2 & 7;
		boolean invertStyle = (header & 0x20) != 0;
		boolean dontInheritBrush = (header & 0x40) != 0;
		int drawFlags = 16384;
		int styleMask = 0;
		int runs[] = runLengths;
		int runCount = 0;
		byte styleColor = 0;
		Point points[] = pointBuf;
		Point starts[] = startPoints;
		Point list[] = pointBuf;
		Point saved = savedPoint;
		Point end = endPoint;
		int pointCount = 0;
		Object holder[] = pointsHolder;
		boolean overflow = false;
		resetBounds();
		if(!dontInheritBrush){
			bitmap.setColorValue((byte)(reader.readByte() & 0xf));
			bitmap.setAltColor(reader.readByte());
		}
		// Any style but 0 and 7 adds 0xc00; style 6 reads a mask byte, every fill mode but 2 reads
		// a colour, and style 7 reads its runs into reverse order, each times 3.
		if(lineStyle != 0){
			if(lineStyle != 7)
				drawFlags |= 0xc00;
			if(lineStyle == 6)
				styleMask = reader.readByte() & 0xff;
			if(fillMode != 2)
				styleColor = reader.readByte();
			if(lineStyle == 7){
				runCount = reader.readByte() & 0xff;
				if(runCount > runs.length)
					throw new ProtocolException((new StringBuffer()).append("Thinwire line style run count out of range: ").append(runCount).toString());
				for(int n = 0; n < runCount; n++)
					runs[runCount - 1 - n] = reader.readInt() * 3;
			}
		}
		switch(lineStyle){
		case 6: // '\006'
			// Runs of equal bits in the mask become runs times 3: mask 0x0F gives 12 and 12, and
			// because bit 0 is set, the inversion is flipped.
			boolean previous = (styleMask & 1) != 0;
			boolean firstBit = previous;
			int run = 1;
			int runIndex = 0;
			for(int bit = 1; bit < 8; bit++){
				boolean current = (styleMask & 1 << bit) != 0;
				if(previous == current)
					run++;
				else {
					runs[runIndex++] = run * 3;
					run = 1;
				}
				previous = current;
			}
			runs[runIndex++] = run * 3;
			runCount = runIndex;
			drawFlags |= 0x400;
			setPatternRuns(runs, runCount, invertStyle ^ firstBit, styleColor);
			break;

		case 7: // '\007'
			drawFlags |= 0x400;
			setPatternRuns(runs, runCount, invertStyle, styleColor);
			break;

		case 4: // '\004'
			setPatternRuns(LENGTHS_4, LENGTHS_4.length, invertStyle, styleColor);
			break;

		case 1: // '\001'
			// Style 1 alternates single pixels: one run of 1, period 2, colour from the low bit
			// only.
			drawFlags |= 7168;
			ThinwireRasterizer engine = fillEngine;
			engine.runCount = 1;
			engine.runBoundary = 1;
			engine.patternPeriod = 2;
			engine.pendingX = 1;
			engine.runsReverse[0] = 1;
			engine.runsForward[0] = 1;
			engine.colorMask = styleColor & 1;
			engine.patternOffset = 1;
			engine.phaseStart = 0;
			break;

		case 2: // '\002'
			setPatternRuns(LENGTHS_2, LENGTHS_2.length, invertStyle, styleColor);
			break;

		case 3: // '\003'
			setPatternRuns(LENGTHS_3, LENGTHS_3.length, invertStyle, styleColor);
			break;

		case 5: // '\005'
			setPatternRuns(LENGTHS_5, LENGTHS_5.length, invertStyle, styleColor);
			break;
		}
		if(fillMode == 1){
			int packed = reader.readPackedInt24();
			// x is bits 3 to 13 and y bits 14 to 23; the low three bits pick one of eight size
			// encodings, each sent minus one, so case 4 byte 0x3A gives width 11, height 4.
			clip.x = packed >> 3 & 0x7ff;
			clip.y = packed >> 14 & 0x3ff;
			switch(packed & 7){
			case 0: // '\0'
			{
				byte size = reader.readByte();
				clip.width = (size & 7) + 1;
				clip.height = (size >> 3 & 0x1f) + 1;
				break;
			}

			case 1: // '\001'
			{
				byte size = reader.readByte();
				clip.width = (size & 0x1f) + 1;
				clip.height = (size >> 5 & 7) + 1;
				break;
			}

			case 2: // '\002'
			{
				int size = reader.readInt();
				clip.width = (size & 0x7ff) + 1;
				clip.height = (size >> 11 & 0x1f) + 1;
				break;
			}

			case 3: // '\003'
			{
				int size = reader.readPackedInt24();
				clip.width = (size & 0x7ff) + 1;
				clip.height = (size >> 11 & 0x3ff) + 1;
				break;
			}

			case 4: // '\004'
			{
				byte size = reader.readByte();
				clip.width = (size & 0xf) + 1;
				clip.height = (size >> 4 & 0xf) + 1;
				break;
			}

			case 5: // '\005'
			{
				int size = reader.readInt();
				clip.width = (size & 0x3ff) + 1;
				clip.height = (size >> 10 & 0x3f) + 1;
				break;
			}

			case 6: // '\006'
			{
				int size = reader.readInt();
				clip.width = (size & 0x3f) + 1;
				clip.height = (size >> 6 & 0x3ff) + 1;
				break;
			}

			case 7: // '\007'
				clip.width = (reader.readByte() & 0xff) + 1;
				clip.height = (reader.readByte() & 0xff) + 1;
				break;
			}
			drawFlags |= 0x20;
			// Four orientations: clip 10, 20 size 5 by 3 gives mirrored y -22, and swapped then
			// mirrored x -22, y 10, size 3 by 5.
			Rectangle normal = clips[0];
			normal.x = clip.x;
			normal.y = clip.y;
			normal.width = clip.width;
			normal.height = clip.height;
			Rectangle swapped = clips[1];
			swapped.x = clip.y;
			swapped.y = clip.x;
			swapped.width = clip.height;
			swapped.height = clip.width;
			Rectangle flipped = clips[2];
			flipped.x = clip.x;
			flipped.y = -clip.y - clip.height + 1;
			flipped.width = clip.width;
			flipped.height = clip.height;
			Rectangle rotated = clips[3];
			rotated.x = (-clip.y - clip.height) + 1;
			rotated.y = clip.x;
			rotated.width = clip.height;
			rotated.height = clip.width;
		} else
		if(fillMode == 2)
			drawFlags |= 0x40;
		boolean more = false;
		boolean lastSegment;
		do{
			// Bit 0 ends the path after this segment, bit 1 reuses lastPoint, bit 2 marks a curve,
			// bit 3 closes, bit 4 saves the start, and bits 5 to 7 give the type, where 7 ends the
			// path at once.
			byte segmentFlags = reader.readByte();
			lastSegment = (segmentFlags & 1) != 0;
			boolean usePrevious = (segmentFlags & 2) != 0;
			boolean curve = (segmentFlags & 4) != 0;
			boolean close = (segmentFlags & 8) != 0;
			boolean saveStart = (segmentFlags & 0x10) != 0;
			int type = segmentFlags >> 5 & 7;
			if(type == 7)
				break;
			// Dashed lines in fill mode 2 read one dash byte per segment.
			if((drawFlags & 0xc00) != 0 && (drawFlags & 0x40) != 0){
				fillEngine.pendingY = reader.readByte() & 0xff;
			}
			Point segment[] = points;
			Point start = segment[0];
			Point next = segment[1];
			if(usePrevious){
				// Use the x and y from the previous point
				start.x = lastPoint.x;
				start.y = lastPoint.y;
			} else {
				// Get the new x and y of this point
				more = readPoint(start);
			}
			// Fill mode 2 moves the start into startPoints so pointBuf is free for the pair list.
			if(fillMode == 2){
				segment = starts;
				segment[0].x = start.x;
				segment[0].y = start.y;
				start = segment[0];
				next = segment[1];
			}
			if(type == 1){
				// straight line in X direction only
				next.x = reader.readInt();
				if((next.x & 0x8000) != 0)
					next.x |= 0xffff0000;
				// keep the same Y value
				next.y = start.y;
			} else
			if(type == 2){
				// straight line in Y direction only
				next.x = start.x;
				next.y = reader.readInt();
				if((next.y & 0x8000) != 0)
					next.y |= 0xffff0000;
			} else {
				// this is a normal line, get both the x and y of this point
				more = readPoint(next);
			}
			boolean repeat;
			do{
				repeat = false;
				if(fillMode == 2){
					int count = 0;
					boolean lastPair;
					do{
						// Each pair gives x from bits 2 to 16 and y from bits 17 to 31, and bit 0
						// ends the list; 511 pairs without an end mark overflow.
						int packed = reader.readVarInt();
						lastPair = (packed & 1) != 0;
						list[count].x = packed >> 2 & 0x7fff;
						list[count].y = packed >> 17 & 0x7fff;
						if(++count >= 511 && !lastPair){
							overflow = true;
							break;
						}
					} while(!lastPair);
					fillEngine.drawClippedPolyline(start, segment, 1, list, 0, count, clips, drawFlags);
					end.x = next.x;
					end.y = next.y;
				} else {
					pointCount = 2;
					readPoints:
					{
						// Other types read points while the more flag stays set; reaching 511
						// points with more still set marks overflow.
						if(type != 1 && type != 2 && type != 3){
							do{
								if(!more)
									break readPoints;
								more = readPoint(segment[pointCount]);
							} while(++pointCount < 511 || !more);
							overflow = true;
						}
					}
					// Type 4 marks an ellipse built from three points; afterwards segment is
					// scratchPoints and the count is the flattened count.
					if(curve){
						boolean ellipse = type == 4;
						holder[0] = segment;
						pointCount = expandPoints(holder, pointCount, ellipse);
						segment = (Point[])holder[0];
						start = segment[0];
						next = segment[1];
					}
					int lastIndex = pointCount - 1;
					end.x = segment[lastIndex].x;
					end.y = segment[lastIndex].y;
					// Draws from start through points 1 to lastIndex.
					fillEngine.drawClippedPolyline(start, segment, 1, null, 0, lastIndex, clips, drawFlags);
				}
				lastPoint.x = end.x;
				lastPoint.y = end.y;
				if(saveStart){
					saved.x = start.x;
					saved.y = start.y;
				}
				// Closing draws one segment from the end back to the saved start, unless the path
				// already ends there.
				if(close && (end.x != saved.x || end.y != saved.y)){
					next.x = saved.x;
					next.y = saved.y;
					fillEngine.drawClippedPolyline(end, segment, 1, null, 0, 1, clips, drawFlags);
				}
				// the point buffer filled up: continue from its last two points
				if(overflow){
					// The last two buffered points start the next pass, so the chain goes on
					// without a gap while the rest is read.
					start.x = segment[pointCount - 2].x;
					start.y = segment[pointCount - 2].y;
					next.x = segment[pointCount - 1].x;
					next.y = segment[pointCount - 1].y;
					repeat = true;
					overflow = false;
				}
			} while(repeat);
		} while(!lastSegment);
		updateBounds();
	}

	// flatten the curve control points into scratchPoints
	private int expandPoints(Object holder[], int count, boolean ellipse)
	{
		// An ellipse adds 13 control points from index 3, making four cubic pieces; otherwise
		// pieces start every 3 points and share endpoints, so 7 points give pieces at 0 and 3.
		Point source[] = (Point[])holder[0];
		int index = 0;
		Point output[] = scratchPoints;
		int outCount = 0;
		if(ellipse){
			expandBezierControls(source);
			index = 3;
			count = 13;
		}
		int end = (index + count) - 1;
		while (index < end){
			fitCurve(source, index);
			// Each piece writes its first control point, then emitCurvePoints appends its stepped
			// points.
			output[outCount].x = source[index].x;
			output[outCount++].y = source[index].y;
			outCount = emitCurvePoints(output, outCount);
			index += 3;
		}
		holder[0] = output;
		return outCount;
	}

	private void fitCurve(Point points[], int index)
	{
		int xs[] = xCoeffs;
		int ys[] = yCoeffs;
		Rectangle bounds = boundingRect;
		Point quad[] = quadPoints;
		int shift = 0;
		scaleLevel = 1;
		quad[0].x = points[index].x;
		quad[0].y = points[index++].y;
		quad[1].x = points[index].x;
		quad[1].y = points[index++].y;
		quad[2].x = points[index].x;
		quad[2].y = points[index++].y;
		quad[3].x = points[index].x;
		quad[3].y = points[index++].y;
		// Bounds take the smallest and largest of the four coordinates, then width becomes max
		// minus min plus 1: min 3, max 10 gives 8.
		if(quad[0].x >= quad[1].x){
			if(quad[2].x >= quad[3].x){
				bounds.x = min(quad[1].x, quad[3].x);
				bounds.width = max(quad[0].x, quad[2].x);
			} else {
				bounds.x = min(quad[1].x, quad[2].x);
				bounds.width = max(quad[0].x, quad[3].x);
			}
		} else
		if(quad[2].x <= quad[3].x){
			bounds.x = min(quad[0].x, quad[2].x);
			bounds.width = max(quad[1].x, quad[3].x);
		} else {
			bounds.x = min(quad[0].x, quad[3].x);
			bounds.width = min(quad[1].x, quad[2].x);
		}
		bounds.width -= bounds.x - 1;
		if(quad[0].y >= quad[1].y){
			if(quad[2].y >= quad[3].y){
				bounds.y = min(quad[1].y, quad[3].y);
				bounds.height = max(quad[0].y, quad[2].y);
			} else {
				bounds.y = min(quad[1].y, quad[2].y);
				bounds.height = max(quad[0].y, quad[3].y);
			}
		} else
		if(quad[2].y <= quad[3].y){
			bounds.y = min(quad[0].y, quad[2].y);
			bounds.height = max(quad[1].y, quad[3].y);
		} else {
			bounds.y = min(quad[0].y, quad[3].y);
			bounds.height = max(quad[1].y, quad[2].y);
		}
		bounds.height -= bounds.y - 1;
		// Moving the controls to the bounds origin keeps the fixed-point terms small;
		// emitCurvePoints adds the origin back.
		int offsetX = bounds.x;
		quad[0].x -= offsetX;
		quad[1].x -= offsetX;
		quad[2].x -= offsetX;
		quad[3].x -= offsetX;
		int offsetY = bounds.y;
		quad[0].y -= offsetY;
		quad[1].y -= offsetY;
		quad[2].y -= offsetY;
		quad[3].y -= offsetY;
		// Sets up forward-difference terms for x and y separately.
		initCubic(xs, quad[0].x, quad[1].x, quad[2].x, quad[3].x);
		initCubic(ys, quad[0].y, quad[1].y, quad[2].y, quad[3].y);
		do{
			// While either second-difference term is above the limit for the current shift, the
			// step is halved and scaleLevel doubles; then the terms are rescaled and the first
			// step taken.
			int limit = TOLERANCE_LOW << shift;
			int spanX = max(abs(xs[2]), abs(xs[3]));
			int spanY = max(abs(ys[2]), abs(ys[3]));
			if(spanX > limit || spanY > limit){
				shift += 2;
				stepCubic(xs, shift);
				stepCubic(ys, shift);
				scaleLevel <<= 1;
				continue;
			}
			scaleCoeffs(xs, shift);
			scaleCoeffs(ys, shift);
			advanceCoeffs(xs);
			advanceCoeffs(ys);
			scaleLevel--;
			return;
		} while(true);
	}

	private int emitCurvePoints(Point points[], int index)
	{
		int xs[] = xCoeffs;
		int ys[] = yCoeffs;
		Rectangle bounds = boundingRect;
		do{
			// Emits one point per step until scaleLevel drops below 0, and returns one past the
			// last written index.
			if(scaleLevel < 0)
				break;
			// Adds back the bounds origin that fitCurve removed.
			points[index].x = roundFixed(xs[0]) + bounds.x;
			points[index].y = roundFixed(ys[0]) + bounds.y;
			if(scaleLevel == 0)
				break;
			int span = max(max(abs(xs[2]), abs(xs[3])), max(abs(ys[2]), abs(ys[3])));
			// Large terms split the step; small ones on an even count merge two steps, halving
			// scaleLevel.
			if(span > TOLERANCE_HIGH){
				halveCoeffs(xs);
				halveCoeffs(ys);
				scaleLevel <<= 1;
			}
			do{
				int nextX = max(abs(xs[3] << 2), abs((xs[2] << 3) - (xs[3] << 2)));
				int nextY = max(abs(ys[3] << 2), abs((ys[2] << 3) - (ys[3] << 2)));
				if((scaleLevel & 1) != 0 || nextX > TOLERANCE_HIGH || nextY > TOLERANCE_HIGH)
					break;
				doubleCoeffs(xs);
				doubleCoeffs(ys);
				scaleLevel >>= 1;
			} while(true);
			advanceCoeffs(xs);
			advanceCoeffs(ys);
			index++;
			scaleLevel--;
		} while(true);
		index++;
		return index;
	}

	private static void expandBezierControls(Point points[])
	{
		// Derives control points 3 to 15 from the first three points with half-differences and
		// differences; points 3 and 15 are equal, so the four pieces close. The array must hold at
		// least 16 points.
		int x0 = points[0].x;
		int y0 = points[0].y;
		int x1 = points[1].x;
		int y1 = points[1].y;
		int x2 = points[2].x;
		int y2 = points[2].y;
		int halfX = x1 - x0 >> 1;
		int halfY = y0 - y1 >> 1;
		int dx = x1 - x2;
		int dy = y0 - y2;
		points[3].x = x1;
		points[3].y = y1 + halfY;
		points[3].x = x1;
		points[3].y = y1 + halfY;
		points[4].x = x1;
		points[4].y = y2;
		points[5].x = x2;
		points[5].y = y0;
		points[6].x = x1 - halfX;
		points[6].y = y0;
		points[7].x = x0 + dx;
		points[7].y = y0;
		points[8].x = x0;
		points[8].y = y0 - dy;
		points[9].x = x0;
		points[9].y = y0 - halfY;
		points[10].x = x0;
		points[10].y = y1 + dy;
		points[11].x = x0 + dx;
		points[11].y = y1;
		points[12].x = x0 + halfX;
		points[12].y = y1;
		points[13].x = x1 - dx;
		points[13].y = y1;
		points[14].x = x1;
		points[14].y = y1 + dy;
		points[15].x = x1;
		points[15].y = y1 + halfY;
	}

	private static final int abs(int value)
	{
		if(value < 0)
			return -value;
		else
			return value;
	}

	private static final int min(int a, int b)
	{
		if(a < b)
			return a;
		else
			return b;
	}

	private static final int max(int a, int b)
	{
		if(a > b)
			return a;
		else
			return b;
	}

	private static final void initCubic(int coeffs[], int p0, int p1, int p2, int p3)
	{
		// Fixed point: p 0, 0, 0, 8 gives 0, 8192, 49152 and 0.
		coeffs[0] = p0 << 10;
		coeffs[1] = p3 - p0 << 10;
		coeffs[2] = 3 * ((p1 - p2 - p2) + p3) << 11;
		coeffs[3] = 3 * ((p0 - p1 - p1) + p2) << 11;
	}

	private static final void stepCubic(int coeffs[], int shift)
	{
		// Halves the step for the shift given.
		coeffs[2] += coeffs[3];
		coeffs[2] = coeffs[2] >> 1;
		coeffs[1] -= coeffs[2] >> shift;
		coeffs[1] = coeffs[1] >> 1;
	}

	private static final void scaleCoeffs(int coeffs[], int shift)
	{
		// The first two terms gain 3 fraction bits; the others shift by shift minus 3, left when
		// negative: shift 0 is left 3, shift 4 is right 1.
		shift -= 3;
		coeffs[0] = coeffs[0] << 3;
		coeffs[1] = coeffs[1] << 3;
		if(shift < 0){
			int left = -shift;
			coeffs[2] = coeffs[2] << left;
			coeffs[3] = coeffs[3] << left;
		} else {
			coeffs[2] = coeffs[2] >> shift;
			coeffs[3] = coeffs[3] >> shift;
		}
	}

	private static final void advanceCoeffs(int coeffs[])
	{
		// Moves one step: each term adds the next, and the last keeps the old second term.
		int second = coeffs[2];
		coeffs[0] += coeffs[1];
		coeffs[1] += second;
		coeffs[2] += second - coeffs[3];
		coeffs[3] = second;
	}

	private static final int roundFixed(int value)
	{
		// Rounds 13 fraction bits to the nearest integer: 12288, 1.5, becomes 2.
		return value + 4096 >> 13;
	}

	private static final void halveCoeffs(int coeffs[])
	{
		// Halves the step; emitCurvePoints doubles scaleLevel to match.
		coeffs[2] += coeffs[3];
		coeffs[2] = coeffs[2] >> 3;
		coeffs[1] -= coeffs[2];
		coeffs[1] = coeffs[1] >> 1;
		coeffs[3] = coeffs[3] >> 2;
	}

	private static final void doubleCoeffs(int coeffs[])
	{
		// Doubles the step, undoing halveCoeffs; the caller halves scaleLevel.
		coeffs[1] += coeffs[1] + coeffs[2];
		coeffs[3] = coeffs[3] << 2;
		coeffs[2] = (coeffs[2] << 3) - coeffs[3];
	}

	static 
	{
		// Nibble values 0 to 6 map to themselves, 7 to -8, 8 to 7 and 9 to 15 to value minus 16;
		// index 0x3A gives -6 in the low table and 3 in the high table.
		for(int i = 0; i < 16; i++){
			byte value = (byte)(i < 7 ? i : i != 7 ? i == 8 ? 7 : i - 16 : -8);
			for(int j = 0; j < 16; j++){
				nibbleLowTable[i + 16 * j] = value;
				nibbleHighTable[16 * i + j] = value;
			}

		}

		nibbleTables = (new byte[][] {
			nibbleLowTable, nibbleHighTable
		});
		// IndexColorModel reads these arrays as packed RGB triples, so 6 bytes give 2 entries and
		// 48 bytes give 16; unset bytes stay zero.
		byte monoPalette[] = new byte[6];
		monoPalette[3] = -1;
		monoPalette[4] = -1;
		monoPalette[5] = -1;
		monoCursorPalette = new IndexColorModel(1, 2, monoPalette, 0, false);
		byte colorPalette[] = new byte[48];
		colorPalette[3] = -128;
		colorPalette[7] = -128;
		colorPalette[9] = -128;
		colorPalette[10] = -128;
		colorPalette[14] = -128;
		colorPalette[15] = -128;
		colorPalette[17] = -128;
		colorPalette[19] = -128;
		colorPalette[20] = -128;
		colorPalette[21] = -128;
		colorPalette[22] = -128;
		colorPalette[23] = -128;
		colorPalette[24] = -64;
		colorPalette[25] = -64;
		colorPalette[26] = -64;
		colorPalette[27] = -1;
		colorPalette[31] = -1;
		colorPalette[33] = -1;
		colorPalette[34] = -1;
		colorPalette[38] = -1;
		colorPalette[39] = -1;
		colorPalette[41] = -1;
		colorPalette[43] = -1;
		colorPalette[44] = -1;
		colorPalette[45] = -1;
		colorPalette[46] = -1;
		colorPalette[47] = -1;
		colorCursorPalette = new IndexColorModel(4, 16, colorPalette, 0, false);
	}

}

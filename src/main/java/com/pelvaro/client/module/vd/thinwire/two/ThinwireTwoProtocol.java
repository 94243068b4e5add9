/*
 * Decodes a stream of drawing commands one byte at a time. handleByte flushes the bitmap cache and
 * either handles the command here or hands the shared commandReader and the current surface to the
 * cursor, glyph, drawing-order, cache and surface helpers, falling back to any loaded extension
 * dispatcher. Session start sets the color mode, screen size, cache and checksum sequence, then
 * replies with the session id. Timer replies, surface sizes and screen-size packets are also built
 * here, and checksum blocks are computed here. setActiveSurface swaps this.bitmap and the reader
 * origin together, and bindListener must run before any command so that commandReader exists.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.DataReader;
import com.pelvaro.client.module.vd.FieldType;
import com.pelvaro.client.module.vd.PackedRecord;
import com.pelvaro.client.module.vd.RecordSet;
import com.pelvaro.client.module.vd.WireOrder;
import com.pelvaro.client.module.vd.thinwire.AbstractThinwireHandler;
import com.pelvaro.client.module.vd.thinwire.BlockStore;
import com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;
import com.pelvaro.client.module.winstation.WinstationDriver;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;
import com.pelvaro.client.util.IntHashtable;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Vector;

public final class ThinwireTwoProtocol extends AbstractThinwireHandler
{
    private static final byte CMD_SESSION_START             = (byte)0x90;
    private static final byte CMD_CURSOR_UPDATE             = (byte)0x91;
    private static final byte CMD_CURSOR_RESET              = (byte)0x92;
    private static final byte CMD_SCREEN_CLEAR              = (byte)0x93;
    private static final byte CMD_FRAME_READ                = (byte)0x94;
    private static final byte CMD_PAINT_READ                = (byte)0x95;
    private static final byte CMD_BITMAP_LOAD               = (byte)0x96;
    private static final byte CMD_BITMAP_PUT                = (byte)0x97;
    private static final byte CMD_SCREEN_END                = (byte)0x98;
    private static final byte CMD_GLYPH_SIMPLE              = (byte)0x99;
    private static final byte CMD_GLYPH_LINE                = (byte)0x9A;
    private static final byte CMD_GLYPH_BLOCK               = (byte)0x9B;
    private static final byte CMD_SURFACE_LINE              = (byte)0x9C;
    
    private static final byte CMD_SURFACE_FILL              = (byte)0x9D;
    private static final byte CMD_SURFACE_FILL_ALT          = (byte)0x9E;
    private static final byte CMD_SURFACE_COPY              = (byte)0x9F;
    
    private static final byte CMD_PATTERN_BLT               = (byte)0xA0;
    private static final byte CMD_DRAW_BITMAP               = (byte)0xA1;
    private static final byte CMD_COPY_RECT                 = (byte)0xA2;
    private static final byte CMD_DISPATCH                  = (byte)0xA3;
    private static final byte CMD_GLYPHS                    = (byte)0xA4;
    private static final byte CMD_PROCESS_ORDER             = (byte)0xA5;
    private static final byte CMD_OBJECT_READ               = (byte)0xA6;
    private static final byte CMD_OBJECT_READ_ALT           = (byte)0xA7;
    private static final byte CMD_EXTENSION_READ            = (byte)0xA8;
    private static final byte CMD_EXTENSION_READ_ALT        = (byte)0xA9;
    private static final byte CMD_PERSIST_ENTRIES           = (byte)0xAA;
    private static final byte CMD_PERSIST_INDEX             = (byte)0xAB;
    private static final byte CMD_PROCESS_UPDATE            = (byte)0xAC;
    private static final byte CMD_PROCESS_INDICES           = (byte)0xAD;
    private static final byte CMD_START_TIMER               = (byte)0xAE;
    private static final byte CMD_ELAPSED_TIMER             = (byte)0xAF;
    
    private static final byte CMD_CHECKSUM_SEED             = (byte)0xB0;
    private static final byte CMD_STORE_SSB                 = (byte)0xB1;
    private static final byte CMD_DRAW_SSB                  = (byte)0xB2;
    private static final byte CMD_DISCARD_SSB               = (byte)0xB3;
    private static final byte CMD_DISPLAY_RESIZE            = (byte)0xB4;
    private static final byte CMD_RELEASE_BITMAP            = (byte)0xB5;
    private static final byte CMD_SET_ACTIVE_SURFACE        = (byte)0xB6;
    private static final byte CMD_SKIP_FIELDS               = (byte)0xBB;
    private static final byte CMD_CURSOR_CLEAR              = (byte)0xBC;
    private static final int DEFAULT_FLAG_LIMIT = 21;
    
    /**
     * Lead byte of the packets built here for the host; ackBuffer, the session-id reply and the
     * screen-size packet all start with it.
     */
    private static final byte CMD_HEADER = 0x3A;
    private static final byte DATA_PREFIX_A = 0x14;
    private static final byte DATA_PREFIX_B = 0x15;
    private static final byte SIZE_PREFIX = 0x16;
    private static final byte FRAME_PREFIX = 0x19;
    
    private static final int PROTOCOL_ONE   = 0x01;
    private static final int PROTOCOL_TWO   = 0x02;
    
    private static final int MODE_ONE       = 0x01;
    private static final int MODE_TWO       = 0x02;
    private static final int MODE_THREE     = 0x03;
    private static final int MODE_FOUR      = 0x04;
    
    private static final int LEVEL_SIX      = 0x06;
    private static final int LEVEL_SEVEN    = 0x07;
    private static final int LEVEL_EIGHT    = 0x08;
    private static final int LEVEL_NINE     = 0x09;
    private static final int LEVEL_TEN      = 0x0A;
    
    private static final int LEVEL_ZERO     = 0x00;
    
    private static final int NO_VALUE       = -1; 
    
    /**
     * Static fallback surface shared by every instance: setActiveSurface selects it when the
     * registry has no bitmap for an id, and session start sets its color mode too.
     */
    private static final BitmapContext defaultContext = new BitmapContext();
    
    private static final int BUFFER_TWO = 2;
    private static final int BUFFER_THREE = 3;
    
    /**
     * Set by the static initializer and cleared by any constructor whose extension instantiation
     * fails; being static, that clearing also affects handleEvent in instances created earlier.
     */
    private static boolean extensionAvailable = false;
    private RecordSet profileBuffer;
    private boolean speedScreenIA;
    private boolean stopWatchHack;
    private int speedScreenIAThreshold = 128;
    static {
        initExtension();
    }
    
    /**
     * Loads the optional extension only when the platform reports ImageIO support; otherwise the
     * flag stays false and no extension dispatcher is ever added.
     */
    private static void initExtension() {
        if (PlatformInfo.hasImageIoSupport()) {
            loadExtensionClass();
        }
        else {
            extensionAvailable = false;
        }
    }
    
    private static Class extensionClass;
    
    /**
     * A missing or malformed class is reported by printing its stack trace and leaves
     * extensionAvailable false, so class loading still completes without the extension.
     */
    private static void loadExtensionClass() {
        try {
            extensionClass = Class.forName("com.pelvaro.client.module.vd.thinwire.two.BitmapOrderHandler");
            extensionAvailable = true;
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (ClassFormatError e) {
            e.printStackTrace();
        }
        extensionAvailable = false;
    }
    
    private int protocolVersion;
    private DelegatingReader commandReader;
    private int screenWidth;
    private int screenHeight;
    private final BitmapCache bitmapCache = BitmapCache.create();
    private final DrawOrderProcessor drawOrderProcessor = new DrawOrderProcessor();
    private final ThinWireOpHandler opHandler = new ThinWireOpHandler();
    private final GlyphHandler glyphHandler = new GlyphHandler();
    private final SurfaceStore bitmapRegistry = new SurfaceStore();
    private final DrawOrderHandler drawOrderHandler = new DrawOrderHandler(bitmapRegistry);
    private final CursorHandler cursorHandler = new CursorHandler();
    /**
     * Fallback dispatchers tried in order for bytes the switch does not handle; only the
     * constructor adds to it, so it holds at most the extension.
     */
    private final Vector handlers = new Vector();
    private final OrderHandler extension;
    /**
     * Id that this.bitmap currently refers to; it is 0 after construction, and after session
     * start, resize and release.
     */
    private int activeBitmapId = 0;
    /**
     * Consecutive terms of the checksum sequence, reseeded to 0 and 1 at each session start.
     */
    private int seqCurrent;
    private int seqNext;
    /**
     * Reused checksum block: session start sets byte 0, and computeChecksum overwrites the rest on
     * each call.
     */
    private byte[] checksumBuffer = new byte[DEFAULT_FLAG_LIMIT];
    /**
     * The two most recent command bytes, kept only for the unknown-command error message.
     */
    private byte previousCommand = -1;
    private byte currentCommand = -1;
    private boolean ackPending = false;
    /**
     * Start times keyed by timer id; a value of 0 marks a timer started under StopWatchHack while
     * the driver had nothing pending.
     */
    private final IntHashtable pendingTimers = new IntHashtable();
    /**
     * Reused timer reply; elapsedTimer fills array positions 4 and 5 with the timer id and 6
     * through 9 with the elapsed milliseconds, low byte first.
     */
    private final byte[] ackBuffer = {
        CMD_HEADER, 0x07, 0x00, DATA_PREFIX_A, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    
    // advances the Fibonacci-style sequence that scrambles the checksum
    private void advanceSequence() {
        // The int sum wraps silently once terms pass Integer.MAX_VALUE, and the wrapped bits are
        // what get written.
        int temp = this.seqCurrent + this.seqNext;
        this.seqCurrent = this.seqNext;
        this.seqNext = temp;
    }
    
    /**
     * Advances the sequence five times and writes five ints after byte 0: the first and last as
     * they are, the middle three XORed with width, height and length. It returns the shared
     * buffer, so it must be used before the next call. Example: right after a session start with
     * zero steps, the values written are 1, 2^width, 3^height, 5^length and 8.
     */
    public byte[] computeChecksum(final int width, final int height, final int length) {
        int offset = 1;
        this.advanceSequence();
        offset = PacketWriter.writeInt(this.checksumBuffer, offset, this.seqNext);
        this.advanceSequence();
        offset = PacketWriter.writeInt(this.checksumBuffer, offset, this.seqNext ^ width);
        this.advanceSequence();
        offset = PacketWriter.writeInt(this.checksumBuffer, offset, this.seqNext ^ height);
        this.advanceSequence();
        offset = PacketWriter.writeInt(this.checksumBuffer, offset, this.seqNext ^ length);
        this.advanceSequence();
        PacketWriter.writeInt(this.checksumBuffer, offset, this.seqNext);
        return this.checksumBuffer;
    }
    
    /**
     * Null results from a failed instantiation are dropped, so the default branch never calls a
     * null entry.
     */
    private void addHandler(final OrderDispatcher orderDispatcher) {
        if (orderDispatcher != null) {
            this.handlers.addElement(orderDispatcher);
        }
    }
    
    /**
     * Points the surface registry at the screen context, then tries to create the extension
     * dispatcher; on failure the shared flag is cleared, so later instances skip it.
     */
    public ThinwireTwoProtocol(final BitmapContext bitmapContext) {
        super(bitmapContext);
        this.bitmapRegistry.setScreen(bitmapContext);
        if (extensionAvailable) {
            this.extension = (OrderHandler) this.instantiateHandler(extensionClass);
            extensionAvailable = (this.extension != null);
            this.addHandler(this.extension);
        }
        else {
            this.extension = null;
        }
    }
    
    /**
     * Returns null when the class cannot be instantiated or its no-argument constructor is not
     * accessible.
     */
    private OrderDispatcher instantiateHandler(final Class clazz) {
        OrderDispatcher orderDispatcher;
        try {
            orderDispatcher = (OrderDispatcher) clazz.newInstance();
        }
        catch (InstantiationException ex) {
            orderDispatcher = null;
        }
        catch (IllegalAccessException ex) {
            orderDispatcher = null;
        }
        return orderDispatcher;
    }
    
    /**
     * Reads the window size and the StopWatchHack, SpeedScreenIA and SpeedScreenIAThreshold
     * options only when a profile reader is given; otherwise the field defaults stay. startTimer
     * and getDefaultProfile use these options, and the profile is cached when first built, so init
     * must run before the first session start for them to apply.
     */
    public void init(final ThinwireVirtualDriver thinwireVirtualDriver, final IcaProfileReader icaProfileReader) {
        super.init(thinwireVirtualDriver, icaProfileReader);
        if (icaProfileReader != null) {
            final Dimension windowSize = IcaProfileHelper.getWindowSize(icaProfileReader);
            this.screenWidth = windowSize.width;
            this.screenHeight = windowSize.height;
            this.stopWatchHack = icaProfileReader.getBoolean("StopWatchHack", true);
            this.speedScreenIA = icaProfileReader.getBoolean("SpeedScreenIA", true);
            this.speedScreenIAThreshold = icaProfileReader.getInt("SpeedScreenIAThreshold", 10, 128);
        }
    }
    
    public boolean attachDriver(final WinstationDriver winstationDriver) {
        this.drawOrderHandler.setDriver(winstationDriver);
        return super.attachDriver(winstationDriver);
    }
    
    public void onStart() {
    }
    
    public void release() {
        // Switching to surface 0 first stores the reader origin into the surface being left,
        // before the base release runs.
        this.setActiveSurface(0);
        super.release();
    }
    

    public void bindListener(final DataReader listener) {
        this.setListener(listener);
        // Every command handler reads through this reader, so this must run before handleByte,
        // updateSource or any surface switch.
        this.commandReader = new DelegatingReader(listener);
    }
    
    public void updateSource(final DataReader updateSource) {
        // Redirects the existing commandReader to a new source instead of creating a new reader.
        this.commandReader.setSource(updateSource);
    }
    
    public final void handleByte(byte command) throws IOException {
        
        try {
            // Flushes to the driver before every command, including one that ends in a
            // ProtocolException.
            this.bitmapCache.flushCache(this.winstationDriver);
            // Recorded before dispatch so the error message can show both bytes.
            this.previousCommand = this.currentCommand;
            this.currentCommand = command;
            switch (command) {
                case CMD_SESSION_START:{
                    this.processSessionStart();
                    break;
                }
                case CMD_CURSOR_UPDATE:{
                    this.cursorHandler.handleCursorUpdate(this.bitmap, this.winstationDriver, this.commandReader, this.bitmapCache);
                    break;
                }
                case CMD_CURSOR_RESET:{
                    this.cursorHandler.resetCursor(this.winstationDriver);
                    break;
                }
                case CMD_SCREEN_CLEAR:{
                    this.bitmap.setRectCount(0);
                    break;
                }
                case CMD_FRAME_READ:{
                    this.commandReader.readFrame(this.bitmap);
                    break;
                }
                case CMD_PAINT_READ:{
                    this.commandReader.readAnimation(this.bitmap, this.bitmapCache);
                    break;
                }
                case CMD_BITMAP_LOAD:{
                    this.drawOrderHandler.setColor(this.bitmap, this.commandReader);
                    break;
                }
                case CMD_BITMAP_PUT:{
                    this.drawOrderHandler.drawMemBlt(this.bitmap, this.commandReader, this.bitmapCache);
                    break;
                }
                case CMD_SCREEN_END:{
                    // Flips the state that session start resets with clearInverted.
                    this.bitmap.toggleInverted();
                    break;
                }
                case CMD_GLYPH_SIMPLE:{
                    this.glyphHandler.applyForeground(this.bitmap, this.commandReader);
                    break;
                }
                case CMD_GLYPH_LINE:{
                    this.glyphHandler.applyBackground(this.bitmap, this.commandReader);
                    break;
                }
                case CMD_GLYPH_BLOCK:{
                    this.commandReader.readBitmapRows(this.bitmap, this.bitmapCache);
                    break;
                }
                case CMD_SURFACE_LINE:{
                    this.opHandler.fillRect(this.bitmap, this.commandReader);
                    break;
                }
                // Reads a pixel operation and then the same fill fields as CMD_SURFACE_LINE; the
                // two reads must stay in this order to match the stream.
                case CMD_SURFACE_FILL:{
                    this.opHandler.applyPixelOp(this.bitmap, this.commandReader);
                    this.opHandler.fillRect(this.bitmap, this.commandReader);
                    break;
                }
                case CMD_SURFACE_FILL_ALT:{
                    this.opHandler.copyRect(this.bitmap, this.commandReader);
                    break;
                }
                // As with the fill pair, the pixel operation comes before the copy fields used by
                // CMD_SURFACE_FILL_ALT.
                case CMD_SURFACE_COPY:{
                    this.opHandler.applyPixelOp(this.bitmap, this.commandReader);
                    this.opHandler.copyRect(this.bitmap, this.commandReader);
                    break;
                }
                case CMD_PATTERN_BLT:{
                    this.drawOrderHandler.patternBlt(this.bitmap, this.commandReader, this.bitmapCache);
                    break;
                }
                case CMD_DRAW_BITMAP:{
                    this.drawOrderHandler.drawBitmap(this.bitmap, this.commandReader, this.bitmapCache);
                    break;
                }
                case CMD_COPY_RECT:{
                    this.drawOrderHandler.copyRect(this.bitmap, this.commandReader, this.bitmapCache);
                    break;
                }
                case CMD_DISPATCH:{
                    this.drawOrderHandler.dispatch(this.bitmap, this.commandReader, this.bitmapCache);
                    break;
                }
                case CMD_GLYPHS:{
                    this.glyphHandler.drawGlyphs(this.bitmap, this.commandReader, this.bitmapCache);
                    break;
                }
                case CMD_PROCESS_ORDER:{
                    this.drawOrderProcessor.processOrder(this.bitmap, this.commandReader, this.bitmapCache);
                    break;
                }
                // Each pair of object and extension read commands differs only in the boolean
                // passed.
                case CMD_OBJECT_READ:{
                    this.bitmapCache.readObject(this.commandReader, true);
                    break;
                }
                case CMD_OBJECT_READ_ALT:{
                    this.bitmapCache.readObject(this.commandReader, false);
                    break;
                }
                case CMD_EXTENSION_READ:{
                    this.bitmapCache.readExtension(this.commandReader, true);
                    break;
                }
                case CMD_EXTENSION_READ_ALT:{
                    this.bitmapCache.readExtension(this.commandReader, false);
                    break;
                }
                case CMD_PERSIST_ENTRIES:{
                    this.bitmapCache.readPersistentEntries(this.commandReader);
                    break;
                }
                case CMD_PERSIST_INDEX:{
                    this.bitmapCache.readPersistentIndex(this.commandReader);
                    break;
                }
                case CMD_PROCESS_UPDATE:{
                    this.bitmapCache.processUpdate(this.commandReader, this.winstationDriver, this.virtualDriver);
                    break;
                }
                case CMD_PROCESS_INDICES:{
                    this.bitmapCache.processIndices(this.commandReader);
                    break;
                }
                case CMD_START_TIMER:{
                    this.startTimer();
                    break;
                }
                case CMD_ELAPSED_TIMER:{
                    this.elapsedTimer();
                    break;
                }
                case CMD_STORE_SSB:{
                    this.bitmapRegistry.storeSsb(this.bitmap, this.commandReader);
                    break;
                }
                case CMD_DRAW_SSB:{
                    this.bitmapRegistry.drawSsb(this.bitmap, this.commandReader);
                    break;
                }
                case CMD_DISCARD_SSB:{
                    this.bitmapRegistry.discardSsb(this.commandReader);
                    break;
                }
                case CMD_DISPLAY_RESIZE:{
                    this.handleDisplayResize(this.commandReader);
                    break;
                }
                case CMD_RELEASE_BITMAP:{
                    final int bitmapId = this.commandReader.readVarInt2();
                    this.bitmapRegistry.releaseBitmap(bitmapId);
                    // Releasing the active surface falls back to surface 0, so later commands do
                    // not draw into the released bitmap.
                    if (bitmapId == this.activeBitmapId) {
                        this.setActiveSurface(0);
                        break;
                    }
                    break;
                }
                case CMD_SET_ACTIVE_SURFACE:{
                    this.setActiveSurface(this.commandReader.readVarInt2());
                    break;
                }
                case CMD_SKIP_FIELDS:{
                    // the fields of this command are read and ignored
                    this.commandReader.readVarInt();
                    this.commandReader.readVarInt();
                    this.commandReader.readVarInt();
                    this.commandReader.readVarInt();
                    this.commandReader.readByte();
                    break;
                }
                case CMD_CURSOR_CLEAR:{
                    this.cursorHandler.applyCurrentCursor(this.winstationDriver);
                    break;
                }
                // Dispatchers are asked in order, and the first that returns true ends the search;
                // with no extension loaded, every unlisted byte raises ProtocolException.
                default:{
                    boolean processed = false;
                    final Enumeration elements = this.handlers.elements();
                    while (elements.hasMoreElements() && !processed) {
                        final OrderDispatcher dispatcher = (OrderDispatcher) elements.nextElement();
                        processed = dispatcher.dispatchOrder(command, this.commandReader, this.bitmap);
                    }
                    if (!processed) {
                        throw new ProtocolException("Thinwire unknown command: 0x" + StringUtils.toHexByte(this.currentCommand) + ", previous=0x" + StringUtils.toHexByte(this.previousCommand));
                    }
                    break;
                }
            }
            
        }
        catch (RuntimeException ex) {
            throw ex;
        }
    }
    
    public boolean openPersistentCache(final String path, final int size, final int minBitmap) {
        return this.bitmapCache.openCache(path, size);
    }
    
    public void resize(final int width, final int height) {
        // Selects surface 0 before the base resize, saving the reader origin into the surface
        // being left.
        this.setActiveSurface(0);
        super.resize(width, height);
    }
    
    /**
     * Wire order: version byte, session id, color mode, swapped size point, four cache varints and
     * the sequence step count. Version 3 and later then add two ints, padding and a profile record
     * set.
     */
    private void processSessionStart() throws IOException {
        this.protocolVersion = this.commandReader.readUnsignedByte();
        final int sessionId = this.commandReader.readVarInt();
        final int colorMode = this.commandReader.readUnsignedByte();
        // Surface 0 is selected before the mode check, so the mode is tried on it and not on an
        // off-screen surface left active by an earlier session.
        this.setActiveSurface(0);
        if (!this.bitmap.trySetMode(colorMode)) {
            throw new ProtocolException("Thinwire 2 color mode not supported: " + colorMode);
        }
        // The static fallback is given the same mode, and its own result is not checked.
        defaultContext.trySetMode(colorMode);
        final Point dimension = new Point();
        this.commandReader.readPointSwapped(dimension);
        // resize selects surface 0 again, which does nothing because surface 0 is already active.
        this.resize(dimension.x, dimension.y);
        final int cacheSizePower = this.commandReader.readVarInt2();
        final int maxObjects = this.commandReader.readVarInt2();
        final int maxObjectSize = this.commandReader.readVarInt2();
        final int persistThreshold = this.commandReader.readVarInt2();
        this.bitmapCache.init(cacheSizePower, maxObjects, maxObjectSize, persistThreshold, this.virtualDriver);
        // Lead byte of every block computeChecksum returns.
        this.checksumBuffer[0] = CMD_CHECKSUM_SEED;
        // The sequence restarts at 0, 1 and is advanced sequenceSteps times. Example:
        // sequenceSteps = 3 leaves seqCurrent 2 and seqNext 3.
        this.seqNext = (this.seqCurrent = 0);
        ++this.seqNext;
        final int sequenceSteps = this.commandReader.readVarInt2();
        for (int i = sequenceSteps; i > 0; --i) {
            this.advanceSequence();
        }
        this.commandReader.reset();
        // Clears the state that CMD_SCREEN_END toggles, so each session starts with it cleared.
        this.bitmap.clearInverted();
        // Only version 3 and later carry the extended header and profile; earlier versions leave
        // profileBuffer unchanged, which is null if no such session has started.
        if (this.protocolVersion >= 3) {
            // The first int is read and discarded; the second is the header length used for the
            // skip.
            this.commandReader.readInt();
            final int headerLength = this.commandReader.readInt();
            // skip whatever remains of the header beyond the fields already read
            final int skipLength = (headerLength - (6 + (this.varintLength(cacheSizePower) + this.varintLength(maxObjects) + this.varintLength(maxObjectSize) + this.varintLength(persistThreshold) + this.varintLength(sequenceSteps) + this.dimensionEncodingSize(dimension.x, dimension.y)) + 2 + 2));
            // Example: all five varints below 0x80 and a 1024x768 screen give 6 + 5 + 4 + 2 + 2 =
            // 19, so headerLength - 19 bytes are skipped. Nothing is skipped when the result is zero
            // or negative.
            if (skipLength > 0) {
                this.commandReader.skip(skipLength);
            }
            // Host values are read into a clone, not into the cached default object.
            this.profileBuffer = (RecordSet) this.getDefaultProfile().clone();
            this.profileBuffer.read(this.commandReader, 0, WireOrder.LITTLE_ENDIAN);
        }
        // The reply goes out only after every session field, including the profile, has been read.
        this.sendSessionId(sessionId);
    }
    
    /**
     * Bytes a 7-bit-per-byte varint takes for a non-negative value; used only to rebuild the
     * header size. Example: 300 needs 2 bytes, 0x4000 needs 3, and negative values give 1.
     */
    private int varintLength( final int value ) {
    	if(value < 0x80 )
    		return 1;
    	else if(value < 0x4000 )
    		return 2;
    	else if(value < 0x200000 )
    		return 3;
    	else if(value < 0x10000000 )
    		return 4;
    	else
    		return 5;
    }
    
    /**
     * Encoded size of the swapped size point, chosen by the larger of width and height against
     * each bound. Example: 1024x768 passes the 63 and 255 bounds but not 0x3FFF or 0xFFFF, giving
     * 4, while 5x5 gives 1.
     */
    private int dimensionEncodingSize(final int width, final int height) {
    	if (height > 7 || width > 7) {
    		if (height > 63 || width > 255) {
    			if (height > 0x3FFF || width > 0xFFFF) {
    				return 8;
    			}
    			return 4;
    		}
    		return 2;
    	}
    	return 1;
    }
    
    /**
     * Eight-byte reply carrying the session id low byte first; as in ackBuffer, the two bytes
     * after the header equal the count of bytes that follow.
     */
    private final void sendSessionId(final int sessionId) throws IOException {
        final byte[] array = {
            CMD_HEADER, 0x05, 0x00, DATA_PREFIX_B, (byte) sessionId,
            (byte) (sessionId >> 8), (byte) (sessionId >> 16), (byte) (sessionId >> 24)
        };
        this.winstationDriver.sendData(array);
    }
    
    /**
     * Reads a surface id and size, registers a new bitmap under that id and makes it active; when
     * getSurface returns null on it, the id and size are sent to the host.
     */
    private final void handleDisplayResize(final OrderReader orderReader) throws IOException {
        final int bitmapId = orderReader.readVarInt2();
        final Dimension dimension = new Dimension();
        orderReader.readDimension(dimension);
        this.bitmapRegistry.createBitmap(bitmapId, dimension);
        this.setActiveSurface(bitmapId);
        if (this.bitmap.getSurface() == null) {
            this.sendOssDimension(bitmapId, dimension);
        }
    }
    
    /**
     * The first parameter is the surface id: it is written as a varint with 0x80 marking
     * continuation, and the variable is then reused for the width. Example: id 300 gives 0xAC
     * 0x02, since ByteArrayOutputStream.write keeps only the low eight bits.
     */
    private void sendOssDimension(int width, final Dimension dimension) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(SIZE_PREFIX);
        while (width > 127) {
            byteArrayOutputStream.write(0x80 | width);
            width >>>= 7;
        }
        byteArrayOutputStream.write(width);
        width = dimension.width;
        // specSize holds the height.
        int specSize = dimension.height;
        // The first form that fits is used: one byte for width below 16 with zero height, one byte
        // with 0x20 for height below 16 with zero width, two bytes with 0x40 or 0x60 for a small
        // width or height, otherwise four bytes with 0x80. Example: 1024x768 takes the four-byte
        // form, 0x83 0x00 0x04 0x00.
        if (width < 16 && specSize == 0) {
            byteArrayOutputStream.write(width);
        }
        else if (specSize < 16 && width == 0) {
            byteArrayOutputStream.write(0x20 | specSize);
        }
        else if (width < 16 && specSize < 128) {
            byteArrayOutputStream.write(0x40 | width);
            byteArrayOutputStream.write(specSize);
        }
        else if (specSize < 16 && width < 128) {
            byteArrayOutputStream.write(0x60 | specSize);
            byteArrayOutputStream.write(width);
        }
        else if (specSize < 8192 && width < 32768) {
            byteArrayOutputStream.write(0x80 | specSize >>> 8);
            byteArrayOutputStream.write(specSize);
            byteArrayOutputStream.write(width >>> 8);
            byteArrayOutputStream.write(width);
        }
        else {
            // Sizes no form can hold, such as a height of 8192 or more, end here.
            throw new ProtocolException("OSS dimension out of range: " + dimension);
        }
        this.winstationDriver.sendData(byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Saves the reader origin into the surface being left and restores the new surface's saved
     * origin, so each surface keeps its own offset. An id with no registered bitmap selects the
     * static fallback with origin (0,0). Selecting the already-active id does nothing, not even an
     * origin save.
     */
    private final void setActiveSurface(final int bitmapId) {
        if (bitmapId == this.activeBitmapId) {
            return;
        }
        this.bitmap.setCursorPosition(this.commandReader.getOrigin());
        this.activeBitmapId = bitmapId;
        this.bitmap = this.bitmapRegistry.getBitmap(bitmapId);
        if (this.bitmap == null) {
            this.bitmap = defaultContext;
            this.commandReader.setOrigin(new Point());
        }
        else {
            this.commandReader.setOrigin(this.bitmap.getCursorPosition());
        }
    }
    
    /**
     * With StopWatchHack on and nothing pending in the driver, this records 0, so the matching
     * elapsed reply reports 0 without flushing. Otherwise it flushes drawing first, so timing
     * starts after earlier work, and then clears the driver's pending state.
     */
    private void startTimer() throws IOException {
        final int timerId = this.commandReader.readInt();
        long timeStarted;
        if (this.stopWatchHack && !this.winstationDriver.isPending()) {
            timeStarted = 0L;
        }
        else {
            this.bitmap.flush();
            timeStarted = System.currentTimeMillis();
            this.winstationDriver.clearPending();
        }
        // A repeated id replaces the earlier start time; no entry is ever removed.
        this.pendingTimers.put(timerId, new Long(timeStarted));
    }
    
    /**
     * Replies with the low 16 bits of the timer id and the low 32 bits of the elapsed
     * milliseconds. Example: a timer started 1500 ms earlier sends 0xDC 0x05 0x00 0x00 as the
     * elapsed bytes.
     */
    private void elapsedTimer() throws IOException {
        final int timerId = this.commandReader.readInt();
        try {
            // An unknown id gives null, and unboxing it throws the NullPointerException caught
            // below, so no reply is sent.
            final long startTime = (Long) this.pendingTimers.get(timerId);
            long elapsed;
            if (startTime == 0L) {
                elapsed = 0L;
            }
            else {
                // Flushing before reading the clock counts pending drawing in the elapsed time.
                this.bitmap.flush();
                elapsed = System.currentTimeMillis() - startTime;
            }
            int position = 4;
            this.ackBuffer[position++] = (byte) timerId;
            this.ackBuffer[position++] = (byte) (timerId >>> 8);
            this.ackBuffer[position++] = (byte) elapsed;
            this.ackBuffer[position++] = (byte) (elapsed >>> 8);
            this.ackBuffer[position++] = (byte) (elapsed >>> 16);
            this.ackBuffer[position++] = (byte) (elapsed >>> 24);
            this.winstationDriver.sendData(this.ackBuffer);
        }
        catch (NullPointerException ex) {
            // no timer was started with this id
        }
    }
    
    /**
     * Sends nothing unless a session start of version 3 or later has filled profileBuffer and it
     * holds an entry under key 8.
     */
    public void sendScreenSize(final Dimension dimension) throws IOException {
        if (this.profileBuffer == null) {
            return;
        }
        if (this.profileBuffer.get(8) == null) {
            return;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Fixed fields come first, then the color mode and the requested width and height as
        // shorts, the display info the virtual driver writes, and nine pairs of zero shorts.
        byteArrayOutputStream.write(CMD_HEADER);
        PacketWriter.writeShort(byteArrayOutputStream, 76);
        byteArrayOutputStream.write(FRAME_PREFIX);
        byteArrayOutputStream.write(0);
        PacketWriter.writeShort(byteArrayOutputStream, 72);
        PacketWriter.writeShort(byteArrayOutputStream, 3);
        PacketWriter.writeShort(byteArrayOutputStream, 0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(this.virtualDriver.getColorMode());
        PacketWriter.writeShort(byteArrayOutputStream, dimension.width);
        PacketWriter.writeShort(byteArrayOutputStream, dimension.height);
        PacketWriter.writeShort(byteArrayOutputStream, 0);
        final PatchableByteArrayOutputStream displayInfo = new PatchableByteArrayOutputStream();
        this.virtualDriver.writeDisplayInfo(displayInfo, dimension);
        final byte[] byteArray = displayInfo.toByteArray();
        byteArrayOutputStream.write(byteArray, 0, byteArray.length);
        for (int i = 0; i < 9; ++i) {
            PacketWriter.writeShort(byteArrayOutputStream, 0);
            PacketWriter.writeShort(byteArrayOutputStream, 0);
        }
        this.winstationDriver.sendData(byteArrayOutputStream.toByteArray());
    }
    
    /**
     * Forwards the block store to the extension only while the shared flag is set.
     */
    public void handleEvent( final BlockStore listener) {
        if (extensionAvailable) {
            this.extension.setListener(listener);
        }
    }
    
    /**
     * Built once by getDefaultProfile and reused; processSessionStart reads host values into a
     * clone of it.
     */
    RecordSet defaultProfile;
    
    private static final int BITS_32 = 32;
    private static final int BITS_16 = 16;
    private static final short PROFILE_LIMIT_1 = 0x80;
    private static final byte PROFILE_LIMIT_2 = 0x3E;
    private static final byte PROFILE_LIMIT_3 = 0x10;
    private static final byte PROFILE_LIMIT_4 = 0x10;
    private static final byte PROFILE_LIMIT_5 = 0x16;
    private static final short PROFILE_LIMIT_6 = 0x7FF;
    private static final short PROFILE_LIMIT_7 = 0x7FF;
    
    /**
     * Entries are keyed 1, 2, 3, 4, 7, 8 and 9, plus 6 and optionally 10 when SpeedScreenIA is on
     * and ImageIO is available. Because the result is cached, the SpeedScreenIA settings in effect
     * at the first call are the ones used from then on.
     */
    public RecordSet getDefaultProfile() {
        if (this.defaultProfile != null) {
            return this.defaultProfile;
        }
        final RecordSet defaultProfile = new RecordSet();

        defaultProfile.put(new PackedRecord(4, 0, FieldType.TYPE_NONE_KIND));
        defaultProfile.put(new PackedRecord(3, 0, FieldType.TYPE_NONE_KIND));
        defaultProfile.put(new PackedRecord(1, new int[] { 1, 1 }, new FieldType[] { FieldType.TYPE_MIN, FieldType.TYPE_MIN }, new int[] { BITS_32, BITS_16 }));
        defaultProfile.put(new PackedRecord(2, new int[] { 2, 1, 1, 1, 1, 2, 2 }, new FieldType[] { FieldType.TYPE_MIN, FieldType.TYPE_MIN, FieldType.TYPE_MIN, FieldType.TYPE_MIN, FieldType.TYPE_MIN, FieldType.TYPE_MIN, FieldType.TYPE_MIN }, new int[] { PROFILE_LIMIT_1, PROFILE_LIMIT_2, PROFILE_LIMIT_3, PROFILE_LIMIT_4, PROFILE_LIMIT_5, PROFILE_LIMIT_6, PROFILE_LIMIT_7 }));
        defaultProfile.put(new PackedRecord(7, 0, FieldType.TYPE_NONE_KIND));
        
        if (this.speedScreenIA && PlatformInfo.hasImageIoSupport()) {
                
                defaultProfile.put(new PackedRecord(6, 0, FieldType.TYPE_NONE_KIND));
                // A threshold of -1 leaves out record 10; other values are clamped to 0..65535.
                // Example: 70000 becomes 65535 and -5 becomes 0.
                if( this.speedScreenIAThreshold != -1 ) {
                    int speedIndex = Math.min(Math.max(this.speedScreenIAThreshold, 0), 65535);
                    
                    defaultProfile.put(new PackedRecord(10, 2, FieldType.TYPE_MIN, speedIndex));
                }
        }
        
        defaultProfile.put(new PackedRecord(8, 0, FieldType.TYPE_NONE_KIND));
        defaultProfile.put(new PackedRecord(9, 0, FieldType.TYPE_NONE_KIND));
        
        return this.defaultProfile = defaultProfile;
    }
}

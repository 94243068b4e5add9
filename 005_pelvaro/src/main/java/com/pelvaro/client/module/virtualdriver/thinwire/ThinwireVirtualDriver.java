package com.pelvaro.client.module.virtualdriver.thinwire;

import com.pelvaro.client.TimerUser;
import com.pelvaro.client.Ui.CanvasHost;
import com.pelvaro.client.Ui.Paintable;
import com.pelvaro.client.TimerThread;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.winstation.WinStation;
import com.pelvaro.client.module.winstation.ModeChangeListener;
import com.pelvaro.client.module.winstation.VirtualChannel;
import com.pelvaro.client.UiResources;
import com.pelvaro.client.ModuleHost;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.util.Date;

public final class ThinwireVirtualDriver implements VirtualDriver, Paintable, MouseListener, MouseMotionListener,
        Runnable, ImageProducer, TimerUser, UiResources, ModeChangeListener, KeyListener {
    private static final String logPrefix = "ThinwireVD>         ";
    private static final int defaultWidth = 1280;
    private static final int defaultHeight = 1024;
    /**
     * 64 * 1024 = 65536.
     */
    private static final int addressSpaceSize = 64 * 1024;
    private static final int opCode2 = 2;
    private static final int opCode3 = 3;
    private static final int opCode4 = 4;
    private static final int opCode5 = 5;
    private static final int opCode6 = 6;
    private static final int opCode7 = 7;
    private static final int opCode8 = 8;
    private static final int opCode9 = 9;
    private static final int opCode10 = 10;
    private static final int opCode128 = 128;
    /**
     * Holds the same value as opCode128, so both cannot be case labels in one switch; Java rejects
     * duplicate case constants.
     */
    private static final int opCode128Alt = 128;
    private static final int opCode129 = 129;
    private static final int opCode130 = 130;
    private static final int opCode131 = 131;
    private static final int opCode132 = 132;
    private static final int opCode133 = 133;
    private static final int opCode134 = 134;
    private static final int opCode135 = 135;
    private ModuleHost host;
    private CanvasHost display;
    private WinStation channelSink;
    /**
     * Stride and height start at 1, not 0, so dividing by either before a mode is set cannot throw
     * ArithmeticException.
     */
    private int stride = 1;
    private int screenHeight = 1;
    private Thread driverThread;
    private VirtualChannel orderStream;
    private ThinwireLineRenderer bitmapCache;
    private CommandChannel commandChannel;
    private int encodingType = 1;
    private int activeSurfaceId = -1;
    private int activeBitmapId = -1;

    /**
     * The maximum horizontal resolution we are willing to accept.
     */
    public static final int MAX_DESIREDHRES = 2048;
    /**
     * The maximum vertical resolution we are willing to accept.
     */
    public static final int MAX_DESIREDVRES = 2048;
    private static final int protocolMinVersion = 0x0001;
    private static final int protocolMaxVersion = 0x0002;

    private static final String classFileName = "ThinwireVirtualDriver.class";
    private static final String driverVersionTag = "VDTW30";
    /**
     * Set once when the class is initialized, so it holds the class-load time of this run, not a
     * fixed value.
     */
    private static final Date moduleDate = new Date();
    private static final int noFlags = 0;
    private static final String moduleSignature = "CTXTW  ";
    private static final int defaultOffset = 0;
    private long lastUpdateTime;
    private long lastRepaintTime;
    private static final long repaintDelay = 500L;
    private static final int repaintRetryCount = 10;
    private int dirtyLeft;
    private int dirtyTop;
    private int dirtyRight;
    private int dirtyBottom;
    private boolean dirty = false;
    private boolean connected = false;
    private boolean closed = false;
    private KeyListener keyHandler;
    private boolean mouseListenerAdded = false;
    /**
     * Package-private rather than private, so other classes in this package can reach it directly;
     * the same holds for the other unmodified fields here.
     */
    byte[] frameBuffer;
    private int cacheSize;
    private int cacheOffset;
    /**
     * With 256 entries, every unsigned byte value from 0 to 255 is a valid index; the same holds
     * for the green and blue tables.
     */
    private byte[] paletteRed = new byte[256];
    private byte[] paletteGreen = new byte[256];
    private byte[] paletteBlue = new byte[256];
    private byte[] decodeBuffer = new byte[2048];
    private byte[] decodeBuffer2 = new byte[2048];
    private ColorModel colorModel;
    private int bitmapWidth;
    private int bitmapHeight;
    private int[] bmpRectOffsets = new int[8];
    private int[] bmpRectSizes = new int[8];
    private byte[] headerBuffer = new byte[128];
    private boolean paletteValid;
    private int paletteFirst;
    private int paletteSize;
    private byte[] bitmapBuffer = new byte[7232];
    private byte[] cursorBuffer = new byte[565];
    private int[] pointerSrc = new int[2];
    private int[] pointerDst = new int[2];
    static final int gchunk_2K = 0;
    static final int gchunk_512B = 1;
    static final int gchunk_128B = 2;
    static final int gchunk_32B = 3;
    static final int gchunk_monoptr = 4;
    private static final int subCommand0 = 0;
    private static final int subCommand1 = 1;
    private static final int subCommand2 = 2;
    private static final int subCommand3 = 3;
    private static final int subCommand4 = 4;
    private static final int subCommand5 = 5;
    private static final int subCommand6 = 6;
    byte[] cacheA;
    byte[] cacheData;
    private byte[] cacheWorkBuffer;
    private int cacheTotalSize;
    private int cacheUsedSize;
    private int cacheBaseOffset;
    private int cacheLimit;
    private int cacheCursor;
    private int cacheMark;
    private int cacheStart;
    private int cacheEnd;
    private static final int headerOffset0 = 0;
    private static final int headerOffset2 = 2;
    private static final int headerOffset4 = 4;
    private static final int headerOffset6 = 6;
    private static final int headerOffset8 = 8;
    private static final int headerOffset10 = 10;
    private static final int headerOffset12 = 12;
    private static final int headerOffset14 = 14;
    private static final int[] chunkSizeTable;
    private static final int tableIndex0 = 0;
    private static final int tableIndex1 = 1;
    private static final int tableIndex2 = 2;
    private byte[] decompressBuffer = new byte[16384];
    private static final byte[] expandTable;
    private static final byte[] reduceTable;
    /**
     * Static, so the count is shared by every instance in the JVM.
     */
    private static int instanceCount;
    private static int nextId;
    private static final byte[][] defaultPalettes;
    private byte[][] paletteMaps = {new byte[256], new byte[256]};
    private byte[] translateTable = new byte[256];
    private static final byte[] defaultTranslate;
    private byte colorRed;
    private byte colorGreen;
    private byte colorBlue;
    private static final int[] colorMasks;
    private TimerThread repaintTimer;
    private static final int defaultTileWidth = 32;
    private static final int defaultTileHeight = 32;
    private int[] tileRows = new int[32];
    /**
     * Starts equal to defaultTileWidth, but as a literal rather than a reference, so changing the
     * constant does not change this.
     */
    private int tileWidth = 32;
    private int tileHeight = 32;
    private boolean tilesDirty;
    private Rectangle updateRect = new Rectangle();
    /**
     * Volatile so that a write made on one thread is seen by reads on another.
     */
    private volatile int pendingPaints;
    private static final int maxPendingPaints = 25;
    private Rectangle paintRect = new Rectangle();
    private Image offscreenImage;
    private static int imageCount;
    private int[] pointPair = new int[2];
    private int[] intHolder = new int[1];
    private int[] rgbValues = new int[3];
    private Rectangle srcRect = new Rectangle();
    private Rectangle dstRect = new Rectangle();
    private Rectangle clipRect = new Rectangle();
    private Rectangle boundsRect = new Rectangle();
    Rectangle drawRect = new Rectangle();
    private Rectangle tempRect = new Rectangle();
    private int[] countHolder = new int[1];
    private Rectangle intersectRect = new Rectangle();
    private Rectangle unionRect = new Rectangle();
    private Rectangle scratchRect = new Rectangle();
    int[] resultHolder = new int[1];
    /**
     * This runs during field initialization, before the constructor body. ThinwireDrawer's
     * constructor therefore sees this object with every field declared below this line still at
     * its default of null, 0 or false.
     */
    private ThinwireDrawer drawer = new ThinwireDrawer(this);
    private byte[] rgbBytes = new byte[3];
    int drawX;
    int drawY;
    int drawWidth;
    int drawHeight;
    int drawColor;
    int drawMode;
    int[] lengthHolder = new int[1];
    int lastColor = -1;
    Color currentColor = Color.white;
    byte[] patternBytes = new byte[8];
    /**
     * Repeats defaultWidth and defaultHeight as literals; changing those constants leaves this
     * rectangle at 1280 by 1024.
     */
    Rectangle screenBounds = new Rectangle(0, 0, 1280, 1024);
    private byte[] lineBuffer = new byte[16];
    static final int STYLE_DENSITY = 3;
    static final int MAX_POINTS = 512;
    private Point startPoint = new Point(0, 0);
    private Point endPoint = new Point(0, 0);
    private Point currentPoint = new Point(0, 0);
    private Point[] pointHolder = new Point[1];
    private Point lastPoint = new Point(0, 0);
    private Point penPosition = new Point(0, 0);
    private boolean lineStarted = false;
    private Rectangle lineBounds = new Rectangle();
    // Line style patterns, in units of STYLE_DENSITY
    int[] dashStyle = {6, 6, 6, 6};
    /**
     * Each style pattern sums to 24 (6+6+6+6, eight 3s, 6+3+6+9, five 3s plus 9), so all styles
     * repeat with the same period.
     */
    int[] dotStyle = {3, 3, 3, 3, 3, 3, 3, 3};
    int[] dashDotStyle = {6, 3, 6, 9};
    int[] dashDotDotStyle = {3, 3, 3, 3, 3, 9};
    Rectangle clipBounds = new Rectangle();
    Rectangle[] clipRects = {new Rectangle(), new Rectangle(), new Rectangle(), new Rectangle()};
    Point segmentStart = new Point(0, 0);
    Point segmentEnd = new Point(0, 0);
    Object[] objectHolder = new Object[1];
    /**
     * A new Point array holds nulls, so each slot must be assigned a Point before it is
     * dereferenced. The length 512 is a literal that matches MAX_POINTS.
     */
    Point[] polyPoints = new Point[512];
    Point[] linePoints = new Point[2];
    Point[] clippedPoints = new Point[512];
    Point[] cornerPoints = new Point[4];
    int[] styleBuffer = new int[16];
    private static final int[] ropTable;
    private int styleIndex;
    private int styleLength;
    private int lastPenColor = -1;
    private Color penColor = Color.white;
    private int penWidth;
    private int[] xCoords = new int[4];
    private int[] yCoords = new int[4];
    private Rectangle fillRect = new Rectangle();
    /**
     * 65472 is 0xFFC0, so masking keeps bits 6 to 15 and rounds a value down to a multiple of 64
     * within 16 bits; for example, 1000 & 65472 = 960.
     */
    private static final int wordAlignMask = 65472;
    /**
     * 523776 is 0x7FE00, so masking keeps bits 9 to 18 and rounds down to a multiple of 512; for
     * example, 1000 & 523776 = 512.
     */
    private static final int blockAlignMask = 523776;
}

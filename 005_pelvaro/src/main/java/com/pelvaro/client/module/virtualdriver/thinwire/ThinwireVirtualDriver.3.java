package com.pelvaro.client.module.virtualdriver.thinwire;

import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.ModuleHost;
import com.pelvaro.client.OffsetableOutputStream;
import com.pelvaro.client.ProtocolException;
import com.pelvaro.client.TimerThread;
import com.pelvaro.client.TimerUser;
import com.pelvaro.client.BuildInfo;
import com.pelvaro.client.UiResources;
import com.pelvaro.client.Ui.CanvasHost;
import com.pelvaro.client.Ui.Paintable;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.module.InputChannel;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.winstation.ModeChangeListener;
import com.pelvaro.client.module.winstation.VirtualChannel;
import com.pelvaro.client.module.winstation.WinStation;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Thinwire virtual display driver.
 */

public final class ThinwireVirtualDriver
    implements VirtualDriver, Paintable, MouseListener, MouseMotionListener,
               Runnable, ImageProducer, TimerUser, UiResources,
               ModeChangeListener, KeyListener
{
    /** module host */
    private ModuleHost host;

    /** display canvas */
    private CanvasHost display;


    /** winstation driver */
    private WinStation channelSink;



    /** display width in pixels */
    private int stride = 1;

    /** display height in pixels */
    private int screenHeight = 1;


    /** command processing thread */
    private Thread driverThread;

    /** virtual channel */
    private VirtualChannel orderStream;

    /**
     * Created by the first resizeBuffers call and given this driver; close releases it.
     */
    private ThinwireLineRenderer bitmapCache;



    private CommandChannel commandChannel;

    /** encoding type */
    private int encodingType = 1;

    /**
     * Negative until the first init response, which sets it to 32768 and sends it in both
     * resolution packets and again after the zero bytes.
     */
    private int activeSurfaceId = -1;

    /** preferred bitmap cache size */
    private int activeBitmapId = -1;



    /** date of module */
    private static final Date moduleDate = new Date();


    /*
     * mouse state
     */

    /** time of the last left click */
    private long lastLeftClickTime;

    /** time of the last right click */
    private long lastRightClickTime;

    /** position of the last left click */
    private int clipLeft, clipTop;

    /** position of the last right click */
    private int clipRight, clipBottom;

    /** left mouse button down */
    private boolean active = false;

    /** right mouse button down */
    private boolean closed = false;

    /** middle mouse button down */
    private boolean connected = false;

    /** KeyEvent listener */
    private KeyListener keyHandler;

    /** set once the mouse listener is registered */
    private boolean mouseListenerAdded = false;

    /** 8-bit indexed frame buffer */
    byte[] frameBuffer;

    /** red palette entries */
    private byte[] paletteRed = new byte[256];

    /** green palette entries */
    private byte[] paletteGreen = new byte[256];

    /** blue palette entries */
    private byte[] paletteBlue = new byte[256];

    private byte[] decodeBuffer = new byte[2048];

    private byte[] decodeBuffer2 = new byte[2048];

    /** indexed color model built from the palette */
    private ColorModel colorModel;

    private byte[] headerBuffer = new byte[128];

    private byte[] bitmapBuffer = new byte[7232];

    private byte[] cursorBuffer = new byte[565];

    byte[] cacheA, cacheData;

    private byte[] cacheTable;

    /**
     * 256 * 256 * 1 / 4 evaluates left to right to 16384 bytes.
     */
    private byte[] bigBuffer = new byte[256 * 256 * 1/4];


    /** index of the plane that readCursorBitmap reads into */
    private static int instanceCount;

    /** index of the plane that readCursorBitmap expands into */
    private static int nextId;

    /** planes filled by readCursorBitmap */
    private byte[][] bitmapPlanes = new byte[][] { new byte[256],
                                                   new byte[256] };

    private byte[] planeScratch = new byte[256];


    /** repaint timer */
    private TimerThread imageCache;

    /** one bit mask of dirty tile columns for each tile row */
    private int[] depthStack = new int[32];

    /** tile width in pixels */
    private int freeCount = 32;

    /** tile height in pixels */
    private int tileHeight = 32;

    /** set if we have dirty rectangles to update */
    private boolean hasDirtyRegion;

    /** bounds of the dirty region */
    private Rectangle dirtyRect = new Rectangle();

    /** number of timer ticks without user events */
    private volatile int idleTicks;

    /** the part of the frame buffer that startProduction delivers; set by
     paintAction and flushDirtyRegions */
    private Rectangle clipRect = new Rectangle();


    /** image produced by this driver, drawn when flushing dirty regions */
    private Image backBuffer;

    private static int imageHints;

    private byte[] colorTemp = new byte[3];

    byte[] maskBuffer = new byte[8];

    private byte[] colorIndices = new byte[16];


    public ThinwireVirtualDriver()
    {
        lastLeftClickTime = System.currentTimeMillis();
        lastRightClickTime = System.currentTimeMillis();

        initPointPools();

        byte[] table = new byte[20];
        table[1] = -128;
        table[3] = -128;
        table[5] = -128;
        table[7] = -64;
        table[8] = -64;
        table[9] = -90;
        table[10] = -1;
        table[11] = -96;
        table[12] = -128;
        table[13] = -1;
        table[15] = -1;
        table[17] = -1;
        table[19] = -1;
        byte[] redDefaults = table;
        table = new byte[20];
        table[2] = -128;
        table[3] = -128;
        table[6] = -128;
        table[7] = -64;
        table[8] = -36;
        table[9] = -54;
        table[10] = -5;
        table[11] = -96;
        table[12] = -128;
        table[14] = -1;
        table[15] = -1;
        table[18] = -1;
        table[19] = -1;
        byte[] greenDefaults = table;
        table = new byte[20];
        table[4] = -128;
        table[5] = -128;
        table[6] = -128;
        table[7] = -64;
        table[8] = -64;
        table[9] = -16;
        table[10] = -16;
        table[11] = -92;
        table[12] = -128;
        table[16] = -1;
        table[17] = -1;
        table[18] = -1;
        table[19] = -1;
        byte[] blueDefaults = table;

        // The first 10 and last 10 entries come from the two halves of the fixed tables.
        for (int i = 0; i < 10; ++i) {
            paletteRed[i] = redDefaults[i];
            paletteGreen[i] = greenDefaults[i];
            paletteBlue[i] = blueDefaults[i];
            paletteRed[i + 246] = redDefaults[i + 10];
            paletteGreen[i + 246] = greenDefaults[i + 10];
            paletteBlue[i + 246] = blueDefaults[i + 10];
        }

        int j = 80;
        int k = 8;
        int l = 0;

        // Entries 10 to 245 form a stepped ramp. Red starts at 80 and grows by 8, wrapping in the
        // byte cast. Green grows by 8 each time red reaches a multiple of 64, and blue grows by 16
        // each time green does. For example, entry 16 is (128, 16, 0).
        for (int i1 = 10; i1 < 246; ++i1) {
            paletteRed[i1] = (byte) j;
            paletteGreen[i1] = (byte) k;
            paletteBlue[i1] = (byte) l;
            j += 8;

            if ((j & 63) == 0) {
                k += 8;

                if ((k & 63) == 0) {
                    l += 16;
                }
            }
        }

        // A transparent index of -1 means no entry is transparent.
        colorModel = new IndexColorModel(8, 256, paletteRed, paletteGreen,
                paletteBlue, -1);

        // The timer calls tick, which draws the dirty tiles.
        imageCache = new TimerThread(this, 20,
                "ThinwireVirtualDriver.Timer");
        imageCache.start();
    }

    public final void initialize(ModuleHost host, ProfileReader profile)
            throws ProtocolException
    {
        this.host = host;

        if (profile != null) {
            // A negative largecache value leaves the cache size to computeCacheSize. Without a
            // profile, width and height stay 1, so the mouse scaling never divides by zero.
            activeBitmapId = profile.getInt("largecache", 10, -1);
            stride = ImageLoader.desiredWidth(profile);
            screenHeight = ImageLoader.desiredHeight(profile);
        }
    }

    public void open()
    {
        // Commands run on their own thread, two steps below the creator's priority.
        // Thread.setPriority throws IllegalArgumentException if that falls under MIN_PRIORITY.
        driverThread = new Thread(this, "ThinwireVirtualDriver.open");
        int i = driverThread.getPriority();
        driverThread.setPriority(i - 2);
        driverThread.start();
    }

    public void close()
    {
        // Threads are stopped before the buffers are released. A NullPointerException while
        // stopping still clears the field.
        try {
            if (imageCache != null && imageCache.isAlive()) {
                imageCache.stop();
                imageCache = null;
            }
        } catch (NullPointerException s) {
            imageCache = null;
        }

        try {
            if (driverThread != null && driverThread.isAlive()) {
                driverThread.stop();
                driverThread = null;
            }
        } catch (NullPointerException e) {
            driverThread = null;
        }
        
        orderStream = null;
        host = null;
        bitmapCache = null;
        commandChannel = null;
        keyHandler = null;
        backBuffer = null;
        bigBuffer = null;
        colorIndices = null;
        cacheTable = null;
        cacheData = null;
        cacheA = null;
        bitmapBuffer = null;
        cursorBuffer = null;
        decodeBuffer2 = null;
        decodeBuffer = null;
        colorTemp = null;
        paletteBlue = null;
        paletteGreen = null;
        paletteRed = null;
        frameBuffer = null;
        headerBuffer = null;
        bitmapPlanes = null;
        planeScratch = null;
        maskBuffer = null;
    }

    public int getModuleClass()
    {
        return 3;
    }

    public int getVersionL()
    {
        return 1;
    }

    public int getVersionH()
    {
        return 2;
    }

    public String getModuleName()
    {
        return "ThinwireVirtualDriver.class";
    }

    public String getHostModuleName()
    {
        return "VDTW30";
    }

    public Date getModuleDate()
    {
        DateFormat format = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");
        String buildDate = BuildInfo.getBuildDate();

        if (buildDate.length() != 0) {
            try {
                return format.parse(buildDate);
            } catch (ParseException t) {}
        }

        return moduleDate;
    }

    public int getModuleSize()
    {
        return 0;
    }

    public int getEncodingType()
    {
        return encodingType;
    }

    public void setEncodingType(int encodingType)
    {
        this.encodingType = encodingType;
    }

    public CapabilityList getCapabilityList()
    {
        return null;
    }

    public void setCapabilityList(CapabilityList capabilities)
    {
    }

    public boolean setWinstationDriver(WinStation winStation)
    {
        byte result = 0;

        // True is returned only when both the channel and the display callback exist. A channel
        // opened without a callback stays in orderStream and still shows in getChannelMask.
        if ((orderStream = winStation.openChannel("CTXTW  ", 64 * 1024)) == null) {
            // no thinwire channel
        } else if ((display = winStation.getCallback()) == null) {
            // no display callback
        } else {
            display.setSize2(stride, screenHeight);
            display.addKeyListener(this);

            commandChannel = new CommandChannel(this, orderStream);
            winStation.addModeListener(this);
            backBuffer = display.createImage(this);
            // channelSink, which the mouse handlers use, is set only after everything else is in
            // place.
            channelSink = winStation;

            result = 1;
        }

        return result != 0;
    }

    public int getChannelMask()
    {
        int mask = 0;

        if (orderStream != null) {
            // One bit per channel id; for example, id 5 gives 0x20.
            mask = 1 << orderStream.getChannelId();
        }

        return mask;
    }

    // initial cache reservation size in bytes
    private final int computeCacheSize()
    {
        // display must already be set by setWinstationDriver.
        Dimension size = display.getPreferredSize2();
        int pixels = size.width * size.height;
        int cacheSize;

        // Pixel-count tiers, each with a floor. Example: 640 x 480 = 307200 gives 1.5 * 307200 =
        // 460800, which is raised to 512000; 800 x 600 = 480000 gives 720000.
        if (pixels <= 245760 / 2) {
            cacheSize = (int) (2.5d * (double) pixels + 0.5d);

            if (cacheSize < 100 * 1024) {
                cacheSize = 100 * 1024;
            }
        } else if (pixels <= 512000 / 2) {
            cacheSize = 2 * pixels;

            if (cacheSize < 300 * 1024) {
                cacheSize = 300 * 1024;
            }
        } else if (pixels <= 512000) {
            cacheSize = (int) (1.5d * (double) pixels + 0.5d);

            if (cacheSize < 500 * 1024) {
                cacheSize = 500 * 1024;
            }
        } else {
            cacheSize = pixels;

            if (cacheSize < 750 * 1024) {
                cacheSize = 750 * 1024;
            }
        }

        // Rounds down to a multiple of 2048, so 720000 becomes 718848.
        return cacheSize & 0xfffff800;
    }


    // appends the display data that goes in the init-response
    public void addInitResponseData(OffsetableOutputStream out)
    {
        Dimension preferredSize = display.getPreferredSize2();
        // Only the preferred size is capped at 1280 x 1024. The maximum size is sent as reported,
        // and 1280 x 1024 is used only when none is reported.
        preferredSize.width = Math.min(preferredSize.width, 1280);
        preferredSize.height = Math.min(preferredSize.height, 1024);

        // Both values are fixed on the first call and reused by later ones.
        if (activeSurfaceId < 0) {
            activeSurfaceId = 32768;
        }

        if (activeBitmapId < 0) {
            activeBitmapId = computeCacheSize();
        }

        // Field order is fixed: two resolution packets, 36 zero bytes, then surface size, cache
        // size and two zero ints.
        writeResolutionPacket(out, 0, activeSurfaceId, activeBitmapId, 0x301, 2,
                              new Dimension[] { preferredSize });
        Dimension maxSize = display.getMaximumSize2();

        if (maxSize == null) {
            maxSize = new Dimension(1280, 1024);
        }

        writeResolutionPacket(out, 0, activeSurfaceId, activeBitmapId, 0x301, 2,
                              new Dimension[] { maxSize });

        for (int i = 0; i < 36; ++i) {
            out.write(0);
        }

        ImageLoader.writeInt(out, activeSurfaceId);
        ImageLoader.writeInt(out, activeBitmapId);
        ImageLoader.writeInt(out, 0);
        ImageLoader.writeInt(out, 0);
    }

    private static final void writeResolutionPacket(OffsetableOutputStream out,
                                                    int packetType, int surfaceSize,
                                                    int cacheSize, int flags,
                                                    int mode, Dimension[] resolutions)
    {
        OffsetableOutputStream packet = new OffsetableOutputStream();
        // The header is 16 bytes: type, zero, short surface size, int cache size, int flags, short
        // mode, and two zero bytes. Each resolution adds 4 bytes.
        packet.write((byte) packetType);
        packet.write(0);
        ImageLoader.writeShort(packet, surfaceSize);
        ImageLoader.writeInt(packet, cacheSize);
        ImageLoader.writeInt(packet, flags);
        ImageLoader.writeShort(packet, mode);
        packet.write(0);
        packet.write(0);

        ByteArrayOutputStream sizes = new ByteArrayOutputStream();

        for (int i = 0; i < resolutions.length; ++i) {
            ImageLoader.writeShort(sizes, resolutions[i].width);
            ImageLoader.writeShort(sizes, resolutions[i].height);
        }

        packet.writeDeferred(sizes.toByteArray());
        ImageLoader.writeShort(packet, resolutions.length);
        byte[] bytes = packet.toByteArray();
        out.write(bytes, 0, bytes.length);
    }

    public int getBandwidthQuota()
    {
        return 0;
    }

    /**
     * @see com.pelvaro.client.Ui.Paintable#paintAction()
     */
    public synchronized void paintAction(Graphics graphics, Rectangle area)
    {
        // clipRect must hold the area before the image is created, because startProduction reads
        // it. Synchronization keeps flushDirtyRegions from changing it in between.
        clipRect.x = area.x;
        clipRect.y = area.y;
        clipRect.width = area.width;
        clipRect.height = area.height;

        Image image = display.createImage(this);
        graphics.drawImage(image, area.x, area.y, null);
        image.flush();
    }

    /**
     * @return true if a double click is detected
     */
    private boolean isDoubleClick(int x, int y, int whichButton,
                                  MouseEvent event)
    {
        // A press counts as a double click when it lands within 5 scaled units of the previous
        // press of the same button and less than 500 ms later. Units are 1/65536 of the screen, so
        // at a width of 1024 one pixel is 64 units. Other button numbers always return false.
        long now = System.currentTimeMillis();

        switch (whichButton) {
        case 1:     // (left)
            long leftElapsed = now - lastLeftClickTime;

            if (clipLeft - 5 <= x && clipLeft + 5 >= x && clipTop - 5 <= y
                    && clipTop + 5 >= y && leftElapsed < 500L) {
                return true;
            }

            break;

        case 2:     // (right)
            long rightElapsed = now - lastRightClickTime;

            if (clipRight - 5 <= x && clipRight + 5 >= x && clipBottom - 5
                    <= y && clipBottom + 5 >= y && rightElapsed < 500L) {
                return true;
            }

            break;
        }

        return false;
    }

    public void mouseEntered(MouseEvent event)
    {
    }

    public void mouseExited(MouseEvent event)
    {
    }

    public void mouseClicked(MouseEvent event)
    {
    }

    public void mouseMoved(MouseEvent event)
    {
        int x = event.getX();
        int y = event.getY();

        if (x < 0) {
            x = 0;
        }

        if (x >= stride) {
            x = stride - 1;
        }

        if (y < 0) {
            y = 0;
        }

        if (y >= screenHeight) {
            y = screenHeight - 1;
        }

        // Clamping first keeps the result in 0 to 65535; for example, x = 511 at stride 1024 gives
        // 32704. stride and screenHeight must stay at least 1.
        int scaledX = (x << 16) / stride;
        int scaledY = (y << 16) / screenHeight;
        // Code 1 reports a move; drags send the same code.
        channelSink.sendControl(scaledX, scaledY, 1);

        idleTicks = 0;
    }

    public void mouseDragged(MouseEvent event)
    {
        int x = event.getX();
        int y = event.getY();

        if (x < 0) {
            x = 0;
        }

        if (x >= stride) {
            x = stride - 1;
        }

        if (y < 0) {
            y = 0;
        }

        if (y >= screenHeight) {
            y = screenHeight - 1;
        }

        int scaledX = (x << 16) / stride;
        int scaledY = (y << 16) / screenHeight;
        channelSink.sendControl(scaledX, scaledY, 1);

        idleTicks = 0;
    }

    public void mousePressed(MouseEvent event)
    {
        int x = event.getX();
        int y = event.getY();
        int whichButton = event.getModifiers();

        if (x < 0) {
            x = 0;
        }

        if (x >= stride) {
            x = stride - 1;
        }

        if (y < 0) {
            y = 0;
        }

        if (y >= screenHeight) {
            y = screenHeight - 1;
        }

        int scaledX = (x << 16) / stride;
        int scaledY = (y << 16) / screenHeight;

        // Middle presses are only tracked and send nothing. A press with neither BUTTON2 nor
        // BUTTON3 set counts as left.
        if ((whichButton & InputEvent.BUTTON2_MASK) != 0) {
            connected = true;
        } else if ((whichButton & InputEvent.BUTTON3_MASK) != 0) {
            closed = true;

            if (isDoubleClick(scaledX, scaledY, 2, event)) {
                // 136 is the right-down code 8 plus 128 for a double click; 130 below is left-down
                // code 2 plus 128.
                channelSink.sendControl(scaledX, scaledY, 136);
            } else {
                channelSink.sendControl(scaledX, scaledY, 8);
            }

            // Time and position are stored after the test, so the next press is compared with this
            // one.
            lastRightClickTime = System.currentTimeMillis();
            clipRight = scaledX;
            clipBottom = scaledY;
        } else {
            active = true;

            if (isDoubleClick(scaledX, scaledY, 1, event)) {
                channelSink.sendControl(scaledX, scaledY, 130);
            } else {
                channelSink.sendControl(scaledX, scaledY, 2);
            }

            lastLeftClickTime = System.currentTimeMillis();
            clipLeft = scaledX;
            clipTop = scaledY;
        }

        idleTicks = 0;
    }

    public void mouseReleased(MouseEvent event)
    {
        int x = event.getX();
        int y = event.getY();
        int button = event.getModifiers();

        if (x < 0) {
            x = 0;
        }

        if (x >= stride) {
            x = stride - 1;
        }

        if (y < 0) {
            y = 0;
        }

        if (y >= screenHeight) {
            y = screenHeight - 1;
        }

        int scaledX = (x << 16) / stride;
        int scaledY = (y << 16) / screenHeight;

        // Each release sends at most one up code, and only for a recorded press: 4 for left, 16
        // for right. A middle release only clears its flag.
        if ((button & InputEvent.BUTTON2_MASK) != 0) {
            connected = false;
        } else if ((button & InputEvent.BUTTON3_MASK) != 0) {
            // A right release with no right press recorded ends a left press instead.
            if (closed) {
                closed = false;
                channelSink.sendControl(scaledX, scaledY, 16);
            } else {
                if (active) {
                    active = false;
                    channelSink.sendControl(scaledX, scaledY, 4);
                } else {
                    connected = false;
                }
            }
        } else {
            if (active) {
                active = false;
                channelSink.sendControl(scaledX, scaledY, 4);
            } else if (closed) {
                closed = false;
                channelSink.sendControl(scaledX, scaledY, 16);
            } else {
                connected = false;
            }
        }

        idleTicks = 0;
    }

    public void keyPressed(KeyEvent event)
    {
        // Key events are consumed and no key data is sent from here; they only reset the idle
        // count.
        event.consume();
        idleTicks = 0;
    }

    public void keyReleased(KeyEvent event)
    {
        event.consume();
        idleTicks = 0;
    }

    public void keyTyped(KeyEvent event)
    {
        event.consume();
    }

    public final void run()
    {
        boolean running;

        do {
            running = processNextCommand();
        } while (running);
    }

    private final boolean processNextCommand()
    {
        InputChannel in = orderStream;
        boolean keepRunning = true;

        try {
            int commandNumber = in.readInt();

            switch (commandNumber) {
            case 0:
            case 1:
                keepRunning = false;
                // Commands 0 and 1 abort and then fall through, so they still run process01. With
                // keepRunning false, the loop in run ends afterwards.
                host.abort(15, "TWVD 0x" +
                           ImageLoader.toHexByte((byte) commandNumber));

                // fall through to...
            case 2:
                process01();
                break;

            case 3:
                readUpdateRect();
                break;       // 0x3

            case 4:
                processUpdate();
                break;       // 0x4

            case 5:
                decodeBitmap();
                break;       // 0x5

            case 6:
                decodeRectUpdates();
                break;       // 0x6

            case 7:
                decodeTiles();
                break;       // 0x7

            case 8:
                blitFromCache();
                break;       // 0x8

            case 9:
                decodeScrolledBitmap();
                break;       // 0x9

            case 10:
                decodeCopyRect();
                break;       // 0xa

            case 128:
                processOrder();
                break;     // 0x80

            case 129:
                handleLineOrder();
                break;     // 0x81

            case 130:
                sendCodeZero();
                break;     // 0x82

            case 131:
                readFrameHeader();
                break;     // 0x83

            case 132:
                sendCodeOne();
                break;     // 0x84

            case 133:
                sendCodeTwo();
                break;     // 0x85

            case 134:
                flushOutput();
                break;     // 0x86

            case 135:
                readPalette();
                break;     // 0x87

            default:
                keepRunning = false;
                // An unknown command stops the thread. Only the low byte goes into the message, so
                // 300 is reported from byte 44.
                host.abort(15, "TWVD 0x" +
                           ImageLoader.toHexByte((byte) commandNumber));
            }
        } catch (IOException e) {
            keepRunning = false;
            // Read failures and OutOfMemoryError also end the loop, after the host is aborted.
            host.abort(16, e);
        } catch (OutOfMemoryError e) {
            keepRunning = false;
            host.abort(21, null);
        }

        return keepRunning;
    }

    /**
     * Called by the winstation driver when its mode changes.
     */
    public final void modeChange(int mode)
    {
        if ((mode & 0x1) != 0) {
            // The mouse listener is added once, however often bit 0 arrives, while setCanvasSource
            // runs on every such call. Only MouseListener is registered here.
            if (!mouseListenerAdded) {
                display.addMouseListener(this);
                mouseListenerAdded = true;
            }

            try {
                if (channelSink != null) {
                    // An IOException from prepare is ignored, and the canvas source is still set.
                    channelSink.prepare();
                }
            } catch (java.io.IOException s) {}

            display.setCanvasSource(this);
        }
    }

    /**
     * Reallocates the frame buffer when the display size changes.
     */
    private void resizeBuffers(int newWidth, int newHeight)
    {
        // Nothing is reallocated when the size is unchanged, so the current image survives a
        // repeated resize.
        if (frameBuffer != null && stride == newWidth
                && screenHeight == newHeight) {
            return;
        }

        // the screen plus 256 extra rows
        frameBuffer = new byte[newWidth * (newHeight + 256)];

        // reset vars related to screen geometry
        freeCount = (newWidth + 32 - 1) / 32;
        // Tile sizes are rounded up so that 32 columns and 32 rows always cover the screen. For
        // example, 1024 x 768 gives tiles 32 pixels wide and 24 high, and a width of 1000 also
        // gives 32.
        tileHeight = (newHeight + 32 - 1) / 32;

        for (int i = 0; i < 32; ++i) {
            depthStack[i] = 0;
        }

        // each extra row below the screen is filled with its color index
        byte[] buffer = frameBuffer;

        // Example: at 1024 x 768 the buffer is 1024 * 1024 = 1,048,576 bytes, and the row holding
        // index 5 starts at 773 * 1024.
        for (int color = 0; color < 256; ++color) {
            for (int column = 0; column < newWidth; ++column) {
                buffer[(newHeight + color) * newWidth + column] = (byte) color;
            }
        }

        if (bitmapCache == null) {
            bitmapCache = new ThinwireLineRenderer(this);
        }

        // stride and screenHeight change only after the new buffer is filled, and the fill uses
        // newWidth throughout.
        stride = newWidth;
        screenHeight = newHeight;
        display.setSize2(stride, screenHeight);
    }

    /**
     * Marks a rectangle as dirty; the timer later draws it to the display.
     */
    synchronized void markDirty(Rectangle rect)
    {
        int[] rows = depthStack;

        if (hasDirtyRegion) {
            dirtyRect.add(rect);
        } else {
            dirtyRect.setBounds(rect.x, rect.y, rect.width, rect.height);
            hasDirtyRegion = true;
        }

        // The rectangle must lie inside the screen. The grid is 32 x 32 tiles, so any index above
        // 31 falls outside depthStack and the 32-bit masks.
        int firstColumn = rect.x / freeCount;
        int lastColumn = (rect.x + rect.width - 1) / freeCount;
        int firstRow = rect.y / tileHeight;
        int lastRow = (rect.y + rect.height - 1) / tileHeight;
        int mask;

        // 1 << 32 equals 1 in Java, so the last column needs an explicit all-ones mask. Example
        // with 32-pixel tiles: x = 40 and width = 50 cover columns 1 to 2, so the mask is 0x7 ^
        // 0x1 = 0x6.
        if (lastColumn == 31) {
            mask = -1;
        } else {
            mask = (1 << lastColumn + 1) - 1;
        }

        mask ^= (1 << firstColumn) - 1;

        for (int row = firstRow; row <= lastRow; ++row) {
            rows[row] |= mask;
        }
    }

    /**
     * Timer tick handler. Flushes on every tick while input is recent, and on
     * every fourth tick once the user has been idle for a while.
     */
    public void tick(TimerThread timer)
    {
        // Ticks 0 to 24 after input always flush. After that, only every fourth tick flushes.
        // Mouse handlers and keyPressed/keyReleased reset the count; keyTyped does not.
        if ((idleTicks & 3) == 0 || idleTicks < 25) {
            flushDirtyRegions();
        }

        ++idleTicks;
    }

    /**
     * Draws the dirty tiles to the display.
     */
    private synchronized void flushDirtyRegions()
    {
        int[] rows = depthStack;

        if (!hasDirtyRegion) {
            return;
        }

        int left = dirtyRect.x;
        int right = left + dirtyRect.width;
        int top = dirtyRect.y;
        int bottom = top + dirtyRect.height;
        int row = 0;

        while (row < 32) {
            int bits = rows[row];
            rows[row] = 0;
            int column = 0;

            while (bits != 0) {
                // Skips four clear columns at a time, then single ones. bits is non-zero here, so
                // both loops stop at the next set column.
                while ((bits & 15) == 0) {
                    bits >>>= 4;
                    column += 4;
                }

                while ((bits & 1) == 0) {
                    bits >>>= 1;
                    ++column;
                }

                int start = column;
                bits >>>= 1;
                ++column;

                // The run grows over consecutive set columns. The unsigned shift feeds in zeros,
                // so every run ends by column 32.
                while ((bits & 15) == 15) {
                    bits >>>= 4;
                    column += 4;
                }

                while ((bits & 1) == 1) {
                    bits >>>= 1;
                    ++column;
                }

                int end = column;
                int mask;

                // 1 << 32 equals 1 in Java, so a run reaching the last column needs an explicit
                // all-ones mask. A run over columns 1 to 2 gives mask 0x6.
                if (end == 32) {
                    mask = -1;
                } else {
                    mask = (1 << end) - 1;
                }

                mask ^= (1 << start) - 1;
                int endRow = 0;

                // Following rows whose bits hold the whole run join this block and lose those
                // bits, so they are not drawn twice. Example: row 0 = 0x6 and row 1 = 0x7 give one
                // block two tiles high and leave 0x1 in row 1.
                for (endRow = row + 1; endRow < 32; ++endRow) {
                    if ((rows[endRow] & mask) != mask) {
                        break;
                    }

                    rows[endRow] ^= mask;
                }

                // Tile edges are converted to pixels and clipped to the dirty bounding box,
                // because the last tile column and row may reach past the screen.
                start *= freeCount;
                end *= freeCount;
                int startY = row * tileHeight;
                int endY = endRow * tileHeight;

                if (start < left) {
                    start = left;
                }

                if (end > right) {
                    end = right;
                }

                if (startY < top) {
                    startY = top;
                }

                if (endY > bottom) {
                    endY = bottom;
                }

                int width = end - start;
                int height = endY - startY;

                if (width > 0 && height > 0) {
                    Graphics graphics = display.getGraphics2();
                    // startProduction delivers only clipRect, so clipRect must be set before
                    // backBuffer is drawn. flush makes the next draw produce the pixels again.
                    clipRect.x = start;
                    clipRect.y = startY;
                    clipRect.width = width;
                    clipRect.height = height;
                    graphics.drawImage(backBuffer, start, startY, null);
                    backBuffer.flush();
                    graphics.dispose();
                }
            }

            ++row;
        }

        hasDirtyRegion = false;
    }

    public boolean imageUpdate(Image image, int infoFlags, int x, int y,
                               int width, int height)
    {
        // Values of 32 and up carry ALLBITS, ERROR or ABORT, so no further updates are wanted.
        if (infoFlags >= 32) {
            return false;
        } else {
            return true;
        }
    }

    public void addConsumer(ImageConsumer consumer)
    {
    }

    /**
     * Every consumer is accepted and none is kept; startProduction pushes pixels straight to the
     * consumer it is given.
     */
    public boolean isConsumer(ImageConsumer consumer)
    {
        return true;
    }

    public void removeConsumer(ImageConsumer consumer)
    {
    }

    public void requestTopDownLeftRightResend(ImageConsumer consumer)
    {
    }

    public void startProduction(ImageConsumer consumer)
    {
        // Any NullPointerException ends production silently, without imageComplete.
        try {
            // Only the clipRect part is sent, with stride as the scan size. Example: clip (10, 20)
            // at stride 1024 starts at offset 20490. The value 3 passed to imageComplete is
            // STATICIMAGEDONE.
            consumer.setDimensions(clipRect.width, clipRect.height);
            consumer.setColorModel(colorModel);
            consumer.setHints(imageHints);
            consumer.setPixels(0, 0, clipRect.width, clipRect.height, colorModel,
                           frameBuffer, clipRect.x + clipRect.y * stride,
                           stride);
            consumer.imageComplete(3);

        } catch (NullPointerException s) {}
    }

    /**
     * Reads 16 bytes into the first plane and repeats them over its 16 rows;
     * the second plane gets each of those bytes repeated 16 times.
     */
    private static void readCursorBitmap(InputChannel in, byte[][] planes)
            throws IOException
    {
        // Both plane indices come from static fields, so all instances share them. Each plane
        // needs at least 256 bytes. Example: for source bytes s0 to s15, the first plane holds
        // s[c] at row r, column c, and the second plane holds s[r] there.
        byte[] source = planes[instanceCount];
        in.readFully(source, 0, 16);

        // Replication only copies row 0, which the expansion below reads from as well.
        for (int row = 1; row < 0x10; ++row) {
            System.arraycopy(source, 0, source, row << 0x4, 16);
        }

        byte[] expanded = planes[nextId];
        int index = 0;

        while (index < 16) {
            int offset = index << 4;
            byte value;
            value = source[index];
            ++index;
            expanded[offset++] = value;
            expanded[offset++] = value;
            expanded[offset++] = value;
            expanded[offset++] = value;
            expanded[offset++] = value;
            expanded[offset++] = value;
            expanded[offset++] = value;
            expanded[offset++] = value;
            expanded[offset++] = value;
            expanded[offset++] = value;
            expanded[offset++] = value;
            expanded[offset++] = value;
            expanded[offset++] = value;
            expanded[offset++] = value;
            expanded[offset++] = value;
            expanded[offset++] = value;
        }
    }

}

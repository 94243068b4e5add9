package com.pelvaro.client.module.vd.thinwire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.application.ConfigStore;
import com.pelvaro.client.Ui.application.ReconnectHandler;
import com.pelvaro.client.Ui.application.SessionWindow;
import com.pelvaro.client.module.ModuleBase;
import com.pelvaro.client.module.winstation.MemoryBuffer;
import com.pelvaro.client.module.winstation.PacketStream;
import com.pelvaro.client.session.ConnectionContext;
import com.pelvaro.client.session.Factories;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.session.SessionStackBuilder;
import com.pelvaro.client.widgets.ComponentDialogs;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The display driver as the session stack builds it: thinwire orders written to its channel end
 * up as pixels on the session's canvas. Needs a display (xvfb-run).
 */
public class ThinwireDisplayTest {

    private static final int RED = 0xffff0000;
    private static final int BLACK = 0xff000000;

    private SessionWindow window;
    private ThinwireVirtualDriver driver;
    private PacketStream channel;

    /** Builds the stack the way JICA.main does, without connecting, and starts the display driver. */
    private void startSession() throws Exception {
        // As in the applet: the session's end must not exit the test VM.
        ThreadTracker.disable();
        PlatformInfo.detectPlatform();
        ConfigStore store = ConfigStore.fromArgs(new String[] {"-address:127.0.0.1:1"});
        LocaleManager.loadEngineStrings(LocaleManager.resolveLocale(store, null));
        SessionManager manager = new SessionManager();
        manager.setProfile(store);
        manager.setHidDispatcher(Factories.create(store));
        window = SessionWindow.open(manager, store);
        ConnectionContext context = new ConnectionContext("test", window.getCanvas(),
                new ComponentDialogs(window), window.getPanel(), window.getCanvas(), null);
        Session session = SessionStackBuilder.createSessionStack(store, context,
                new ReconnectHandler(manager, store));
        ModuleBase[] modules = session.getModules();
        for (int i = 0; i < modules.length; i++) {
            if (modules[i] instanceof ThinwireVirtualDriver) {
                driver = (ThinwireVirtualDriver) modules[i];
            }
        }
        assertNotNull("Thinwire3.0 is in the stack", driver);
        channel = session.openChannel(driver.getDriverName(), 0, false);
        driver.start();
    }

    @After
    public void tearDown() throws Exception {
        if (channel != null) {
            channel.onErrorCode(0, null);
            driver.join(2000);
        }
        if (window != null) {
            window.dispose();
        }
    }

    /** Orders as the server sends them on the channel. */
    private void send(int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        channel.onData(data, 0, data.length);
    }

    /** Session start 0x90: version 2, id, colour mode, 640x480, cache 2^16 bytes in 2^8 slots. */
    private void sessionStart(int mode) throws Exception {
        send(0x90, 2, 0x44, 0x33, 0x22, 0x11, mode, 0x81, 0xe0, 0x02, 0x80, 0x10, 0x08, 0x80, 0x40, 0, 0);
    }

    /** A signed point as a delta from the last one, in its 4-byte form. */
    private static int[] point(int x, int y) {
        return new int[] {0x80 | (y >> 8) & 0x3f, y & 0xff, (x >> 8) & 0xff, x & 0xff};
    }

    /** An unsigned size, height first, in its 4-byte form. */
    private static int[] size(int width, int height) {
        return new int[] {0x80 | height >> 8, height & 0xff, width >> 8, width & 0xff};
    }

    private static int[] join(int[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] part : parts) {
            for (int b : part) {
                out.write(b);
            }
        }
        byte[] b = out.toByteArray();
        int[] result = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            result[i] = b[i] & 0xff;
        }
        return result;
    }

    /** The canvas as it paints the session, waiting until (x, y) has the expected colour. */
    private BufferedImage paintWhen(int x, int y, int expected) throws InterruptedException {
        DisplayCanvas canvas = window.getCanvas();
        canvas.setRenderer(null);
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 100; i++) {
            Graphics g = image.getGraphics();
            g.setClip(0, 0, 640, 480);
            try {
                canvas.paint(g);
            } catch (NullPointerException e) {
                // the display is still being set up: its image comes after the canvas knows it
            } finally {
                g.dispose();
            }
            if (image.getRGB(x, y) == expected) {
                break;
            }
            Thread.sleep(50);
        }
        return image;
    }

    @Test
    public void fillSentOnTheChannelIsPaintedOnTheCanvas() throws Exception {
        startSession();
        sessionStart(5);
        // fill 0x9d: colour R, G, B, then the rectangle 100,50 200x100
        send(join(new int[] {0x9d, 0xff, 0, 0}, point(100, 50), size(200, 100)));

        BufferedImage image = paintWhen(150, 100, RED);
        assertEquals(RED, image.getRGB(150, 100));
        assertEquals(RED, image.getRGB(299, 149));
        assertEquals(BLACK, image.getRGB(300, 150));
        assertEquals(BLACK, image.getRGB(99, 100));
    }

    @Test
    public void sixteenBitFillTakesItsGreen() throws Exception {
        startSession();
        sessionStart(4);
        // fill 0x9d: colour 0x03e0, green in five bits a channel, then the rectangle 100,50 200x100
        send(join(new int[] {0x9d, 0xe0, 0x03}, point(100, 50), size(200, 100)));

        BufferedImage image = paintWhen(150, 100, 0xff00ff00);
        assertEquals(0xff00ff00, image.getRGB(150, 100));
    }

    @Test
    public void eightBitFillTakesItsPaletteColourInsideTheFrameClip() throws Exception {
        startSession();
        sessionStart(3);
        // frame 0x94 clips to 200,100 100x100; the fill's corner is a delta from the frame's
        send(join(new int[] {0x94}, point(200, 100), size(100, 100)));
        // palette index 249 is red in the default palette; the fill covers the whole screen
        send(join(new int[] {0x9d, 249}, point(-200, -100), size(640, 480)));

        BufferedImage image = paintWhen(250, 150, RED);
        assertEquals(RED, image.getRGB(250, 150));
        assertEquals(BLACK, image.getRGB(199, 150));
        assertEquals(BLACK, image.getRGB(300, 150));
        assertEquals(BLACK, image.getRGB(250, 99));
    }

    @Test
    public void secondGlyphStartsAfterTheFirstGlyphsEndDelta() throws Exception {
        startSession();
        sessionStart(5);
        // glyph objects in cache slots 0 and 1: codec, size 8x1, offset 0, end delta 5 and 0, one row
        send(0xa6, 5, 0, 0x07, 0, 0x05, 0xff);
        send(0xa6, 5, 0, 0x07, 0, 0x00, 0xff);
        // foreground 0x99 red; glyphs 0xa4: bounds 0,0 640x480, two glyphs from 100,50, keys 0 and 1
        send(0x99, 0xff, 0, 0);
        send(join(new int[] {0xa4, 0, 0x81, 0xe0, 0x02, 0x80, 1}, point(100, 50), new int[] {0, 0, 1, 0}));

        BufferedImage image = paintWhen(113, 50, RED);
        assertEquals(RED, image.getRGB(113, 50));
        assertEquals(BLACK, image.getRGB(110, 50));
    }

    @Test
    public void cachedBitmapIsDrawnWithItsColoursInOrder() throws Exception {
        startSession();
        sessionStart(5);
        // object 0xa6 into cache slot 0: a 2x2 raw 24-bit bitmap, pixels R, G, B each
        int[] bitmap = {1, 0x05, 0x09, 0xff, 0, 0, 0, 0xff, 0, 0, 0, 0xff, 0xff, 0xff, 0xff};
        send(join(new int[] {0xa6, bitmap.length}, bitmap));
        // draw 0xa1: cache slot 0 at 10,20
        send(join(new int[] {0xa1, 0, 0}, point(10, 20)));

        BufferedImage image = paintWhen(11, 21, 0xffffffff);
        assertEquals(RED, image.getRGB(10, 20));
        assertEquals(0xff00ff00, image.getRGB(11, 20));
        assertEquals(0xff0000ff, image.getRGB(10, 21));
        assertEquals(0xffffffff, image.getRGB(11, 21));
    }

    @Test
    public void rectangleBatchAfterARunReadsEachOfItsRectangles() throws Exception {
        // two rectangles: corner +3,0 size 2x1, then corner +4,0 from it, size 1x2
        MemoryBuffer data = new MemoryBuffer();
        byte[] b = {2, 0, 0x03, (1 << 3) | 2, 0x04, (2 << 3) | 1};
        data.onData(b, 0, b.length);
        data.flip();
        BitReader reader = new BitReader(data);
        reader.beginRectangleRun(null);
        Rectangle r = new Rectangle();
        reader.beginRectangleBatch(r);
        assertTrue(reader.readNextRectangle(r));
        assertEquals(new Rectangle(7, 0, 1, 2), r);
    }

    @Test
    public void rowEntryLeavesTheEntryInBlockZeroAlone() {
        BitmapCache cache = new BitmapCache(32, 32 * 2048);
        cache.writeNode(0, BitmapCache.ENCODE_FULL, 100, 0);
        cache.commitNode(100);
        // key 16 of the row encoding lies in block 2
        cache.writeNode(16, BitmapCache.ENCODE_ROW, 0, 0);
        cache.commitNode(0);
        int[] length = new int[1];
        cache.readNode(0, BitmapCache.ENCODE_FULL, length, 0);
        assertEquals(100, length[0]);
    }

    @Test
    public void persistentCacheEntryReadsBackItsTimestamp() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        long before = System.currentTimeMillis();
        CacheFile entry = new CacheFile(dir, "0000001000000200", 1, 2, 3);
        long stamp = entry.readTimestamp();
        entry.getFile().delete();
        dir.delete();
        assertTrue(stamp >= before);
    }

    @Test
    public void pageWrittenAfterAPageReadIsKept() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        PersistentCache cache = new PersistentCache(dir);
        cache.writePage(5, 7, 0)[0] = 42;
        cache.savePageState(5, 7, 0);
        int[] previous = new int[1];
        cache.readPage(5, 7, previous, 0);
        cache.writePage(5, 7, 1)[0] = 43;
        cache.savePageState(5, 7, 1);
        byte stored = new PersistentCache(dir).readPage(5, 7, previous, 1)[0];
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
        assertEquals(43, stored);
    }
}

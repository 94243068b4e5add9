package com.pelvaro.client.module.vd.thinwire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.application.ConfigStore;
import com.pelvaro.client.Ui.application.ReconnectHandler;
import com.pelvaro.client.Ui.application.SessionWindow;
import com.pelvaro.client.module.ModuleBase;
import com.pelvaro.client.module.winstation.PacketStream;
import com.pelvaro.client.session.ConnectionContext;
import com.pelvaro.client.session.Factories;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.session.SessionStackBuilder;
import com.pelvaro.client.widgets.ComponentDialogs;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/**
 * The older display version (thinwire 1) through the display driver the session stack builds: a
 * server that starts the channel with 0x83 gets the thinwire 1 decoder. Needs a display.
 */
public class ThinwireOneDisplayTest {

    private SessionWindow window;
    private ThinwireVirtualDriver driver;
    private PacketStream channel;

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

    private void send(int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        channel.onData(data, 0, data.length);
    }

    /** Builds the stack the way JICA.main does, without connecting, and starts the display driver. */
    private void startSession() throws Exception {
        ThreadTracker.disable();
        PlatformInfo.detectPlatform();
        ConfigStore store = ConfigStore.fromArgs(new String[] {"-address:127.0.0.1:1"});
        LocaleManager.loadEngineStrings(LocaleManager.resolveLocale(store, null));
        SessionManager manager = new SessionManager();
        manager.setProfile(store);
        manager.setHidDispatcher(Factories.create(store));
        window = SessionWindow.open(manager, store);
        Session session = SessionStackBuilder.createSessionStack(store, new ConnectionContext("test",
                window.getCanvas(), new ComponentDialogs(window), window.getPanel(), window.getCanvas(), null),
                new ReconnectHandler(manager, store));
        ModuleBase[] modules = session.getModules();
        for (int i = 0; i < modules.length; i++) {
            if (modules[i] instanceof ThinwireVirtualDriver) {
                driver = (ThinwireVirtualDriver) modules[i];
            }
        }
        assertNotNull(driver);
        channel = session.openChannel(driver.getDriverName(), 0, false);
        driver.start();
        // 0x83: cache sizes, no persistent cache, 8 bits, one size 640x480 (as the stand-in's tw1 start)
        send(0x83, 0, 0, 0, 0x80, 0, 0, 8, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0x14, 0, 1, 0, 0x80, 2, 0xe0, 1);
    }

    /** The canvas as it paints the session, waiting until (x, y) has the expected colour. */
    private BufferedImage paintWhen(int x, int y, int expected) throws InterruptedException {
        DisplayCanvas canvas = window.getCanvas();
        canvas.setRenderer(null);
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 100 && image.getRGB(x, y) != expected; i++) {
            Thread.sleep(50);
            Graphics g = image.getGraphics();
            g.setClip(0, 0, 640, 480);
            try {
                canvas.paint(g);
            } catch (NullPointerException e) {
                // the display is still being set up
            } finally {
                g.dispose();
            }
        }
        return image;
    }

    @Test
    public void olderVersionDrawsABrushFillInItsPaletteColour() throws Exception {
        startSession();
        // 0x87: palette entry 1 is red
        send(0x87, 1, 0, 0, 0xff, 0, 0);
        // 0x03 with raster op F0 and the solid brush of entry 1: 100,80 200x150
        send(0x03, 0xf0, 141, 1, 0x90, 0xe1, 0x50, 199, 149, 0);

        BufferedImage image = paintWhen(150, 100, 0xffff0000);
        assertEquals(0xffff0000, image.getRGB(150, 100));
        assertEquals(0xffff0000, image.getRGB(299, 229));
        assertEquals(0xff000000, image.getRGB(300, 230));
        assertEquals(0xff000000, image.getRGB(99, 100));
    }

    @Test
    public void sessionStartOfTheCurrentVersionTakesTheOrdersBack() throws Exception {
        startSession();
        // 0x90: thinwire 2, 24-bit, 640x480; then its fill 0x9d in blue at 10,20 30x40
        send(0x90, 2, 0x44, 0x33, 0x22, 0x11, 5, 0x81, 0xe0, 0x02, 0x80, 0x10, 0x08, 0x80, 0x40, 0, 0);
        send(0x9d, 0, 0, 0xff, 0x80, 20, 0, 10, 0x80, 40, 0, 30);

        assertEquals(0xff0000ff, paintWhen(20, 30, 0xff0000ff).getRGB(20, 30));
    }
}

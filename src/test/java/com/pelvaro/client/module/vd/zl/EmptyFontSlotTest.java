package com.pelvaro.client.module.vd.zl;

import static org.junit.Assert.assertEquals;

import com.pelvaro.JICA;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.session.StandInServer;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SessionServer;

/**
 * The echo field told to use a font slot that holds no font: it keeps echoing keys, in the
 * font of the empty slot, which draws nothing.
 */
public class EmptyFontSlotTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Rule
    public StandInServer server = new StandInServer();

    @Before
    public void setUp() {
        System.setProperty("user.home", home.getRoot().getPath());
        ThreadTracker.disable();
    }

    @After
    public void tearDown() throws Exception {
        WindowProbe.disposeAll();
    }

    @Test
    public void anEmptyFontSlotDrawsNothingAndTheFieldGoesOn() throws Exception {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // after the field: field 1 takes the font of cache slot 3 (flag 0), which was never loaded
        final SessionServer standIn = new SessionServer(Arrays.asList("frame", "encrypt",
                "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00",
                "CTXTW 9d ff ff ff 80 00 00 00 81 e0 02 80", "wait 500", "zl field 1 40 40 300 30",
                "CTXZLC 08 00 86 00 01 00 00 00 03 00 00 00", "wait 20000"));
        Thread serving = new Thread(() -> {
            try {
                standIn.serve(listener);
            } catch (Exception closed) {
            }
        });
        serving.setDaemon(true);
        serving.start();
        JICA.main(new String[] { "-address:127.0.0.1:" + listener.getLocalPort() });
        server.await("server> CTXZLC", 5);
        Thread.sleep(1000);
        final DisplayCanvas canvas = WindowProbe.onEdt(() -> {
            for (Window w : Window.getWindows())
                for (DisplayCanvas c : WindowProbe.all(w, DisplayCanvas.class))
                    if (c.isShowing()) return c;
            return null;
        });
        Point at = WindowProbe.onEdt(() -> canvas.getLocationOnScreen());
        Rectangle row = new Rectangle(at.x + 50, at.y + 44, 250, 20);

        for (char c : "Hi".toCharArray()) {
            int code = KeyEvent.getExtendedKeyCodeForChar(c);
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, code, c));
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, 0, code, c));
        }
        server.await("client> echo: key in field 1 awaits the server", 10);
        new Robot().waitForIdle();
        assertEquals(0, darkPixels(new Robot().createScreenCapture(row)));
        listener.close();
    }

    private static int darkPixels(BufferedImage image) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xFF) < 0x80) n++;
        return n;
    }
}

package com.pelvaro.client.module.vd.zl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvaro.JICA;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.winstation.PacketStream;
import com.pelvaro.client.session.StandInServer;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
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
 * The local text echo as the program's start joins it, against the session server stand-in,
 * which describes a text field on a white screen and never draws the typed text itself.
 */
public class TextEchoTest {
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
    public void typedTextIsDrawnInTheFieldBeforeTheServerAnswers() throws Exception {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final SessionServer standIn = new SessionServer(Arrays.asList("frame", "encrypt",
                "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00",
                "CTXTW 9d ff ff ff 80 00 00 00 81 e0 02 80", "wait 500", "zl field 1 40 40 300 30", "wait 20000"));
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
        // the text's row of the field, right of the caret
        Rectangle row = new Rectangle(at.x + 50, at.y + 44, 250, 20);
        Robot robot = new Robot();
        assertEquals(0, darkPixels(robot.createScreenCapture(row)));

        for (char c : "Hi".toCharArray()) {
            int code = KeyEvent.getExtendedKeyCodeForChar(c);
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, code, c));
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, 0, code, c));
        }
        server.await("client> echo: key in field 1 awaits the server", 10);
        robot.waitForIdle();
        assertTrue("no echo in the field", darkPixels(robot.createScreenCapture(row)) > 10);
        listener.close();
    }

    /** Text typed past the field's right edge wraps, and the wrapped part shows on the next line. */
    @Test
    public void wrappedTextShowsOnTheNextLine() throws Exception {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final SessionServer standIn = new SessionServer(Arrays.asList("frame", "encrypt",
                "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00",
                "CTXTW 9d ff ff ff 80 00 00 00 81 e0 02 80", "wait 500", "zl field 1 40 40 100 80", "wait 20000"));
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
        for (char c : "WWWWWWWWWWWWWWWW".toCharArray()) {
            int code = KeyEvent.getExtendedKeyCodeForChar(c);
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, code, c));
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, 0, code, c));
        }
        server.await("client> echo: key in field 1 awaits the server", 10);
        Thread.sleep(500);
        Robot robot = new Robot();
        robot.waitForIdle();
        // the second line of the field, left of the caret
        assertTrue("no wrapped line", darkPixels(robot.createScreenCapture(new Rectangle(at.x + 42, at.y + 88, 80, 20))) > 10);
        listener.close();
    }

    @Test
    public void aTypedKeyIsSentWhileTheDriverClosesTheFields() throws Exception {
        ZLVirtualDriver driver = new ZLVirtualDriver();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        recordingChannel(driver, sent, -1);
        final TextHost field = new TextHost(driver, 1);
        field.active = true;
        // the driver held, as closeAllChannels holds it while it waits for the field's lock
        // (modifier 4, read-only: the field does not edit its empty text, it only reports the key)
        Thread typing = new Thread(() -> field.sendChar(4, 'a', 'a', 0));
        synchronized (driver) {
            typing.start();
            typing.join(10000);
            assertFalse("the key waits for the driver", typing.isAlive());
        }
        assertEquals(8, sent.size());
    }

    /** The answer to the server's capabilities holds the known ones only, after a larger command. */
    @Test
    public void capabilityAnswerHoldsTheKnownCapabilitiesOnly() throws Exception {
        ZLVirtualDriver driver = new ZLVirtualDriver();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        PacketStream stream = recordingChannel(driver, sent, 0x81);
        // length, command, flags, body: a close of channel 9 (20 bytes), then the capabilities
        // from 4 on, 2 of them: protocol version (1, 5 bytes, version 2) and an unknown one (9)
        byte[] close = new byte[24];
        close[0] = 20;
        close[2] = (byte) 0x84;
        close[4] = 9;
        stream.onData(close, 0, close.length);
        driver.process();
        byte[] caps = { 13, 0, (byte) 0x80, 0, 4, 0, 2, 0, 1, 0, 5, 0, 2, 9, 0, 4, 0 };
        stream.onData(caps, 0, caps.length);
        driver.process();
        assertEquals(Arrays.toString(new byte[] { 9, 0, (byte) 0x81, 0, 4, 0, 1, 0, 1, 0, 5, 0, 2 }),
                Arrays.toString(sent.toByteArray()));
    }

    /** A key typed in overtype mode at the end of the line is added to the line. */
    @Test
    public void overtypeAtTheLineEndAddsTheCharacter() {
        TextLine line = new TextLine("Current", null, false);
        line.insert(new CharCell('a', new TextAttribute()), true);
        assertEquals(1, line.cellCount);
    }

    /**
     * Gives the driver a channel (the field is protected in another package) that keeps what the
     * driver writes with the given command byte, or everything with -1.
     */
    private static PacketStream recordingChannel(ZLVirtualDriver driver, final ByteArrayOutputStream sent,
            final int command) throws Exception {
        PacketStream stream = new PacketStream(1, null, 1024, false) {
            public void writeChunk(byte[] bytes, int offset, int length) {
                if (command < 0 || bytes[offset + 2] == (byte) command)
                    sent.write(bytes, offset, length);
            }

            public void finish() {
            }
        };
        Field channel = VirtualDriver.class.getDeclaredField("channel");
        channel.setAccessible(true);
        channel.set(driver, stream);
        return stream;
    }

    private static int darkPixels(BufferedImage image) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xFF) < 0x80) n++;
        return n;
    }

}

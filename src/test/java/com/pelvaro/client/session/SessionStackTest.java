package com.pelvaro.client.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.ConnectionCenter;
import com.pelvaro.JICA;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.Ui.application.SessionWindow;
import com.pelvaro.client.Ui.j2settings.SettingsDialog;
import com.pelvaro.client.util.ScreenBounds;
import com.pelvaro.client.widgets.ErrorDialog;

import java.awt.Button;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.MessageFormat;
import javax.net.ssl.SSLServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SessionServer;
import standin.TlsFront;

/**
 * The stack as the program's start builds it, against the session server stand-in: it prints
 * what the client sends, and the test reads the client's answers there.
 */
public class SessionStackTest {
    /** The display channel's session start: 640x480 in 24-bit colour. */
    private static final String DISPLAY_START = "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00";
    /** The display driver's answer to it, as the stand-in prints it. */
    private static final String DISPLAY_ANSWER = "3a 05 00 15 44 33 22 11";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void setUp() {
        System.setProperty("user.home", home.getRoot().getPath());
        // The end of a session must not end the test's VM.
        ThreadTracker.disable();
        out = System.out;
        System.setOut(new PrintStream(serverOut, true));
    }

    @After
    public void tearDown() {
        System.setOut(out);
        for (Window w : Window.getWindows())
            w.dispose();
    }

    /** Starts the stand-in with the input lines; returns its port. */
    private String startServer(String... input) throws Exception {
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final String port = String.valueOf(free.getLocalPort());
        free.close();
        final String[] args = new String[input.length + 1];
        args[0] = port;
        System.arraycopy(input, 0, args, 1, input.length);
        Thread server = new Thread(() -> {
            try {
                SessionServer.main(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        while (!serverOut.toString().contains("listening"))
            Thread.sleep(20);
        return port;
    }

    /** The stand-in with the input lines, then the client at it. */
    private void connect(String... input) throws Exception {
        JICA.main(new String[] { "-address:127.0.0.1:" + startServer(input), "-TransportReconnectDelay:5" });
    }

    /**
     * The stand-in behind the TLS front that serves the keys of the given test resource, then the
     * client through the front, trusting the test CA.
     */
    private void connectThroughTls(String keys, String... input) throws Exception {
        String port = startServer(input);
        final SSLServerSocket front = TlsFront.listen(0,
                new File(getClass().getResource(keys).toURI()).getPath(), "changeit".toCharArray());
        Thread relay = new Thread(() -> {
            try {
                TlsFront.serve(front);
            } catch (Exception closed) {
            }
        });
        relay.setDaemon(true);
        relay.start();
        JICA.main(new String[] { "-address:localhost:" + port, "-SSLEnable:on",
                "-SSLProxyHost:localhost:" + front.getLocalPort(), "-SSLNoCACerts:1", "-SSLCACert0:testca.crt" });
    }

    private void awaitServer(String text, int times, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            if (count(serverOut.toString(), text) >= times)
                return;
            Thread.sleep(100);
        }
        throw new AssertionError(times + " x '" + text + "' not seen in:\n" + serverOut);
    }

    private static int count(String in, String text) {
        int n = 0;
        for (int i = in.indexOf(text); i >= 0; i = in.indexOf(text, i + 1))
            n++;
        return n;
    }

    @Test
    public void connectsLogsOnAndTheDisplayChannelAnswers() throws Exception {
        connect("frame", "encrypt", DISPLAY_START, "wait 2000");
        awaitServer("client detect answer", 1, 10);
        awaitServer("client key check answer", 1, 10);
        awaitServer("client> module logon", 1, 10);
        awaitServer("session open; client channels {CTXTW=9, CTXTWI=12}", 1, 10);
        awaitServer(DISPLAY_ANSWER, 1, 10);
    }

    @Test
    public void levelTwoDataArrivesExpanded() throws Exception {
        connect("frame", "encrypt", "level 2", DISPLAY_START, "wait 2000");
        awaitServer(DISPLAY_ANSWER, 1, 10);
    }

    @Test
    public void v3DataArrivesExpanded() throws Exception {
        connect("frame", "encrypt", "level 3", DISPLAY_START, "wait 2000");
        awaitServer(DISPLAY_ANSWER, 1, 10);
    }

    @Test
    public void droppedConnectionIsConnectedAgain() throws Exception {
        connect("frame", "encrypt", DISPLAY_START, "wait 500", "drop", DISPLAY_START, "wait 2000");
        awaitServer(DISPLAY_ANSWER, 1, 10);
        awaitServer("session open", 2, 20);
        awaitServer(DISPLAY_ANSWER, 2, 10);
    }

    @Test
    public void sessionRunsThroughTheTlsFront() throws Exception {
        connectThroughTls("/server.p12", "frame", "encrypt", DISPLAY_START, "wait 2000");
        awaitServer("session open; client channels {CTXTW=9, CTXTWI=12}", 1, 20);
        awaitServer(DISPLAY_ANSWER, 1, 10);
    }

    @Test
    public void certificateForAnotherNameStopsTheConnection() throws Exception {
        // other.p12: a certificate for "other.example" from the same CA
        connectThroughTls("/other.p12", "frame", "encrypt", DISPLAY_START);
        Window error = WindowProbe.showing(ErrorDialog.class, 20);
        assertTrue("no error dialog", error != null);
        String failed = MessageFormat.format(LocaleManager.engineStrings.getString("PRXY_SSL_ERROR"), "");
        String shown = WindowProbe.paragraphText(error);
        assertTrue(shown, shown.startsWith(failed));
        assertTrue(serverOut.toString(), !serverOut.toString().contains("client detect answer"));
    }

    @Test
    public void displayStartSizesTheWindowAndItsHotkeyOpensTheSettings() throws Exception {
        connect("frame", "encrypt", DISPLAY_START, "wait 20000");
        awaitServer(DISPLAY_ANSWER, 1, 10);
        SessionWindow window = null;
        for (int i = 0; i < 100 && (window == null || window.getContentPane().getHeight() < 480); i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof SessionWindow && w.isShowing())
                    window = (SessionWindow) w;
        }
        assertTrue("no session window", window != null);
        // the 640x480 desktop asked for by the profile's default, not the splash's 16x16
        assertTrue(window.getSize().toString(), window.getContentPane().getWidth() >= 640);
        final DisplayCanvas canvas = WindowProbe.all(window.getContentPane(), DisplayCanvas.class).get(0);
        // the settings hotkey: Alt with the keypad's star
        java.awt.EventQueue.invokeLater(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), KeyEvent.ALT_MASK, KeyEvent.VK_MULTIPLY, KeyEvent.CHAR_UNDEFINED)));
        assertTrue("no settings dialog", WindowProbe.showing(SettingsDialog.class, 10) != null);
    }

    @Test
    public void connectionCentreStartsTheSessionAndItsButtonOpensTheSettings() throws Exception {
        ConnectionCenter.main(new String[] { "-address:127.0.0.1:" + startServer("frame", "encrypt", "wait 20000") });
        awaitServer("session open", 1, 20);
        Button settings = null;
        for (Window w : Window.getWindows())
            for (Button b : WindowProbe.all(w, Button.class))
                if (b.isShowing() && b.getLabel().equals(LocaleManager.connectionCenterStrings.getString("SETTINGS")))
                    settings = b;
        assertTrue("no settings button", settings != null);
        final Button button = settings;
        java.awt.EventQueue.invokeLater(() -> button.dispatchEvent(
                new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand())));
        assertTrue("no settings dialog", WindowProbe.showing(SettingsDialog.class, 10) != null);
    }

    @Test
    public void seamlessWindowShowsMovesTakesAClickAndCloses() throws Exception {
        // the seamless start names the work area that the client gives the server as its size
        Rectangle area = ScreenBounds.getWorkArea();
        String port = startServer("frame", "encrypt", DISPLAY_START,
                "CTXTW 9d 00 00 ff 80 00 00 00 81 e0 02 80", // the whole desktop blue
                "twi start " + area.width + " " + area.height, "twi open 7 80 40 300 200 \"Remote app\"",
                "wait 4000", "twi move 7 200 150 300 200", "wait 3000", "twi close 7", "wait 20000");
        JICA.main(new String[] { "-address:127.0.0.1:" + port, "-TWIMode:on" });
        Frame frame = null;
        for (int i = 0; i < 200 && frame == null; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && "Remote app".equals(f.getTitle()))
                    frame = f;
        }
        assertTrue("no seamless window", frame != null);
        assertEquals(new Rectangle(area.x + 80, area.y + 40, 300, 200), frame.getBounds());
        final Frame seamless = frame;
        final BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        java.awt.EventQueue.invokeAndWait(() -> {
            Graphics g = image.getGraphics();
            seamless.paint(g);
            g.dispose();
            seamless.dispatchEvent(new MouseEvent(seamless, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 50, 50, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(0xff0000ff, image.getRGB(150, 100));
        // the press reaches the server as a mouse report at the desktop point 130,90
        awaitServer("client> command 13", 1, 10);
        for (int i = 0; i < 100 && frame.getX() != area.x + 200; i++)
            Thread.sleep(100);
        assertEquals(new Rectangle(area.x + 200, area.y + 150, 300, 200), frame.getBounds());
        for (int i = 0; i < 100 && frame.isShowing(); i++)
            Thread.sleep(100);
        assertTrue("the seamless window is still showing", !frame.isShowing());
    }
}

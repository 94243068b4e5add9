package com.pelvaro.client.session;

import static org.junit.Assert.assertTrue;

import com.pelvaro.JICA;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.Ui.application.SessionWindow;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.font.TextHitInfo;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.AttributedString;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.SessionServer;

/** Sessions through the bandwidth layer, and the session canvas's input method (Ui.b). */
public class OlderPiecesSessionTest {

    private static final String DISPLAY_START = "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00";
    private static final String DISPLAY_ANSWER = "3a 05 00 15 44 33 22 11";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void setUp() {
        System.setProperty("user.home", home.getRoot().getPath());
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

    private void connect(String... input) throws Exception {
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final String[] args = new String[input.length + 1];
        args[0] = String.valueOf(free.getLocalPort());
        free.close();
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
        JICA.main(new String[] { "-address:127.0.0.1:" + args[0], "-TransportReconnectDelay:5" });
    }

    private void awaitServer(String text, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            if (serverOut.toString().contains(text))
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("'" + text + "' not seen in:\n" + serverOut);
    }

    /** The showing session window's canvas, once the display channel has answered. */
    private DisplayCanvas sessionCanvas() throws Exception {
        awaitServer(DISPLAY_ANSWER, 15);
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof SessionWindow && w.isShowing())
                    return WindowProbe.all(((SessionWindow) w).getContentPane(), DisplayCanvas.class).get(0);
            Thread.sleep(100);
        }
        throw new AssertionError("no session window");
    }

    @Test
    public void bandwidthLayerSessionAnswersTheDisplayAndTypedKeysArrive() throws Exception {
        connect("version 7", "cap 0c 00 10 00 03 00 00 00 b4 05 00 00", "level 3", "frame", "encrypt",
                "bandwidth", DISPLAY_START, "wait 15000");
        final DisplayCanvas canvas = sessionCanvas();
        EventQueue.invokeLater(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_TYPED,
                System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'a')));
        awaitServer("client> keyboard: char down code 0x61 'a'", 10);
        awaitServer("client> keyboard: char up code 0x61 'a'", 10);
    }

    @Test
    public void committedInputMethodTextReachesTheServerAsTypedCharacters() throws Exception {
        connect("frame", "encrypt", DISPLAY_START, "wait 15000");
        final DisplayCanvas canvas = sessionCanvas();
        assertTrue(canvas.getClass().getName(), canvas.getInputMethodRequests() != null);
        // two characters composed, the first committed: only it is typed
        EventQueue.invokeLater(() -> canvas.dispatchEvent(new InputMethodEvent(canvas,
                InputMethodEvent.INPUT_METHOD_TEXT_CHANGED, new AttributedString("xy").getIterator(), 1,
                TextHitInfo.leading(0), null)));
        awaitServer("client> keyboard: char down code 0x78 'x'", 10);
        Thread.sleep(500);
        assertTrue(serverOut.toString(), !serverOut.toString().contains("code 0x79"));
    }
}

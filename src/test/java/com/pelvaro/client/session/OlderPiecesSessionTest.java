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
import java.text.AttributedString;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Sessions through the bandwidth layer, and the session canvas's input method (Ui.b). */
public class OlderPiecesSessionTest {

    private static final String DISPLAY_START = "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00";
    private static final String DISPLAY_ANSWER = "3a 05 00 15 44 33 22 11";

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

    private void connect(String... input) throws Exception {
        JICA.main(new String[] { "-address:127.0.0.1:" + server.start(input), "-TransportReconnectDelay:5" });
    }

    /** The showing session window's canvas, once the display channel has answered. */
    private DisplayCanvas sessionCanvas() throws Exception {
        server.await(DISPLAY_ANSWER, 15);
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
        server.await("client> keyboard: char down code 0x61 'a'", 10);
        server.await("client> keyboard: char up code 0x61 'a'", 10);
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
        server.await("client> keyboard: char down code 0x78 'x'", 10);
        Thread.sleep(500);
        assertTrue(server.printed(), !server.printed().contains("code 0x79"));
    }
}

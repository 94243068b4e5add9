package com.pelvaro.client.Ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.JICA;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.session.StandInServer;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.JButton;

/** The session window takes the session's size with the status bar below it; the bar's Disconnect asks first. */
public class SessionWindowSizeTest {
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
    public void theWholeSessionShowsBesideTheStatusBar() throws Exception {
        String port = server.start("frame", "encrypt",
                "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00", "wait 20000");
        JICA.main(new String[] { "-address:127.0.0.1:" + port });
        SessionWindow window = WindowProbe.showing(SessionWindow.class, 20);
        DisplayCanvas canvas = window.getCanvas();
        Dimension visible = null;
        for (int i = 0; i < 100 && !new Dimension(640, 480).equals(visible); i++) {
            Thread.sleep(100);
            visible = WindowProbe.onEdt(() -> canvas.getRenderer() == null ? canvas.getParent().getSize() : null);
        }
        assertEquals(new Dimension(640, 480), visible);
    }

    @Test
    public void theStatusBarsDisconnectAsksToCloseTheConnection() throws Exception {
        String port = server.start("frame", "encrypt",
                "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00", "wait 20000");
        JICA.main(new String[] { "-address:127.0.0.1:" + port });
        SessionWindow window = WindowProbe.showing(SessionWindow.class, 20);
        JButton disconnect = WindowProbe.onEdt(() -> WindowProbe.all(window, JButton.class).get(0));
        for (int i = 0; i < 100 && !"Disconnect".equals(disconnect.getText()); i++)
            Thread.sleep(100);
        EventQueue.invokeLater(disconnect::doClick);
        Window confirm = WindowProbe.waitFor(Button.class, window);
        assertTrue(WindowProbe.paragraphText(confirm).contains("close the connection"));
    }

    @Test
    public void aClosedWindowOpensAgainWhereItWas() throws Exception {
        String[] lines = { "frame", "encrypt", "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00", "wait 20000" };
        JICA.main(new String[] { "-address:127.0.0.1:" + server.start(lines), "-Title:Notes", "-inidir:" + home.getRoot() });
        SessionWindow window = notes(null);
        // moved, then closed as the session's end closes it (saving its place)
        WindowProbe.onEdt(() -> {
            window.setLocation(123, 87);
            window.onDisplayInitialized(null);
            return null;
        });
        JICA.main(new String[] { "-address:127.0.0.1:" + server.start(lines), "-Title:Notes", "-inidir:" + home.getRoot() });
        SessionWindow again = notes(window);
        assertEquals(new Point(123, 87), WindowProbe.onEdt(again::getLocation));
    }

    /** Waits for a showing session window of the session named Notes, other than the one given. */
    private static SessionWindow notes(SessionWindow other) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof SessionWindow && w != other && w.isShowing() && ((SessionWindow) w).getTitle().startsWith("Notes"))
                    return (SessionWindow) w;
            Thread.sleep(100);
        }
        throw new AssertionError("no session window of Notes");
    }
}

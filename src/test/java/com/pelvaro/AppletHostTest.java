package com.pelvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.SplashPanel;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.io.hid.HidController;
import com.pelvaro.client.session.StandInServer;
import com.pelvaro.client.widgets.ErrorDialog;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JICA as an applet, hosted as README starts it, against the session server stand-in. */
public class AppletHostTest {
    /** The display channel's session start (640x480), then the whole desktop blue. */
    private static final String[] BLUE_DESKTOP = { "frame", "encrypt",
            "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00",
            "CTXTW 9d 00 00 ff 80 00 00 00 81 e0 02 80", "wait 20000" };

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Rule
    public StandInServer server = new StandInServer();

    @Before
    public void setUp() {
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @After
    public void tearDown() throws Exception {
        WindowProbe.disposeAll();
    }

    private static DisplayCanvas canvas() throws Exception {
        Window w = WindowProbe.waitFor(JICA.class);
        return WindowProbe.all(w, DisplayCanvas.class).get(0);
    }

    @Test
    public void hostedAppletAsksForAClickWhichConnectsAndTheSessionDrawsInIt() throws Exception {
        JicaAppletHost.main(new String[] { "-address:127.0.0.1:" + server.start(BLUE_DESKTOP) });
        DisplayCanvas canvas = canvas();
        Field title = SplashPanel.class.getDeclaredField("title");
        title.setAccessible(true);
        assertEquals(LocaleManager.engineStrings.getString("ENG_CLICK_HERE_TO_CONNECT"),
                title.get(canvas.getRenderer()));
        assertTrue(server.printed(), !server.printed().contains("connection from"));

        // near the corner: the session is drawn over the whole applet, not only where it was clicked
        Point at = canvas.getLocationOnScreen();
        at.translate(20, 20);
        Robot robot = new Robot();
        robot.mouseMove(at.x, at.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        server.await("session open", 20);
        Color drawn = null;
        for (int i = 0; i < 100 && !Color.BLUE.equals(drawn); i++) {
            Thread.sleep(100);
            drawn = robot.getPixelColor(at.x, at.y);
        }
        assertEquals(Color.BLUE, drawn);
    }

    @Test
    public void startAutoConnectsAtOnce() throws Exception {
        JicaAppletHost.main(new String[] { "-address:127.0.0.1:" + server.start(BLUE_DESKTOP), "-Start:Auto" });
        server.await("session open", 20);
    }

    @Test
    public void droppedSessionConnectsAgainWithOneInputHandlerOnTheCanvas() throws Exception {
        JicaAppletHost.main(new String[] { "-address:127.0.0.1:" + server.start("frame", "encrypt", "wait 500", "drop",
                "wait 20000"), "-Start:Auto", "-TransportReconnectDelay:1" });
        server.await("session open", 2, 30);
        int handlers = 0;
        for (KeyListener l : canvas().getKeyListeners())
            if (l instanceof HidController)
                handlers++;
        assertEquals(1, handlers);
    }

    @Test
    public void icaFileParameterGivesTheAddress() throws Exception {
        File ica = home.newFile("desktop.ica");
        Files.write(ica.toPath(), ("[ApplicationServers]\nDesktop=\n\n[Desktop]\nAddress=127.0.0.1:"
                + server.start(BLUE_DESKTOP) + "\n").getBytes("ISO-8859-1"));
        JicaAppletHost.main(new String[] { "-ICAFile:" + ica.toURI(), "-Start:Auto" });
        server.await("session open", 20);
    }

    @Test
    public void icaFileSectionGivesAKeyThatHasADefault() throws Exception {
        File ica = home.newFile("desktop.ica");
        Files.write(ica.toPath(), ("[ApplicationServers]\nDesktop=\n\n[Desktop]\nAddress=127.0.0.1:"
                + server.start(BLUE_DESKTOP) + "\nStart=Auto\n").getBytes("ISO-8859-1"));
        JicaAppletHost.main(new String[] { "-ICAFile:" + ica.toURI() });
        server.await("session open", 20);
    }

    @Test
    public void missingAddressShowsTheMessage() throws Exception {
        JicaAppletHost.main(new String[] { "-Start:Auto" });
        Window error = WindowProbe.showing(ErrorDialog.class, 10);
        assertTrue("no error dialog", error != null);
        String shown = WindowProbe.paragraphText(error);
        assertTrue(shown, shown.startsWith(LocaleManager.engineStrings.getString("ENG_ADDRESS_NOT_SPECIFIED")));
    }

    @Test
    public void sessionButtonMovesTheSessionToItsOwnWindowAndBack() throws Exception {
        JicaAppletHost.main(new String[] { "-address:127.0.0.1:" + server.start(BLUE_DESKTOP), "-Start:Auto",
                "-TWIMode:on" });
        server.await("session open", 20);
        // a seamless (auto-size) session is offered its own window
        javax.swing.JButton session = null;
        for (int i = 0; i < 100 && session == null; i++, Thread.sleep(100))
            for (javax.swing.JButton b : WindowProbe.all(WindowProbe.waitFor(JICA.class), javax.swing.JButton.class))
                if (b.isShowing() && b.getText().equals(LocaleManager.engineStrings.getString("SESSION_FRAME")))
                    session = b;
        java.awt.EventQueue.invokeLater(session::doClick);
        assertTrue("no separate window", WindowProbe.showing(com.pelvaro.client.Ui.DetachedFrame.class, 10) != null);
        assertTrue(WindowProbe.press(LocaleManager.engineStrings.getString("SESSION_EMBED"), 10));
        for (int i = 0; i < 100 && WindowProbe.showing(com.pelvaro.client.Ui.DetachedFrame.class, 1) != null; i++)
            ;
        assertEquals(null, WindowProbe.showing(com.pelvaro.client.Ui.DetachedFrame.class, 1));
    }
}

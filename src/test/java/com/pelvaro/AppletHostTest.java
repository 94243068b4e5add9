package com.pelvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.SplashPanel;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.widgets.ErrorDialog;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SessionServer;

/** JICA as an applet, hosted as README starts it, against the session server stand-in. */
public class AppletHostTest {
    /** The display channel's session start (640x480), then the whole desktop blue. */
    private static final String[] BLUE_DESKTOP = { "frame", "encrypt",
            "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00",
            "CTXTW 9d 00 00 ff 80 00 00 00 81 e0 02 80", "wait 20000" };

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void setUp() {
        System.setProperty("user.home", home.getRoot().getPath());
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

    private void awaitServer(String text, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10 && !serverOut.toString().contains(text); i++)
            Thread.sleep(100);
        assertTrue("'" + text + "' not seen in:\n" + serverOut, serverOut.toString().contains(text));
    }

    private static DisplayCanvas canvas() throws Exception {
        Window w = WindowProbe.waitFor(JICA.class);
        return WindowProbe.all(w, DisplayCanvas.class).get(0);
    }

    @Test
    public void hostedAppletAsksForAClickWhichConnectsAndTheSessionDrawsInIt() throws Exception {
        JicaAppletHost.main(new String[] { "-address:127.0.0.1:" + startServer(BLUE_DESKTOP) });
        DisplayCanvas canvas = canvas();
        Field title = SplashPanel.class.getDeclaredField("title");
        title.setAccessible(true);
        assertEquals(LocaleManager.engineStrings.getString("ENG_CLICK_HERE_TO_CONNECT"),
                title.get(canvas.getRenderer()));
        assertTrue(serverOut.toString(), !serverOut.toString().contains("connection from"));

        // near the corner: the session is drawn over the whole applet, not only where it was clicked
        Point at = canvas.getLocationOnScreen();
        at.translate(20, 20);
        Robot robot = new Robot();
        robot.mouseMove(at.x, at.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        awaitServer("session open", 20);
        Color drawn = null;
        for (int i = 0; i < 100 && !Color.BLUE.equals(drawn); i++) {
            Thread.sleep(100);
            drawn = robot.getPixelColor(at.x, at.y);
        }
        assertEquals(Color.BLUE, drawn);
    }

    @Test
    public void startAutoConnectsAtOnce() throws Exception {
        JicaAppletHost.main(new String[] { "-address:127.0.0.1:" + startServer(BLUE_DESKTOP), "-Start:Auto" });
        awaitServer("session open", 20);
    }

    @Test
    public void icaFileParameterGivesTheAddress() throws Exception {
        File ica = home.newFile("desktop.ica");
        Files.write(ica.toPath(), ("[ApplicationServers]\nDesktop=\n\n[Desktop]\nAddress=127.0.0.1:"
                + startServer(BLUE_DESKTOP) + "\n").getBytes("ISO-8859-1"));
        JicaAppletHost.main(new String[] { "-ICAFile:" + ica.toURI(), "-Start:Auto" });
        awaitServer("session open", 20);
    }

    @Test
    public void missingAddressShowsTheMessage() throws Exception {
        JicaAppletHost.main(new String[] { "-Start:Auto" });
        Window error = WindowProbe.showing(ErrorDialog.class, 10);
        assertTrue("no error dialog", error != null);
        String shown = WindowProbe.paragraphText(error);
        assertTrue(shown, shown.startsWith(LocaleManager.engineStrings.getString("ENG_ADDRESS_NOT_SPECIFIED")));
    }
}

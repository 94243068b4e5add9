package com.pelvaro.client.Ui.application;

import static org.junit.Assert.assertEquals;

import com.pelvaro.JICA;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.WindowProbe;

import java.awt.Dimension;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SessionServer;

/** The session window takes the session's size with the status bar below it. */
public class SessionWindowSizeTest {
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

    @Test
    public void theWholeSessionShowsBesideTheStatusBar() throws Exception {
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final String port = String.valueOf(free.getLocalPort());
        free.close();
        Thread server = new Thread(() -> {
            try {
                SessionServer.main(new String[] { port, "frame", "encrypt",
                        "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00", "wait 20000" });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        while (!serverOut.toString().contains("listening"))
            Thread.sleep(20);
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
}

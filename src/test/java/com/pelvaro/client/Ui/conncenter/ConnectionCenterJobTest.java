package com.pelvaro.client.Ui.conncenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.ConnectionCenter;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.Ui.application.SessionWindow;
import com.pelvaro.client.session.StandInServer;

import java.awt.Button;
import java.awt.Window;
import java.awt.event.ActionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The connection centre's jobs against the session server stand-in: a session ends from the
 * centre's buttons and takes its window with it, and a second start reuses the running session.
 */
public class ConnectionCenterJobTest {
    private static final String DISPLAY_START = "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00";
    /** A seamless session: the desktop, the work area of the test's screen, one window. */
    private static final String[] SEAMLESS = { "frame", "encrypt", DISPLAY_START,
            "CTXTW 9d 00 00 ff 80 00 00 00 81 e0 02 80", "twi start WIDTH HEIGHT",
            "twi open 1 40 40 200 100 \"Remote app\"", "wait 30000" };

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
        // the centre's controller is one for the VM: stop it, so the next test's start is a first
        for (Window w : Window.getWindows())
            for (ConnectionCenter c : WindowProbe.all(w, ConnectionCenter.class))
                c.destroy();
        WindowProbe.disposeAll();
    }

    private String startServer(String... input) throws Exception {
        java.awt.Rectangle screen = com.pelvaro.client.util.ScreenBounds.getVisibleArea();
        String[] lines = new String[input.length];
        for (int i = 0; i < input.length; i++)
            lines[i] = input[i].replace("WIDTH", "" + screen.width).replace("HEIGHT", "" + screen.height);
        return server.start(lines);
    }

    private static ConnectionCenterPanel centre() throws Exception {
        for (Window w : Window.getWindows())
            for (ConnectionCenterPanel p : WindowProbe.all(w, ConnectionCenterPanel.class))
                if (p.isShowing())
                    return p;
        throw new AssertionError("no connection centre");
    }

    /** Selects the session's node and presses the centre's button of that label. */
    private static void pressForSession(String label) throws Exception {
        final ConnectionCenterPanel panel = centre();
        WindowProbe.onEdt(() -> {
            panel.connectionTree.setSelectedNode(panel.connectionTree.getRoot().getFirstChild());
            return null;
        });
        click(panel, LocaleManager.connectionCenterStrings.getString(label));
    }

    /** Selects the session's node, presses the centre's button of that label, then Yes. */
    private void press(String label) throws Exception {
        pressForSession(label);
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof java.awt.Dialog && w.isShowing()) {
                    click(w, LocaleManager.engineStrings.getString("YES"));
                    return;
                }
            Thread.sleep(100);
        }
        throw new AssertionError("no confirmation for " + label);
    }

    private static void click(java.awt.Container in, String label) {
        for (final Button b : WindowProbe.all(in, Button.class))
            if (b.isShowing() && b.getLabel().equals(label)) {
                assertTrue(label + " not enabled", b.isEnabled());
                java.awt.EventQueue.invokeLater(() -> b.dispatchEvent(
                        new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
                return;
            }
        throw new AssertionError("no button " + label);
    }

    /** Waits until no session window is displayable; fails after 20 seconds. */
    private static void awaitWindowsClosed(Class<? extends Window> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            boolean open = false;
            for (Window w : Window.getWindows())
                open |= type.isInstance(w) && w.isDisplayable();
            if (!open)
                return;
            Thread.sleep(100);
        }
        throw new AssertionError(type.getSimpleName() + " still open");
    }

    /** Waits until the centre's tree holds no session; fails after 20 seconds. */
    private static void awaitNoSessionNode() throws Exception {
        for (int i = 0; i < 200 && centre().connectionTree.getRoot().getFirstChild() != null; i++)
            Thread.sleep(100);
        assertEquals(null, centre().connectionTree.getRoot().getFirstChild());
    }

    @Test
    public void disconnectEndsTheSessionAndClosesItsWindowWhileTheCentreStays() throws Exception {
        ConnectionCenter.main(new String[] { "-address:127.0.0.1:" + startServer("frame", "encrypt", DISPLAY_START, "wait 30000") });
        server.await("session open", 1, 20);
        assertTrue("no session window", WindowProbe.showing(SessionWindow.class, 10) != null);
        press("DISCONNECT");
        server.await("connection closed", 1, 20);
        awaitWindowsClosed(SessionWindow.class);
        assertTrue(centre().isShowing());
        awaitNoSessionNode();
    }

    @Test
    public void logOffEndsTheSeamlessSessionAndClosesItsWindow() throws Exception {
        ConnectionCenter.main(new String[] { "-address:127.0.0.1:" + startServer(SEAMLESS), "-TWIMode:on" });
        server.await("session open", 1, 20);
        server.await("server> CTXTWI", 2, 20);
        for (int i = 0; i < 200 && !seamless(centre().connectionTree.getRoot().getFirstChild()); i++)
            Thread.sleep(100);
        press("LOGOFF");
        server.await("client> seamless: log off", 1, 20);
        server.await("connection closed", 1, 20);
        awaitWindowsClosed(SessionWindow.class);
        awaitNoSessionNode();
    }

    @Test
    public void propertiesShowTheSessionsUser() throws Exception {
        ConnectionCenter.main(new String[] { "-address:127.0.0.1:" + startServer("frame", "encrypt",
                "send 3b 0d 00 \"CTXUSRN\" 00 \"alice\"", "send 3b 0d 00 \"CTXSRVR\" 00 \"farm1\"",
                DISPLAY_START, "wait 30000") });
        server.await("session open", 1, 20);
        assertTrue("no session window", WindowProbe.showing(SessionWindow.class, 10) != null);
        pressForSession("PROPERTIES");
        java.awt.Dialog shown = WindowProbe.showing(java.awt.Dialog.class, 10);
        java.util.List<String> rows = new java.util.ArrayList<String>();
        for (com.pelvaro.client.widgets.LightLabel l : WindowProbe.all(shown, com.pelvaro.client.widgets.LightLabel.class))
            rows.add(l.getText());
        assertTrue(rows.toString(), rows.contains("alice"));
    }

    @Test
    public void fullScreenTakesTheSeamlessSessionToItsWholeDesktop() throws Exception {
        ConnectionCenter.main(new String[] { "-address:127.0.0.1:" + startServer(SEAMLESS), "-TWIMode:on" });
        server.await("server> CTXTWI", 2, 20);
        for (int i = 0; i < 200 && !seamless(centre().connectionTree.getRoot().getFirstChild()); i++)
            Thread.sleep(100);
        pressForSession("FULLSCREEN");
        // the notice naming the hot key that leaves the full screen display
        WindowProbe.press(LocaleManager.engineStrings.getString("OK"), 5);
        // seamless off: the client tells the server again, after the start, to stop sending its
        // windows (code 5)
        server.await("client> CTXTWI (slot 12), 3 bytes\n    0000  05 00 00", 2, 20);
    }

    private static boolean seamless(Object node) {
        return node instanceof ProfileNode && ((ProfileNode) node).isActive();
    }

    @Test
    public void secondStartOfTheSameProfileStartsItsProgramInTheRunningSession() throws Exception {
        String[] args = { "-address:127.0.0.1:" + startServer(SEAMLESS), "-TWIMode:on",
                "-InitialProgram:#Notes", "-SessionSharingKey:team" };
        startTwice(args);
        server.await("client> seamless: open #Notes", 1, 20);
        assertEquals(server.printed(), 1, StandInServer.count(server.printed(), "connection from"));
    }

    @Test
    public void secondStartAskingFewerColoursThanTheRunningSessionOpensItsOwnSession() throws Exception {
        // the stand-in's display is 24-bit (colour mode 5); the profile asks for 256 colours
        String[] args = { "-address:127.0.0.1:" + startServer(SEAMLESS), "-TWIMode:on", "-InitialProgram:#Notes" };
        startTwice(args);
        // the stand-in serves one connection at a time: the new session shows as its window
        awaitSecondSessionWindow();
        assertEquals(server.printed(), 0, StandInServer.count(server.printed(), "client> seamless: open #Notes"));
    }

    @Test
    public void secondStartWithAnEmptyDomainIsLaunched() throws Exception {
        String[] args = { "-address:127.0.0.1:" + startServer(SEAMLESS), "-TWIMode:on", "-InitialProgram:#Notes",
                "-DesiredColor:8", "-domain:" };
        startTwice(args);
        // the session's domain (none) is not the profile's empty one: a session of its own
        awaitSecondSessionWindow();
    }

    /** Starts the profile, waits until its seamless session runs, then starts it again. */
    private void startTwice(String[] args) throws Exception {
        ConnectionCenter.main(args);
        server.await("session open", 1, 20);
        server.await("server> CTXTWI", 2, 20);
        Thread.sleep(2000);
        ConnectionCenter.main(args);
    }

    /** Waits up to 20 seconds for a second session window, and fails without one. */
    private void awaitSecondSessionWindow() throws Exception {
        for (int i = 0; i < 200 && sessionWindows() < 2; i++)
            Thread.sleep(100);
        assertEquals(server.printed(), 2, sessionWindows());
    }

    private static int sessionWindows() {
        int n = 0;
        for (Window w : Window.getWindows())
            if (w instanceof SessionWindow && w.isDisplayable())
                n++;
        return n;
    }

    @Test
    public void secondStartWithSessionSharingNotDisabledStartsItsProgramInTheRunningSession() throws Exception {
        String[] args = { "-address:127.0.0.1:" + startServer(SEAMLESS), "-TWIMode:on",
                "-InitialProgram:#Notes", "-SessionSharingKey:team", "-TWIDisableSessionSharing:off" };
        startTwice(args);
        server.await("client> seamless: open #Notes", 1, 20);
        assertEquals(server.printed(), 1, StandInServer.count(server.printed(), "connection from"));
    }
}

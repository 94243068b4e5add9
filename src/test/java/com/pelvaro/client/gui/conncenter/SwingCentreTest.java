package com.pelvaro.client.gui.conncenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.ConnectionCenter;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.Ui.application.SessionWindow;
import com.pelvaro.client.session.StandInServer;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Swing connection centre, hosted by the built start: it lists the session it starts, and its
 * Disconnect ends it and takes the node and the session's window away; its Properties show the
 * session's user.
 */
public class SwingCentreTest {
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
        for (Window w : Window.getWindows())
            for (ConnectionCenter c : WindowProbe.all(w, ConnectionCenter.class))
                c.destroy();
        WindowProbe.disposeAll();
    }

    /** The centre's panel, once its tree lists a session (waits up to 10 seconds). */
    private static ConnectionCenterPanel centre() throws Exception {
        ConnectionCenterPanel found = null;
        for (Window w : Window.getWindows())
            for (ConnectionCenterPanel p : WindowProbe.all(w, ConnectionCenterPanel.class))
                found = p;
        JTree tree = ConnectionCenterPanel.getTree(found);
        for (int i = 0; i < 100 && tree.getModel().getChildCount(tree.getModel().getRoot()) == 0; i++)
            Thread.sleep(100);
        return found;
    }

    /** Selects the centre's first session and clicks the centre's button of that label. */
    private static void clickForFirstSession(String label) throws Exception {
        final ConnectionCenterPanel panel = centre();
        final JTree tree = ConnectionCenterPanel.getTree(panel);
        final Object node = tree.getModel().getChild(tree.getModel().getRoot(), 0);
        final String text = LocaleManager.connectionCenterStrings.getString(label);
        WindowProbe.onEdt(() -> {
            tree.setSelectionPath(new TreePath(((SessionNode) node).getPath()));
            for (JButton b : WindowProbe.all(ConnectionCenterPanel.getDialog(panel), JButton.class))
                if (b.getText().equals(text))
                    java.awt.EventQueue.invokeLater(b::doClick);
            return null;
        });
    }

    @Test
    public void listsItsSessionAndDisconnectEndsIt() throws Exception {
        String port = server.start("frame", "encrypt",
                "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00", "wait 30000");
        ConnectionCenter.main(new String[] { "-address:127.0.0.1:" + port, "-SwingConnectionCenter:on" });
        server.await("session open", 20);
        final JTree tree = ConnectionCenterPanel.getTree(centre());
        assertEquals("127.0.0.1:" + port, tree.getModel().getChild(tree.getModel().getRoot(), 0).toString());

        clickForFirstSession("DISCONNECT");
        assertTrue("no disconnect prompt", WindowProbe.press(LocaleManager.engineStrings.getString("YES"), 10));
        server.await("connection closed", 20);
        for (int i = 0; i < 100 && tree.getModel().getChildCount(tree.getModel().getRoot()) > 0; i++)
            Thread.sleep(100);
        assertEquals(0, tree.getModel().getChildCount(tree.getModel().getRoot()));
        // showing waits a tenth of a second a turn while a session window shows
        for (int i = 0; i < 100 && WindowProbe.showing(SessionWindow.class, 1) != null; i++)
            ;
        assertEquals(null, WindowProbe.showing(SessionWindow.class, 1));
    }

    @Test
    public void propertiesShowTheSessionsUser() throws Exception {
        String port = server.start("frame", "encrypt", "send 3b 0d 00 \"CTXUSRN\" 00 \"alice\"",
                "send 3b 0d 00 \"CTXSRVR\" 00 \"farm1\"",
                "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00", "wait 30000");
        ConnectionCenter.main(new String[] { "-address:127.0.0.1:" + port, "-SwingConnectionCenter:on" });
        server.await("server> CTXTW", 20);
        clickForFirstSession("PROPERTIES");
        java.util.List<String> rows = new java.util.ArrayList<String>();
        for (int i = 0; i < 100 && rows.isEmpty(); i++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (w instanceof javax.swing.JDialog && w.isShowing())
                    for (com.pelvaro.client.widgets.LightLabel l : WindowProbe.all(w, com.pelvaro.client.widgets.LightLabel.class))
                        rows.add(l.getText());
        assertTrue(rows.toString(), rows.contains("alice"));
    }
}

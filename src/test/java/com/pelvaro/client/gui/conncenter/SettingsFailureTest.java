package com.pelvaro.client.gui.conncenter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.ConnectionCenter;
import com.pelvaro.StripeCanvas;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.WindowProbe;

import java.applet.AppletContext;
import java.awt.Frame;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Swing connection centre whose settings cannot be read: it shows the striped panel in its
 * place, with the error over it.
 */
public class SettingsFailureTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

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
    public void unreadableSettingsShowTheStripedPanelAndTheError() throws Exception {
        final ConnectionCenter centre = new ConnectionCenter() {
            public String getParameter(String name) {
                return name.equals("SwingConnectionCenter") ? "on" : null;
            }

            // a page the settings cannot be read from
            public java.net.URL getDocumentBase() {
                throw new SecurityException("no document base");
            }

            public AppletContext getAppletContext() {
                return null;
            }
        };
        Frame frame = WindowProbe.onEdt(() -> {
            Frame f = new Frame();
            f.add(centre);
            f.setSize(400, 300);
            f.setVisible(true);
            return f;
        });
        centre.init();
        assertNotNull(WindowProbe.showing(JDialog.class, 10));
        assertTrue(WindowProbe.onEdt(() -> WindowProbe.all(centre.getContentPane(), StripeCanvas.class).size() == 1));
        frame.dispose();
    }
}

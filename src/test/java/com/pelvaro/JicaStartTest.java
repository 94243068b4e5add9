package com.pelvaro;

import static org.junit.Assert.assertTrue;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.Ui.application.CommandFrame;
import com.pelvaro.client.Ui.application.SessionWindow;
import com.pelvaro.client.widgets.ErrorDialog;

import java.awt.Button;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.MessageFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The program's start, as README runs it: the session window opens and the connection is tried. */
public class JicaStartTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private String address;

    @Before
    public void setUp() throws Exception {
        // The ini files go to a folder of the test's own.
        System.setProperty("user.home", home.getRoot().getPath());
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        address = "127.0.0.1:" + closed.getLocalPort();
        closed.close();
        // main ends the VM when the session can't be built: that fails the test instead.
        System.setSecurityManager(new SecurityManager() {
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            public void checkPermission(java.security.Permission perm) {
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        System.setSecurityManager(null);
        WindowProbe.disposeAll();
    }

    @Test
    public void addressOpensTheSessionWindowAndShowsTheRefusedConnection() throws Exception {
        JICA.main(new String[] { "-address:" + address });
        assertSessionTriedAndRefused();
    }

    @Test
    public void noArgumentsOpenTheCommandWindowAndItsLineStartsTheSame() throws Exception {
        JICA.main(new String[0]);
        final Window command = WindowProbe.waitFor(TextArea.class);
        assertTrue(command instanceof CommandFrame);
        WindowProbe.onEdt(() -> {
            WindowProbe.all(command, TextArea.class).get(0).setText("-address:" + address);
            Button run = WindowProbe.all(command, Button.class).get(2);
            ((CommandFrame) command).actionPerformed(
                    new ActionEvent(run, ActionEvent.ACTION_PERFORMED, run.getActionCommand()));
            return null;
        });
        assertSessionTriedAndRefused();
    }

    @Test
    public void sdkChannelThatNoClassAnswersStopsTheSession() throws Exception {
        // the stack fails before it connects, and the start shows it in a modal dialog
        Thread start = new Thread(() -> {
            try {
                JICA.main(new String[] { "-address:" + address, "-global.ICA 3.0.SDKVirtualDrivers:Nothing" });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        start.setDaemon(true);
        start.start();
        Window error = WindowProbe.showing(ErrorDialog.class, 10);
        assertTrue("no error dialog", error != null);
        String failed = MessageFormat.format(LocaleManager.engineStrings.getString("EXC_FATAL_STACK"), "");
        String shown = WindowProbe.paragraphText(error);
        assertTrue(shown, shown.startsWith(failed));
        // OK ends the start, which would end the VM
        error.dispose();
        start.join(10000);
    }

    private void assertSessionTriedAndRefused() throws Exception {
        // The session window is built at once but shown only when the session shows its display.
        Window error = WindowProbe.showing(ErrorDialog.class, 10);
        assertTrue("no error dialog", error != null);
        boolean sessionWindow = false;
        for (Window w : Window.getWindows())
            sessionWindow |= w instanceof SessionWindow;
        assertTrue("no session window", sessionWindow);
        String refused = MessageFormat.format(LocaleManager.engineStrings.getString("EXC_CONNECT"), "");
        String shown = WindowProbe.paragraphText(error);
        assertTrue(shown, shown.startsWith(refused.trim()));
    }
}

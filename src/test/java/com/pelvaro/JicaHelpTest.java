package com.pelvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.Ui.application.CommandFrame;
import com.pelvaro.client.Ui.application.SessionWindow;
import com.pelvaro.client.widgets.MessageDialog;

import java.awt.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command line's help option (6.20's, brought into the start): the usage text, no session. */
public class JicaHelpTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private volatile String ended;

    @Before
    public void setUp() {
        System.setProperty("user.home", home.getRoot().getPath());
        // main ends the VM when the usage text is closed: the test sees it instead.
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
    public void helpShowsTheUsageTextBeforeTheCommandWindowAndStartsNoSession() throws Exception {
        Thread start = new Thread(() -> {
            try {
                JICA.main(new String[] { "-help", "-guicmdline" });
            } catch (SecurityException e) {
                ended = e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        start.setDaemon(true);
        start.start();
        Window usage = WindowProbe.showing(MessageDialog.class, 10);
        assertTrue("no usage dialog", usage != null);
        String shown = WindowProbe.paragraphText(usage);
        assertTrue(shown, shown.startsWith(LocaleManager.engineStrings.getString("ENG_USAGE_TEXT")));
        usage.dispose();
        start.join(10000);
        assertFalse("main still runs", start.isAlive());
        assertEquals("exit 0", ended);
        for (Window w : Window.getWindows())
            assertFalse(w.getClass().getName(), w instanceof SessionWindow || w instanceof CommandFrame);
    }
}

package com.pelvaro.client.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.JICA;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.icaprofile.FileProfile;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.LoggingStream;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.Ui.application.ConfigStore;
import com.pelvaro.client.Ui.application.SessionWindow;
import com.pelvaro.client.widgets.ErrorDialog;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The session event log and the client serial check at a session's start, through the program's
 * start against the session server stand-in, with the settings in appsrv.ini.
 */
public class EventLogJobTest {
    private static final String DISPLAY_START = "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00";

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @Rule
    public StandInServer server = new StandInServer();

    @BeforeClass
    public static void setUpClass() {
        // the ini folder is resolved once a VM, so every test of the class shares this home
        System.setProperty("user.home", home.getRoot().getPath());
        ThreadTracker.disable();
    }

    @After
    public void tearDown() throws Exception {
        WindowProbe.disposeAll();
    }

    private void writeAppsrv(String... lines) throws Exception {
        Files.write(new File(FileProfile.resolveIniDir(null), "appsrv.ini").toPath(),
                ("[WFClient]\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The session window's canvas once it is showing. */
    private DisplayCanvas sessionCanvas() throws Exception {
        SessionWindow window = null;
        for (int i = 0; i < 100 && (window == null || window.getContentPane().getHeight() < 480); i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof SessionWindow && w.isShowing())
                    window = (SessionWindow) w;
        }
        assertTrue("no session window", window != null);
        return WindowProbe.all(window.getContentPane(), DisplayCanvas.class).get(0);
    }

    @Test
    public void sessionLogsItsConnectKeysBlocksAndDisconnectToAFreshFile() throws Exception {
        File log = new File(home.getRoot(), "session.log");
        Files.write(log.toPath(), "an earlier session\n".getBytes(StandardCharsets.ISO_8859_1));
        writeAppsrv("LogFile=" + log.getPath(), "LogAppend=Off", "LogConnect=On", "LogErrors=On",
                "LogTransmit=On", "LogReceive=On", "LogKeyboard=On");
        JICA.main(new String[] { "-address:127.0.0.1:" + server.start("frame", "encrypt", DISPLAY_START,
                "wait 4000", "drop"), "-TransportReconnectDelay:5" });
        server.await("3a 05 00 15 44 33 22 11", 1, 10);
        final DisplayCanvas canvas = sessionCanvas();
        java.awt.EventQueue.invokeLater(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_TYPED,
                System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'a')));
        server.await("client> keyboard: char up code 0x61 'a'", 1, 10);
        String text = "";
        for (int i = 0; i < 100 && !text.contains("Disconnected: "); i++) {
            Thread.sleep(100);
            text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
        }
        assertTrue(text, !text.contains("an earlier session"));
        assertTrue(text, text.contains(": Connected: 127.0.0.1:"));
        assertTrue(text, text.contains(": Key: code 97 (a)"));
        // the key's packet as sent, and the display channel's start as received, dumped in hex
        assertTrue(text, text.contains(": Sent 6 bytes") && text.contains(" 3c 03 00 01 61 00 "));
        assertTrue(text, text.contains(": Received ") && text.contains(" 44 33 22 11 05 81 e0 02 "));
        assertTrue(text, text.indexOf("Disconnected: ") > text.indexOf("Key: code 97"));
    }

    @Test
    public void appendOnAddsToTheFile() throws Exception {
        File log = new File(home.getRoot(), "append.log");
        Files.write(log.toPath(), "an earlier session\n".getBytes(StandardCharsets.ISO_8859_1));
        writeAppsrv("LogFile=" + log.getPath(), "LogAppend=On");
        LocaleManager.loadEngineStrings(Locale.ENGLISH);
        LoggingStream.openLog(ConfigStore.fromArgs(new String[] { "-address:x" }), "x", Locale.ENGLISH).logConnected();
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.startsWith("an earlier session\n") && text.contains(":x: Connected: x"));
    }

    @Test
    public void noLogKeyOnMakesNoFile() throws Exception {
        File log = new File(home.getRoot(), "off.log");
        writeAppsrv("LogFile=" + log.getPath(), "LogAppend=On", "LogConnect=Off");
        JICA.main(new String[] { "-address:127.0.0.1:" + server.start("frame", "encrypt", DISPLAY_START, "wait 2000") });
        server.await("3a 05 00 15 44 33 22 11", 1, 10);
        assertTrue(!log.exists());
    }

    @Test
    public void badClientSerialIsShownAtTheStartAndTheSessionGoesOn() throws Exception {
        writeAppsrv("ClientSN=1234-5678-9ABC-DEF0");
        final String port = server.start("frame", "encrypt", "wait 2000");
        // the message is modal: the start waits for it on its own thread
        Thread start = new Thread(() -> {
            try {
                JICA.main(new String[] { "-address:127.0.0.1:" + port });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        start.setDaemon(true);
        start.start();
        final ErrorDialog error = WindowProbe.showing(ErrorDialog.class, 20);
        assertTrue("no serial message", error != null);
        assertEquals(LocaleManager.engineStrings.getString("ENG_BAD_CLIENTSN"), WindowProbe.paragraphText(error).trim());
        // closed only once the start waits in the dialog's show, as a user's click would find it
        for (int i = 0; i < 100 && start.getState() != Thread.State.WAITING; i++)
            Thread.sleep(50);
        java.awt.EventQueue.invokeLater(error::dispose);
        server.await("session open", 1, 20);
    }
}

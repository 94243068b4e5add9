package com.pelvaro.client.session;

import com.pelvaro.JICA;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.application.ConfigStore;
import com.pelvaro.client.Ui.application.SessionWindow;
import com.pelvaro.client.widgets.ComponentDialogs;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SessionServer;

/** Mended slips, each through the program's start against the session server stand-in. */
public class SlipsSessionTest {
    private static final String DISPLAY_START = "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00";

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
        for (int i = 0; i < seconds * 10; i++) {
            if (serverOut.toString().contains(text))
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("'" + text + "' not seen in:\n" + serverOut);
    }

    @Test
    public void encRc5FortyAsksForTheFortyBitLevel() throws Exception {
        JICA.main(new String[] { "-address:127.0.0.1:" + startServer("frame", "secure", DISPLAY_START, "wait 2000"),
                "-EncryptionLevelSession:EncRC5-40" });
        // level 20 (EncRC5-40) takes 5-byte data keys, 40 (EncRC5-128) 16-byte ones
        awaitServer("SecureICA keys agreed: level 20", 20);
        awaitServer("3a 05 00 15 44 33 22 11", 10);
    }

    @Test
    public void controlChannelOpensTheNameAtItsOffset() throws Exception {
        // JICA.main's session with a URL loader that keeps what it is asked to open
        final List<String> opened = new Vector<>();
        String port = startServer("frame", "encrypt",
                "CTXCTL 1c 00 09 00 04 00 00 00 \"http://127.0.0.1/x.html\" 00", "wait 2000");
        PlatformInfo.detectPlatform();
        ConfigStore store = ConfigStore.fromArgs(new String[] { "-address:127.0.0.1:" + port });
        LocaleManager.loadEngineStrings(LocaleManager.resolveLocale(store, null));
        SessionManager module = new SessionManager();
        module.setProfile(store);
        module.setHidDispatcher(Factories.create(store));
        SessionWindow win = SessionWindow.open(module, store);
        module.setDisplay(new ConnectionContext("x", win.getCanvas(), new ComponentDialogs(win), win.getPanel(),
                win.getCanvas(), opened::add));
        module.enableConnectOnStart();
        module.connect();
        awaitServer("open program answer 0", 20);
        org.junit.Assert.assertEquals("[http://127.0.0.1/x.html]", opened.toString());
    }
}

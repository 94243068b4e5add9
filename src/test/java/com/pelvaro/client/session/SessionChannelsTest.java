package com.pelvaro.client.session;

import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.JICA;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.application.ConfigStore;
import com.pelvaro.client.Ui.application.SessionWindow;
import com.pelvaro.client.widgets.ComponentDialogs;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The session's encryption level and control channel, each through the program's start against the session server stand-in. */
public class SessionChannelsTest {
    private static final String DISPLAY_START = "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00";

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
        WindowProbe.disposeAll();
    }

    @Test
    public void encRc5FortyAsksForTheFortyBitLevel() throws Exception {
        JICA.main(new String[] { "-address:127.0.0.1:" + server.start("frame", "secure", DISPLAY_START, "wait 2000"),
                "-EncryptionLevelSession:EncRC5-40" });
        // level 20 (EncRC5-40) takes 5-byte data keys, 40 (EncRC5-128) 16-byte ones
        server.await("SecureICA keys agreed: level 20", 20);
        server.await("3a 05 00 15 44 33 22 11", 10);
    }

    @Test
    public void controlChannelOpensTheNameAtItsOffset() throws Exception {
        // JICA.main's session with a URL loader that keeps what it is asked to open
        final List<String> opened = new Vector<>();
        String port = server.start("frame", "encrypt",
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
        server.await("open program answer 0", 20);
        org.junit.Assert.assertEquals("[http://127.0.0.1/x.html]", opened.toString());
    }
}

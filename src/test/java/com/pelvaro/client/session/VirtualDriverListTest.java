package com.pelvaro.client.session;

import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.JICA;
import com.pelvaro.client.ThreadTracker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A session whose module.ini lists the virtual drivers to load. */
public class VirtualDriverListTest {
    private static final String DISPLAY_START = "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00";

    /** One home for the class: the client resolves its ini folder once a VM. */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @Rule
    public StandInServer server = new StandInServer();

    @BeforeClass
    public static void writeModuleIni() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        ThreadTracker.disable();
        File ini = new File(home.getRoot(), ".citrix");
        ini.mkdirs();
        Files.write(new File(ini, "module.ini").toPath(),
                "[ICA 3.0]\nVirtualDriver=Thinwire3.0, Audio\n".getBytes(StandardCharsets.ISO_8859_1));
    }

    @After
    public void tearDown() throws Exception {
        WindowProbe.disposeAll();
    }

    @Test(timeout = 30000)
    public void listedDriverThatItsProfileSwitchesOffIsLeftOut() throws Exception {
        // client audio is off by default, so the audio driver's CanLoad declines it
        JICA.main(new String[] { "-address:127.0.0.1:" + server.start("frame", "encrypt", DISPLAY_START, "wait 2000") });
        server.await("3a 05 00 15 44 33 22 11", 10);
    }
}

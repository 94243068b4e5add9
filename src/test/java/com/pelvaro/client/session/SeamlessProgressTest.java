package com.pelvaro.client.session;

import com.pelvaro.client.Ui.WindowProbe;
import static org.junit.Assert.assertTrue;

import com.pelvaro.JICA;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.util.ScreenBounds;
import com.pelvaro.client.widgets.ManagedFrame;

import java.awt.Frame;
import java.awt.Rectangle;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/**
 * A seamless session against the session server stand-in: its first application window ends the
 * "Connecting to" progress.
 */
public class SeamlessProgressTest {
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
    public void firstSeamlessWindowEndsTheProgress() throws Exception {
        Rectangle area = ScreenBounds.getWorkArea();
        String port = server.start("frame", "encrypt",
                "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00",
                "twi start " + area.width + " " + area.height, "twi open 7 80 40 300 200 \"Remote app\"",
                "wait 20000");
        JICA.main(new String[] { "-address:127.0.0.1:" + port, "-TWIMode:on" });
        boolean window = false;
        boolean progress = true;
        for (int i = 0; i < 200 && (!window || progress); i++) {
            Thread.sleep(100);
            window = progress = false;
            for (Frame f : Frame.getFrames()) {
                window |= f.isShowing() && "Remote app".equals(f.getTitle());
                progress |= f.isShowing() && f instanceof ManagedFrame;
            }
        }
        assertTrue("no seamless window", window);
        assertTrue("the progress is still showing", !progress);
    }
}

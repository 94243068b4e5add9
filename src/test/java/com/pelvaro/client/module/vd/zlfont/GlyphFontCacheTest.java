package com.pelvaro.client.module.vd.zlfont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.JICA;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.icaprofile.FileProfile;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SessionServer;

/**
 * A glyph font that the server sends in full is kept in the profile's folder as CRC.jfn, in a
 * class of its own: the folder is found once a VM.
 */
public class GlyphFontCacheTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void completeFontIsWrittenToTheDiskCache() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        ThreadTracker.disable();
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final SessionServer server = new SessionServer(java.util.Arrays.asList("frame", "encrypt", "wait 500", "font 1234abcd 41 5a", "wait 5000"));
        Thread serving = new Thread(() -> {
            try {
                server.serve(listener);
            } catch (Exception closed) {
            }
        });
        serving.setDaemon(true);
        serving.start();
        JICA.main(new String[] { "-address:127.0.0.1:" + listener.getLocalPort() });
        File cached = new File(FileProfile.resolveIniDir(null), "1234abcd.jfn");
        for (int i = 0; i < 100 && cached.length() == 0; i++)
            Thread.sleep(100);
        listener.close();
        assertTrue(cached + " not written", cached.length() > 0);
        // format version 1, then the length of the font's gzip stream and the stream
        FileInputStream in = new FileInputStream(cached);
        byte[] head = new byte[7];
        assertEquals(7, in.read(head));
        in.close();
        assertEquals(1, head[0]);
        assertEquals(0x1f, head[5]);
        assertEquals(0x8b, head[6] & 0xFF);
    }
}

package com.pelvaro.client.icaprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvaro.client.Ui.WindowProbe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Saving the user's settings into the appsrv.ini they were read from. */
public class IniWriterTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void keyOfASectionWithNoEntriesIsSavedUnderItsHeader() throws Exception {
        Files.write(new File(home.getRoot(), "appsrv.ini").toPath(),
                "[WFClient]\nVersion=2\n\n[Desk]\n; no entries yet\n\n[Hall]\nPort=LPT1\n".getBytes("ISO-8859-1"));
        FileProfile p = WindowProbe.profile(home.getRoot());
        p.setStringInSection("user", "Desk", "Port", "LPT2", true);
        p.save();
        FileProfile next = WindowProbe.profile(home.getRoot());
        assertEquals("LPT2", next.getStringWithDefault("user", "Desk", "Port", null));
        assertEquals(null, next.getStringWithDefault("user", "WFClient", "Port", null));
        assertEquals("LPT1", next.getStringWithDefault("user", "Hall", "Port", null));
    }

    @Test
    public void changedValueKeepsNothingAfterASemicolonOfTheOldValue() throws Exception {
        Files.write(new File(home.getRoot(), "appsrv.ini").toPath(),
                "[WFClient]\nProxyBypassList=a.com;b.com\n".getBytes("ISO-8859-1"));
        FileProfile p = WindowProbe.profile(home.getRoot());
        p.setStringInSection("user", "WFClient", "ProxyBypassList", "c.com", true);
        p.save();
        assertEquals("c.com", WindowProbe.profile(home.getRoot()).getStringWithDefault("user", "WFClient", "ProxyBypassList", null));
    }

    @Test
    public void blankProfileHasNoEncoding() throws Exception {
        assertNull(IniReader.detectEncoding(new ByteArrayInputStream("\n  \n".getBytes("ISO-8859-1"))));
    }
}

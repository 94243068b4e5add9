package com.pelvaro.client.module.vd.zlfont;

import static org.junit.Assert.assertNull;

import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.JICA;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.session.StandInServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The glyph font channel against the session server stand-in: after each packet under test the
 * server asks for the fonts, and the driver must still answer.
 */
public class FontChannelTest {
    /** A font query: a version record, then a record of a code the driver doesn't know. */
    private static final String QUERY = "CTXZLFK 14 00 80 00 04 00 02 00 01 00 08 00 00 00 00 00 09 00 08 00 00 00 00 00";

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

    private void connect(String... input) throws Exception {
        JICA.main(new String[] { "-address:127.0.0.1:" + server.start(input) });
    }

    @Test
    public void theAnswerToAQueryHoldsTheKeptRecordsOnly() throws Exception {
        connect("frame", "encrypt", "wait 500", QUERY, "wait 5000");
        server.await("client> fonts: query answer", 10);
        // length 12: the header and the version record (version 1); the unknown record left out
        server.await("client> CTXZLFK (slot", 10);
        server.await("16 bytes\n    0000  0c 00 81 00 04 00 01 00 01 00 08 00 01 00 00 00", 1);
    }

    @Test
    public void aBitmapOfTheLastCharacterEnds() throws Exception {
        connect("frame", "encrypt", "wait 500", "font 1234abcd 41 41",
                "CTXZLFK 11 00 88 00 ff ff ff ff 01 00 01 00 00 00 01 00 00 00 00 00 80", QUERY, "wait 5000");
        server.await("client> fonts: query answer", 10);
    }

    @Test
    public void aBitmapWithNoFontSelectedIsLeftOut() throws Exception {
        // the range of a font that was never sent selects no font
        connect("frame", "encrypt", "wait 500", "CTXZLFK 08 00 87 00 78 56 34 12 41 00 01 00",
                "CTXZLFK 11 00 88 00 41 00 41 00 01 00 01 00 00 00 01 00 00 00 00 00 80", QUERY, "wait 5000");
        server.await("client> fonts: query answer", 10);
    }

    /** The character just after a range of characters is not in it. */
    @Test
    public void theCharacterAfterARangeIsNotInIt() {
        CharMap map = new CharMap();
        map.addRange('A', (short) 26);
        assertNull(map.findRange('['));
    }
}

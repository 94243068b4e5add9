package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.Ui.WindowProbe;
import static org.junit.Assert.assertEquals;

import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.session.StandInServer;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** In a Japanese locale the Japanese Keys page's IME keys send theirs (see HotkeysJobTest). */
public class JapaneseHotkeysTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Rule
    public StandInServer server = new StandInServer();

    @Before
    public void setUp() {
        System.setProperty("user.home", home.getRoot().getPath());
        Locale.setDefault(Locale.JAPANESE);
        ThreadTracker.disable();
    }

    @After
    public void tearDown() throws Exception {
        WindowProbe.disposeAll();
    }

    @Test
    public void imeKeyTakesItsModifiersInPlaceOfTheHeldOnes() throws Exception {
        // Kanji (Alt with the Kanji key) set to Ctrl+F7: Ctrl goes up and comes back, and a Shift
        // tap goes before the Alt
        DisplayCanvas canvas = HotkeysJobTest.start(home, server, "HotkeyKanjiShift=Ctrl", "HotkeyKanjiChar=F7");
        int from = server.printed().length();
        HotkeysJobTest.key(canvas, KeyEvent.VK_F7, InputEvent.CTRL_MASK, '\uffff');
        assertEquals("down Ctrl, down Shift, up Shift, up Ctrl, down Alt, down Kanji, up Kanji, up Alt, down Ctrl, up Ctrl",
                HotkeysJobTest.keys(server, from, "key up code 0x45 Kanji"));
    }
}

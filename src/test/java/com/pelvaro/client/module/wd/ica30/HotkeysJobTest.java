package com.pelvaro.client.module.wd.ica30;

import static org.junit.Assert.assertEquals;

import com.pelvaro.JICA;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.session.StandInServer;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The session window's hotkeys, as the program's start binds them from the user's appsrv.ini,
 * against the session server stand-in, which prints the keys they send by name.
 */
public class HotkeysJobTest {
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
    public void hotkeysSendTheirKeySequencesAndSwitchTheEcho() throws Exception {
        // hotkey 7 (Alt-Tab) set to the keypad's plus alone, as the Hotkeys page writes it
        DisplayCanvas canvas = start(home, server, "Hotkey7Shift=(none)", "Hotkey7Char=plus");

        int from = server.printed().length();
        key(canvas, KeyEvent.VK_F1, InputEvent.CTRL_MASK, '\uffff');
        assertEquals("down Ctrl, down Alt, down Delete, up Delete, up Alt, up Ctrl", keys(server, from, "key up code 0x04 Ctrl"));

        from = server.printed().length();
        key(canvas, KeyEvent.VK_ADD, 0, '+');
        assertEquals("down Alt, down Tab, up Tab, up Alt", keys(server, from, "key up code 0x08 Alt"));

        // hotkey 10, Ctrl+F4: the echo goes off (the stand-in closes its field), then on again
        key(canvas, KeyEvent.VK_F4, InputEvent.CTRL_MASK, '\uffff');
        // the client has taken the stand-in's reply and closed the field
        server.await("indicator 1: " + LocaleManager.engineStrings.getString("ZL_OFF"), 10);
        int echoed = StandInServer.count(server.printed(), "awaits the server");
        key(canvas, KeyEvent.VK_A, 0, 'a');
        server.await("char up code 0x61", 10);
        assertEquals(echoed, StandInServer.count(server.printed(), "awaits the server"));
        key(canvas, KeyEvent.VK_F4, InputEvent.CTRL_MASK, '\uffff');
        server.await("client> echo: on", 2, 10);
        server.await("server> CTXZLC (slot 13), 6 bytes", 2, 10);
        Thread.sleep(500);
        key(canvas, KeyEvent.VK_B, 0, 'b');
        server.await("awaits the server", echoed + 1, 10);
    }

    /** Starts the program on the stand-in's text field, with the appsrv.ini lines; its canvas. */
    static DisplayCanvas start(TemporaryFolder home, StandInServer server, String... wfclient) throws Exception {
        File ini = new File(home.getRoot(), ".citrix/appsrv.ini");
        ini.getParentFile().mkdirs();
        List<String> lines = new ArrayList<String>();
        lines.add("[WFClient]");
        for (String line : wfclient)
            lines.add(line);
        Files.write(ini.toPath(), lines);
        String port = server.start("frame", "encrypt", "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00",
                "CTXTW 9d ff ff ff 80 00 00 00 81 e0 02 80", "zl field 1 40 40 300 30", "wait 30000");
        JICA.main(new String[] { "-address:127.0.0.1:" + port });
        server.await("client> echo: capabilities answer", 10);
        return WindowProbe.onEdt(() -> {
            for (Window w : Window.getWindows())
                for (DisplayCanvas c : WindowProbe.all(w, DisplayCanvas.class))
                    if (c.isShowing()) return c;
            return null;
        });
    }

    /** Presses and releases the key, with Ctrl held around it if modifiers has CTRL_MASK. */
    static void key(DisplayCanvas canvas, int code, int modifiers, char typed) {
        if (modifiers != 0)
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, modifiers, KeyEvent.VK_CONTROL, '\uffff'));
        canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, modifiers, code, typed));
        if (typed != '\uffff')
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, modifiers, KeyEvent.VK_UNDEFINED, typed));
        canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, modifiers, code, typed));
        if (modifiers != 0)
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_CONTROL, '\uffff'));
    }

    /** The keys and characters the stand-in printed after from, once it printed the last one. */
    static String keys(StandInServer server, int from, String last) throws Exception {
        for (int i = 0; i < 100 && !server.printed().substring(from).contains(last); i++)
            Thread.sleep(100);
        Thread.sleep(300);
        StringBuilder keys = new StringBuilder();
        Matcher m = Pattern.compile("(?:key|char) (down|up) code 0x\\w+( \\S+)?").matcher(server.printed().substring(from));
        while (m.find())
            keys.append(keys.length() > 0 ? ", " : "").append(m.group(1)).append(m.group(2) == null ? "" : m.group(2));
        return keys.toString();
    }
}

package com.pelvaro.client.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.WindowProbe;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class HelpViewerTest {

    @After
    public void dispose() {
        for (Frame f : Frame.getFrames()) f.dispose();
    }

    /** The help opens on its contents page, and a click on a link of it shows that page. */
    @Test
    public void contentsPageLinksToATopic() throws Exception {
        File toc = new File(HelpViewer.class.getResource("/help/en/pn/toc.htm").toURI());
        System.setProperty("install.root", toc.getParentFile().getParentFile().getParentFile().getParent());
        LocaleManager.loadPnStrings(Locale.ENGLISH);
        HelpViewer.showHelp("toc.htm", Locale.ENGLISH);
        final HelpViewer viewer = WindowProbe.showing(HelpViewer.class, 10);
        assertTrue(viewer.getTitle(), waitTitle(viewer, "[Contents]"));
        final DocumentCanvas page = WindowProbe.onEdt(() -> WindowProbe.all(viewer, DocumentCanvas.class).get(0));
        for (int y = 0; y < page.getHeight() && viewer.getTitle().endsWith("[Contents]"); y += 4) {
            final int at = y;
            WindowProbe.onEdt(() -> {
                page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_PRESSED, 0, 0, 60, at, 1, false));
                return null;
            });
            Thread.sleep(20);
        }
        assertTrue(viewer.getTitle(), waitTitle(viewer, "[The application set window]"));
    }

    @Test
    public void anAmpersandWithoutSemicolonKeepsTheRestOfThePage() throws Exception {
        File page = File.createTempFile("page", ".htm");
        page.deleteOnExit();
        Files.write(page.toPath(), "Q&A page<b>end".getBytes("iso-8859-1"));
        HtmlTokenizer tokens = new HtmlTokenizer(page.toURI().toURL());
        StringBuilder seen = new StringBuilder();
        for (String t = tokens.next(); t != null; t = tokens.next())
            seen.append(t).append('|');
        assertEquals("Q|&|A|page|b|end|", seen.toString());
    }

    private static boolean waitTitle(Frame f, String end) throws InterruptedException {
        for (int i = 0; i < 100 && !f.getTitle().endsWith(end); i++) Thread.sleep(50);
        return f.getTitle().endsWith(end);
    }
}

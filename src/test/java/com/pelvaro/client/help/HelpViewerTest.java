package com.pelvaro.client.help;

import static org.junit.Assert.assertTrue;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.WindowProbe;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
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

    private static boolean waitTitle(Frame f, String end) throws InterruptedException {
        for (int i = 0; i < 100 && !f.getTitle().endsWith(end); i++) Thread.sleep(50);
        return f.getTitle().endsWith(end);
    }
}

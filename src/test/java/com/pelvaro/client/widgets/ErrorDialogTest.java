package com.pelvaro.client.widgets;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.util.ScreenBounds;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.net.ProtocolException;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Test;

public class ErrorDialogTest {

    @After
    public void tearDown() throws Exception {
        WindowProbe.disposeAll();
    }

    /** An error of the session's transport thread: the dialog is laid out before it shows, not
     * only in windowOpened on the event thread (held here, as a busy event thread would be). */
    @Test
    public void errorFromAnotherThreadShowsWithItsSize() throws Exception {
        assertShowsWithItsSize(ErrorDialog.class, () -> ErrorDialog.showError(null,
                new ProtocolException("Crypto offered by server is too weak")));
    }

    /** The Details window of an error (its stack trace) is laid out before it shows, as the
     * error dialog is: the base dialog does it for every dialog. */
    @Test
    public void detailsShowWithTheirSize() throws Exception {
        assertShowsWithItsSize(ExceptionDetailsDialog.class, () -> ExceptionDetailsDialog.display(null,
                new ProtocolException("Crypto offered by server is too weak")));
    }

    /** The message wraps at the width it is laid out at, wider or narrower than the default. */
    @Test
    public void messageWrapsAtItsLaidOutWidth() throws Exception {
        EventQueue.invokeAndWait(() -> {
            Frame frame = new Frame();
            ParagraphCanvas text = new ParagraphCanvas("The server could not be reached, so the session was not started;"
                    + " check the address and the network, then try once more.");
            frame.add(text);
            frame.pack();
            try {
                text.setBounds(0, 0, 600, 100);
                assertTrue("wrapped at " + text.getPreferredSize().width,
                        text.getPreferredSize().width > ParagraphCanvas.DEFAULT_WIDTH);
                text.setBounds(0, 0, 400, 100);
                assertTrue("wrapped at " + text.getPreferredSize().width, text.getPreferredSize().width <= 400);
            } finally {
                frame.dispose();
            }
        });
    }

    private static void assertShowsWithItsSize(Class<? extends Window> type, Runnable show) throws Exception {
        PlatformInfo.detectPlatform();
        LocaleManager.loadEngineStrings(LocaleManager.getLocale());
        ScreenBounds.getWorkArea(); // measured by the session's first window, as at the start
        final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        EventQueue.invokeLater(() -> {
            held.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        held.await();
        Thread transport = new Thread(show);
        transport.setDaemon(true);
        transport.start();
        Window dialog = WindowProbe.showing(type, 10);
        Dimension size = dialog == null ? null : dialog.getSize();
        release.countDown();
        assertNotNull("no " + type.getSimpleName(), dialog);
        assertTrue("shown at " + size, size.width > 100 && size.height > 50);
    }
}

package com.pelvaro.client.module.vd.clipboard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The thread that polls the system clipboard for the clipboard drivers. */
public class ClipboardObserverTest {

    private static int pollThreads() {
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int found = 0;
        for (int i = 0, n = Thread.enumerate(threads); i < n; i++) {
            if ("ClipboardObserver".equals(threads[i].getName()) && threads[i].isAlive()) {
                found++;
            }
        }
        return found;
    }

    /** The last listener goes and one comes again before the old thread wakes: one thread polls. */
    @Test
    public void listenerAddedAgainQuicklyLeavesOnePollThread() throws Exception {
        ClipboardListener listener = new ClipboardListener() {
            public void onClipboardChanged(ClipboardEvent e) {
            }
        };
        ClipboardObserver.getSystemClipboard();
        ClipboardObserver.addListener(listener);
        ClipboardObserver.removeListener(listener);
        ClipboardObserver.addListener(listener);
        Thread.sleep(2500);
        try {
            assertEquals(1, pollThreads());
        } finally {
            ClipboardObserver.removeListener(listener);
        }
    }
}

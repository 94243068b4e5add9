/*
 * Callback through which the clipboard poller reports clipboard changes to registered listeners.
 */
package com.pelvaro.client.module.vd.clipboard;

import java.util.EventListener;

public interface ClipboardListener extends EventListener {

    public void clipboardChanged(ClipboardEvent e);
}

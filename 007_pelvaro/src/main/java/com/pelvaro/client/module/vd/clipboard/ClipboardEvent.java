package com.pelvaro.client.module.vd.clipboard;

import java.awt.datatransfer.Clipboard;

/**
 * Carries only the changed clipboard; listeners read its contents themselves.
 */
public class ClipboardEvent {
    
    /** Notification was caused by a change of the local clipboard. */
    public static final int SOURCE_LOCAL = 1;
    
    private Clipboard clipboard;
    
    ClipboardEvent(Clipboard clipboard, int source) {
        this.clipboard = clipboard;        
    }
    
    public Clipboard getClipboard() {
        return clipboard;
    }
}

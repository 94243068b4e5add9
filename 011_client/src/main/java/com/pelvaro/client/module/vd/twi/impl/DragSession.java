/*
 * Base type for the visual feedback shown during a window drag, plus the factory that picks the
 * concrete kind. The base class owns a new frame that subclasses pass to their windows, as well as
 * the border width and an optional listener. Its display methods do nothing, so the type 0 session
 * is an invisible placeholder. It also listens for keys and reports key code 27 to the listener.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class DragSession implements KeyListener {
    private static final String[] creditNames = {"Tova Brennhart", "Olin Vasquero", "Reid Calloway", "Maren Dunstable",
            "Ines Moravec", "Corin Ashby", "Elias Thornbury", "Felix Harrowgate", "Gideon Pell", "Kenji Moriwaki",
            "Sora Ishimine", "Ada Okonkwe", "Lionel Fairweather", "Milo Greaves", "Nolan Birch", "Remy Castagnol",
            "Oscar Penhallow", "Quentin Ridley", "Silas Wetherby", "Tobias Quill", "Ulric Standish", "Victor Hale",
            "Wendell Frost", "Pop!", "Xavier Dunmore", "Yara Solberg", "Zane Holloway", "Greta Lindholm"};
    /**
     * Shared by all sessions and advanced by one for every type 3 banner. With 28 entries, index
     * 27 is followed by 0.
     */
    private static int creditIndex = 0;
    protected Frame window;
    protected int borderWidth;
    private final WindowListener2 listener;

    /**
     * Type 1 gives a border outline. Type 2 gives a banner with the caller's text and type 3 a
     * banner with generated text. Type 0 gives an inert session with no listener and zero width.
     * Any other type returns null, so callers must handle null.
     */
    public static DragSession create(int type, Rectangle physicalBounds, int borderWidth, WindowListener2 sink, Rectangle screenBounds, DisplayMetrics metrics, String banner) {
        switch (type) {
            case 1:
                return new BorderOverlay(physicalBounds, borderWidth, sink, screenBounds);
            case 2:
                break;
            case 3:
                // each banner of this type credits the next name in the list
                banner = new StringBuffer().append("Brought to you by ").append(creditNames[creditIndex]).toString();
                creditIndex = (creditIndex + 1) % creditNames.length;
                break;
            case 0:
                return new DragSession((WindowListener2) null, 0);
            default:
                return null;
        }
        return new BannerOverlay(physicalBounds, borderWidth, sink, screenBounds, metrics, banner);
    }

    protected DragSession(WindowListener2 sink, int borderWidth) {
        this.window = new Frame();
        this.listener = sink;
        this.borderWidth = borderWidth;
    }

    public void setShown(boolean shown) {
    }

    public void hide() {
    }

    public void updateBounds(Rectangle physicalBounds) {
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
        // Sessions built without a listener, such as type 0, ignore every key.
        if (this.listener != null && e.getKeyCode() == 27) {
            this.listener.onEscape();
        }
    }

    public void keyReleased(KeyEvent e) {
    }
}

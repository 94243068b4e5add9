/*
 * Presents one remote window as a single NativeWindowFrame: bounds, title, cursor, icon,
 * visibility, minimized and topmost state are passed straight to it. init must run before any
 * other method because it creates the frame, sets its style, attaches it to the owner's io device
 * and registers it with the IME handler. Activation events register or unregister the TwiWindow
 * owner, and the activated flag, which only the static accessors set, makes an activation call
 * hideRemote first. destroy clears the field before disposing the frame.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.util.IMEHandler;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class SeamlessWindow extends SeamlessBridge implements WindowListener {

    private SeamlessWindowManager context;
    private Rectangle bounds;
    private String title;
    private boolean visible;
    private NativeWindowFrame outerWindow;
    private static final int WINDOW_FLAGS = 787;
    private TwiWindow owner;
    private boolean activated;
    private static boolean alwaysVisible = true;

    public SeamlessWindow() {
        super();
        bounds = new Rectangle();
    }

    protected void init(boolean visible, TwiWindow owner, SeamlessWindowManager context) {
        this.context = context;
        outerWindow = new NativeWindowFrame(this);
        this.owner = owner;
        outerWindow.addWindowListener(this);
        outerWindow.setIconImage(StringUtils.getDefaultIcon());
        outerWindow.updateStyle(12845056, false);
        owner.getIoDevice().attach(outerWindow);
        // setShown here controls only the taskbar entry; the frame stays hidden until
        // setFocusable(true).
        setShown(visible);
        IMEHandler.getInstance().register(outerWindow);
    }

    public void setBounds(Rectangle rectangle) {
        bounds.setBounds(rectangle);
        // The stored bounds object itself is passed to the frame.
        outerWindow.setBounds(bounds);
    }

    public void setTitle(String title) {
        outerWindow.setTitle(title);
        this.title = title;
    }

    public void setShown(boolean visible) {
        outerWindow.setShownInTaskbar(visible);
    }

    public void setCloseable(boolean closeEnabled) {
    }

    /**
     * The cached flag starts false, so a first setFocusable(false) does nothing; the frame is
     * touched only when the value changes.
     */
    public void setFocusable(boolean visible) {
        if (this.visible == visible) {
            return;
        }
        outerWindow.setVisible(visible);
        this.visible = visible;
    }

    public void hide() {
        this.outerWindow.toFront();
    }

    public void destroy() {
        IMEHandler.getInstance().unregister(this.outerWindow);
        // The frame is held in a local so the field can be cleared before dispose runs.
        Window tmp = this.outerWindow;
        this.outerWindow = null;
        tmp.dispose();
    }

    public Point getPointerLocation() {
        return outerWindow.getLocation();
    }

    public Graphics getGraphics() {
        return outerWindow.getGraphics();
    }

    public void show() {
        outerWindow.requestFocus();
    }

    public void setIconImage(IconImageProducer icon) {
        outerWindow.setIconImage((icon != null) ? icon.getImage(outerWindow) : StringUtils.getDefaultIcon());
    }

    public void setCursor(Cursor cursor) {
        this.outerWindow.setCursor(cursor);
    }

    public void setIconified(boolean iconified) {
        // Unlike the other window types, no iconified flag is kept here; the frame's minimized
        // state is set directly.
        outerWindow.setMinimized(iconified);
    }

    public void setTaskbarIcon(IconImageProducer icon) {
    }

    @Override
    public void windowActivated(WindowEvent e) {
        // When the activated flag is set, the owner's hideRemote runs before registration.
        if (activated) {
            owner.hideRemote();
        }
        owner.registerWindow();
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
        owner.unregisterWindow();
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    public void setAlwaysOnTop(boolean flagEnabled) {
        outerWindow.setTopmost(flagEnabled);
    }

    /**
     * Sets the activated.
     *
     * @param activated The activated to set
     */
    static boolean setActivated(SeamlessWindow window, boolean activated) {
        // The stored value is returned so a caller can set and test it in one expression.
        window.activated = activated;
        return activated;
    }

    /**
     * Returns the context.
     *
     * @return SeamlessWindowManager
     */
    static SeamlessWindowManager getContext(SeamlessWindow window) {
        return window.context;
    }

    /**
     * Returns the owner.
     *
     * @return TwiWindow
     */
    static TwiWindow getOwner(SeamlessWindow window) {
        return window.owner;
    }

    /**
     * Returns the activated.
     *
     * @return boolean
     */
    static boolean isActivated(SeamlessWindow window) {
        return window.activated;
    }
}

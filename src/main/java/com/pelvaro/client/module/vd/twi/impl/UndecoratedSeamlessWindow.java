/*
 * Presents a remote window as one undecorated SwingInputFrame that is held to the bounds sent by
 * the remote side. Move and resize events snap the frame back to the stored bounds. State changes
 * come from the window state listener, or from deiconify events on macOS hosts, where the state
 * listener does nothing. applyWindowState pulls the frame back to the recorded iconified flag,
 * possibly after a delay based on z-order, and reports user minimize, maximize and restore actions
 * to the TwiWindow owner. init must run first, and destroy clears the frame field that the
 * component handlers check.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.util.ICAInputMethodListener;
import com.pelvaro.client.util.IMEHandler;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.util.Timer;

public class UndecoratedSeamlessWindow extends SeamlessBridge implements WindowListener, ComponentListener, WindowStateListener {

    private SeamlessWindowManager context;
    private Rectangle bounds;
    private String title;
    private boolean visible;
    private boolean sizeLocked;
    private SwingInputFrame outerWindow;
    private boolean wasVisible;
    /**
     * Width that setBounds treats as a minimized placeholder on macOS.
     */
    private static final int MINIMIZED_WIDTH = 160;
    private boolean closeEnabled;
    private boolean resizableByRequest;
    private boolean resizableRequested;
    private boolean iconified;
    private boolean fullscreen;
    private static boolean alwaysVisible = true;
    private TwiWindow owner;
    private ICAInputMethodListener inputMethodSupport;
    private Timer timer;

    public UndecoratedSeamlessWindow() {
        bounds = new Rectangle();
    }

    protected void init(boolean sizeLocked, TwiWindow owner, SeamlessWindowManager context) {
        this.owner = owner;
        this.context = context;
        timer = (Timer) context.getTimerInstance();
        outerWindow = new SwingInputFrame(this);
        // AWT only allows decorations to change before the frame becomes displayable, so this
        // comes before the frame is attached or shown.
        outerWindow.setUndecorated(true);
        inputMethodSupport = new ICAInputMethodListener(outerWindow);
        outerWindow.addInputMethodListener(inputMethodSupport);
        owner.getIoDevice().attach(outerWindow);
        outerWindow.addWindowListener(this);
        outerWindow.setIconImage(StringUtils.getDefaultIcon());
        outerWindow.addComponentListener(this);
        outerWindow.addWindowStateListener(this);
        setShown(sizeLocked);
        StringUtils.setFocusTraversalEnabled(outerWindow, false);
        IMEHandler.getInstance().register(outerWindow);
    }

    /**
     * With the flag set, a 160-wide rectangle is only recorded; a later move or resize event can
     * still apply it, because the component handlers snap the frame to the stored bounds.
     */
    public void setBounds(Rectangle rectangle) {
        // On macOS a bounds change 160 pixels wide, while the window is marked iconified, is
        // stored but not applied to the frame.
        if (PlatformInfo.isMacOsPlatformFlag() && rectangle.width == MINIMIZED_WIDTH) {
            if (iconified) {
                bounds.setBounds(rectangle);
                return;
            }
        }
        bounds.setBounds(rectangle);
        outerWindow.setBounds(rectangle);
    }

    public void setTitle(String title) {
        outerWindow.setTitle(title);
        this.title = title;
    }

    /**
     * Sets the size locked.
     *
     * @param sizeLocked The sizeLocked to set
     */
    public void setShown(boolean sizeLocked) {
        this.sizeLocked = sizeLocked;
    }

    /**
     * Only a change in value reaches the frame; the cached flag starts false.
     */
    public void setFocusable(boolean visible) {
        if (this.visible == visible) {
            return;
        }
        outerWindow.setVisible(visible);
        this.visible = visible;
    }

    public void setIconImage(IconImageProducer icon) {
        outerWindow.setIconImage((icon != null) ? icon.getImage(outerWindow) : StringUtils.getDefaultIcon());
    }

    public void setTaskbarIcon(IconImageProducer icon) {
    }

    public void setCursor(Cursor cursor) {
        this.outerWindow.setCursor(cursor);
    }

    public void hide() {
        this.outerWindow.toFront();
    }

    /**
     * The field is cleared before dispose, so move or resize events fired from here on find null
     * and return early.
     */
    public void destroy() {
        IMEHandler.getInstance().unregister(this.outerWindow);
        IMEHandler.getInstance().endComposition(this.outerWindow);
        this.outerWindow.setVisible(false);
        Window tmp = this.outerWindow;
        this.outerWindow = null;
        tmp.dispose();
    }

    public Point getPointerLocation() {
        return outerWindow.getLocation();
    }

    public void show() {
        outerWindow.requestFocus();
    }

    public Graphics getGraphics() {
        return outerWindow.getGraphics();
    }

    public void setCloseable(boolean closeEnabled) {
        this.closeEnabled = closeEnabled;
    }

    public void setResizable(boolean resizableByRequest) {
        this.resizableByRequest = resizableByRequest;
        // Both flags are ORed, so either one alone makes the frame resizable.
        outerWindow.setResizable(resizableByRequest || resizableRequested);
    }

    public void setMovable(boolean resizableRequested) {
        this.resizableRequested = resizableRequested;
        outerWindow.setResizable(resizableByRequest || resizableRequested);
    }

    public void setIconified(boolean iconified) {
        this.iconified = iconified;
        if (iconified) {
            // The value passed keeps the other extended-state bits and only sets or clears the
            // ICONIFIED bit.
            outerWindow.setState(outerWindow.getExtendedState() | Frame.ICONIFIED);
        } else {
            outerWindow.setState(outerWindow.getExtendedState() & ~Frame.ICONIFIED);
        }
    }

    public void setMaximized(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    @Override
    public void windowActivated(WindowEvent e) {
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
        if (closeEnabled) {
            owner.terminate();
        }
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
        // windowStateChanged skips macOS hosts, so there a restore is handled here as a change to
        // NORMAL.
        if (PlatformInfo.isMacOsHost()) {
            applyWindowState(Frame.NORMAL);
        }
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    /**
     * A local move is undone: when the location differs from the stored bounds, for example (5,5)
     * against (0,0), the frame is put back; otherwise it is only repainted.
     */
    @Override
    public void componentMoved(ComponentEvent e) {
        Window window = this.outerWindow;
        if (null == window) {
            return;
        }
        Point point = window.getLocation();
        if (point.x != bounds.x || point.y != bounds.y) {
            window.setBounds(bounds);
        } else {
            window.repaint();
        }
    }

    /**
     * The same snap-back as for moves, applied to size: any width or height other than the stored
     * one is reset.
     */
    @Override
    public void componentResized(ComponentEvent e) {
        Window w = this.outerWindow;
        if (null == w) {
            return;
        }
        Dimension d = w.getSize();
        if (d.width != bounds.width || d.height != bounds.height) {
            w.setBounds(bounds);
        } else {
            w.repaint();
        }
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void windowStateChanged(WindowEvent e) {
        if (!PlatformInfo.isMacOsHost()) {
            applyWindowState(e.getNewState());
        }
    }

    /**
     * The expected state follows the iconified flag. A positive z-order value, for example 30,
     * defers the correction to an ExtendedStateTask after 30 ms; otherwise the frame is corrected
     * at once if it differs. A reported state equal to the expected one needs no report to the
     * owner.
     */
    private void applyWindowState(int state) {
        int extendedState = iconified ? Frame.ICONIFIED : Frame.NORMAL;
        int delayTime = owner.getZOrder();
        if (delayTime > 0) {
            timer.schedule(new ExtendedStateTask(this), delayTime);
        } else if (outerWindow.getExtendedState() != extendedState) {
            outerWindow.setExtendedState(extendedState);
        }
        if (state == extendedState) {
            return;
        } else {
            boolean restored = false;
            boolean minimized = false;
            // A user minimize of a window not marked iconified is reported only when resizing was
            // allowed by request.
            if ((!iconified) && ((state & Frame.ICONIFIED) != 0) && resizableByRequest) {
                owner.bringToFront();
                minimized = true;
            } else if (iconified && ((state & Frame.ICONIFIED) == 0)) {
                restored = true;
            }
            // Maximize bits while the window is not marked maximized go to activateHandle when the
            // movable flag is set. For example, with iconified false and state 6 (MAXIMIZED_BOTH)
            // only this branch runs.
            if ((!fullscreen) && (state & (Frame.MAXIMIZED_BOTH)) != 0 && resizableRequested) {
                owner.activateHandle();
                minimized = true;
            }
            // hideRemote runs only for a restore from iconified with no minimize or maximize
            // reported in the same event; for example, iconified true and state 0 ends here.
            if (restored && (!minimized)) {
                owner.hideRemote();
            }
        }
    }

    /**
     * Returns the context.
     *
     * @return SeamlessWindowManager
     */
    static SeamlessWindowManager getContext(UndecoratedSeamlessWindow window) {
        return window.context;
    }

    /**
     * Returns the inputMethodSupport.
     *
     * @return ICAInputMethodListener
     */
    static ICAInputMethodListener getInputMethodSupport(UndecoratedSeamlessWindow window) {
        return window.inputMethodSupport;
    }

    /**
     * Returns the outerWindow.
     *
     * @return SwingInputFrame
     */
    static SwingInputFrame getOuterWindow(UndecoratedSeamlessWindow window) {
        return window.outerWindow;
    }

    /**
     * Returns the iconified.
     *
     * @return boolean
     */
    static boolean isIconified(UndecoratedSeamlessWindow window) {
        return window.iconified;
    }
}

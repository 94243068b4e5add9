/*
 * Presents one remote seamless window through two local windows. A decorated TWIWindowFrame
 * carries the title, icon, close button and iconified state, and is parked as a 1x1 frame just
 * past the parent bounds. An OverlayWindow covers the requested bounds and takes the cursor,
 * graphics and focus requests. init must run first because it creates both windows and attaches
 * the same io device, IME registration, input-method listener and focus listener to each. Frame
 * and focus events are forwarded to the TwiWindow owner, and destroy detaches and disposes both
 * windows.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.util.ICAInputMethodListener;
import com.pelvaro.client.util.IMEHandler;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Timer;

public class DecoratedSeamlessWindow extends SeamlessBridge implements WindowListener, FocusListener {

    /**
     * Nothing in this class assigns this flag, so it stays true and setShown always leaves
     * shouldShow true whatever its argument.
     */
    private static boolean visibleByDefault = true;
    private TWIWindowFrame outerWindow;
    private OverlayWindow innerWindow;
    private TwiWindow owner;
    private Rectangle bounds;
    private String title;
    private boolean visibleRequested;
    private boolean shouldShow;
    private boolean lastVisible;
    private Timer timer;
    private boolean closeEnabled;
    private ICAInputMethodListener inputMethodSupport;
    /**
     * Gap in pixels beyond the parent's bottom-right corner where the frame is parked. For parent
     * bounds (0,0,1920,1080) the frame goes to (2020,1180) with size 1x1.
     */
    private static final int OFFSET = 100;
    private boolean resizableByRequest;
    private boolean resizableRequested;
    private boolean iconified;
    private boolean fullscreen;

    public DecoratedSeamlessWindow() {
        bounds = new Rectangle();
    }

    protected void init(boolean show, TwiWindow owner, SeamlessWindowManager context) {
        this.owner = owner;
        timer = (Timer) context.getTimerInstance();
        // Create the outer window first, and then the inner one
        outerWindow = new TWIWindowFrame(this);
        // OverlayWindow is handed the frame, so the frame has to be built before this line.
        innerWindow = new OverlayWindow(this, outerWindow, context);
        // The frame starts non-resizable and hidden; setResizable or setMovable may enable
        // resizing later, and setFocusable(true) shows it.
        outerWindow.setResizable(false);
        outerWindow.setVisible(false);
        inputMethodSupport = new ICAInputMethodListener(innerWindow);
        owner.getIoDevice().attach(innerWindow);
        owner.getIoDevice().attach(outerWindow);
        // Add listeners
        outerWindow.addWindowListener(this);
        outerWindow.setIconImage(StringUtils.getDefaultIcon());
        outerWindow.addFocusListener(this);
        innerWindow.addFocusListener(this);
        // At this point bounds is still empty and visibleRequested is false, so the frame is
        // parked and stays hidden.
        setShown(show);
        IMEHandler.getInstance().register(innerWindow);
        IMEHandler.getInstance().register(outerWindow);
        innerWindow.addInputMethodListener(inputMethodSupport);
        outerWindow.addInputMethodListener(inputMethodSupport);
    }

    // Places the outer frame just beyond the desktop area; the coordinates are not used
    private void positionHidden(int x, int y) {
        Rectangle rectangle = this.owner.getParentBounds();
        this.outerWindow.setFrameBounds(rectangle.x + rectangle.width + OFFSET, rectangle.y + rectangle.height + OFFSET, 1, 1);
    }

    /**
     * Keeps a copy of the rectangle and re-parks the frame against the current parent bounds,
     * which may have changed, before moving the overlay to the real position.
     */
    public void setBounds(Rectangle rectangle) {
        bounds.setBounds(rectangle);
        positionHidden(rectangle.x, rectangle.y);
        this.innerWindow.setBounds(rectangle);
    }

    public void setTitle(String title) {
        outerWindow.setTitle(title);
        this.title = title;
    }

    /**
     * lastVisible records the raw argument, not the combined shouldShow value.
     */
    public void setShown(boolean show) {
        shouldShow = show || visibleByDefault;
        positionHidden(bounds.x, bounds.y);
        // The frame is visible only when setShown and setFocusable both ask for it.
        outerWindow.setVisible(shouldShow && visibleRequested);
        lastVisible = show;
    }

    /**
     * The argument drives visibility: the overlay follows it directly, while the frame also needs
     * shouldShow. Nothing is done when both windows already have the wanted state.
     */
    public void setFocusable(boolean visible) {
        visibleRequested = visible;
        boolean adjusted = visible && shouldShow;
        if ((outerWindow.isVisible() == adjusted) && (innerWindow.isVisible() == visible)) {
            return;
        }
        // When showing, both windows are hidden first so that each goes through a fresh show,
        // frame before overlay.
        if (visible) {
            outerWindow.setVisible(false);
            innerWindow.setVisible(false);
        }
        outerWindow.setVisible(adjusted);
        innerWindow.setVisible(visible);
        // Only on OS/2 hosts is focus requested explicitly for the overlay after it is shown.
        if (PlatformInfo.isOs2Host()) {
            innerWindow.requestFocus();
        }
    }

    public void setIconImage(IconImageProducer icon) {
        // A null producer falls back to the default icon; the image is built against the overlay.
        outerWindow.setIconImage((icon != null) ? icon.getImage(innerWindow) : StringUtils.getDefaultIcon());
    }

    public void setTaskbarIcon(IconImageProducer icon) {
    }

    public void setCursor(Cursor cursor) {
        this.innerWindow.setCursor(cursor);
    }

    public void hide() {
        // The frame is raised before the overlay, so the overlay is the last window brought
        // forward.
        this.outerWindow.toFront();
        this.innerWindow.toFront();
    }

    public void destroy() {
        // State 0 is Frame.NORMAL, so an iconified frame is restored before teardown.
        outerWindow.setState(0);
        // Remove the listeners first
        IMEHandler.getInstance().endComposition(innerWindow);
        IMEHandler.getInstance().endComposition(outerWindow);
        owner.getIoDevice().detach(innerWindow);
        owner.getIoDevice().detach(outerWindow);
        outerWindow.removeWindowListener(this);
        outerWindow.removeFocusListener(this);
        innerWindow.removeFocusListener(this);
        innerWindow.setRenderer(null);
        outerWindow.setTitle(null);
        // Then dispose
        IMEHandler.getInstance().unregister(innerWindow);
        IMEHandler.getInstance().unregister(outerWindow);
        outerWindow.setVisible(false);
        innerWindow.setVisible(false);
        // The windows are kept in locals so the fields can be cleared before dispose runs.
        Window tmp = innerWindow;
        Window tmpOuterWindow = this.outerWindow;
        innerWindow = null;
        this.outerWindow = null;
        tmp.dispose();
        tmpOuterWindow.dispose();
    }

    public Point getPointerLocation() {
        // Returns the overlay's position, which tracks the rectangle given to setBounds, not the
        // parked frame.
        return innerWindow.getLocation();
    }

    public void show() {
        innerWindow.requestFocus();
    }

    public Graphics getGraphics() {
        return innerWindow.getGraphics();
    }

    public void setCloseable(boolean closeEnabled) {
        this.closeEnabled = closeEnabled;
    }

    public void setResizable(boolean resizableByRequest) {
        this.resizableByRequest = resizableByRequest;
        // Both flags are ORed, so calling setResizable(false) after setMovable(true) still leaves
        // the frame resizable.
        outerWindow.setResizable(resizableByRequest || resizableRequested);
    }

    public void setMovable(boolean resizableRequested) {
        this.resizableRequested = resizableRequested;
        outerWindow.setResizable(resizableByRequest || resizableRequested);
    }

    public void setIconified(boolean iconified) {
        this.iconified = iconified;
        // The flag maps to the iconified state of the outer frame.
        outerWindow.setState(iconified ? Frame.ICONIFIED : Frame.NORMAL);
    }

    public void setMaximized(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /**
     * The delay comes from the owner's z-order value. A positive value, such as 50, schedules a
     * MinimizeStateTask on the shared timer after 50 ms; zero or less applies the state at once,
     * and only when the frame differs from the recorded flag.
     */
    private void applyStateLater() {
        int delayTime = owner.getZOrder();
        if (delayTime > 0) {
            timer.schedule(new MinimizeStateTask(this), delayTime);
        } else {
            int state = iconified ? Frame.ICONIFIED : Frame.NORMAL;
            if (outerWindow.getState() != state) {
                outerWindow.setState(state);
            }
        }
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // With closing disabled the event is ignored and the owner keeps running.
        if (closeEnabled) {
            owner.terminate();
        }
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Either window gaining focus registers the owner, and either losing it unregisters it.
        owner.registerWindow();
    }

    @Override
    public void focusLost(FocusEvent e) {
        owner.unregisterWindow();
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
        // The frame is first brought back to the recorded state; if the window is still marked
        // iconified, the owner is told through hideRemote.
        applyStateLater();
        if (isIconified(this)) {
            owner.hideRemote();
        }
    }

    @Override
    public void windowIconified(WindowEvent e) {
        // applyStateLater pulls the frame back toward the recorded state before the owner is
        // notified below.
        applyStateLater();
        // Minimizes are reported only when the window is not already marked iconified and resizing
        // was allowed by request.
        if (!isIconified(this) && resizableByRequest) {
            owner.bringToFront();
        }
    }

    /**
     * Returns the outerWindow.
     *
     * @return TWIWindowFrame
     */
    static TWIWindowFrame getOuterWindow(DecoratedSeamlessWindow window) {
        return window.outerWindow;
    }

    /**
     * Returns the iconified.
     *
     * @return boolean
     */
    static boolean isIconified(DecoratedSeamlessWindow window) {
        return window.iconified;
    }

    /**
     * Returns the inputMethodSupport.
     *
     * @return ICAInputMethodListener
     */
    static ICAInputMethodListener getInputMethodSupport(DecoratedSeamlessWindow window) {
        return window.inputMethodSupport;
    }
}

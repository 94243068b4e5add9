/*
 * Top-level AWT window that hosts one DisplayCanvas and forwards input listeners, painting, image
 * creation and sizing to it. The constructor clamps the requested size to a screen size that is
 * computed once and cached for every frame. It then places the window at the requested spot or,
 * when that is off screen, at a cascade position kept in static fields shared by all frames.
 * Status text for numbered slots is appended to the base title. closeDisplay hands teardown to a
 * separate thread that hides, disposes and clears the frame and drops the canvas; later paint or
 * repaint calls then meet the null canvas and dispose the frame.
 */
package com.pelvaro.client.Ui.application;

import com.pelvaro.client.Ui.DrawContext;
import com.pelvaro.client.Ui.PaintListener;
import com.pelvaro.client.Ui.CloseHandler;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.AppUtil;
import com.pelvaro.client.ResourceLocator;
import com.pelvaro.client.util.PlatformInfo;
import com.pelvaro.client.widgets.Dialogs;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Locale;

/**
 * Main display area frame, used by the various views of
 * an application session.
 */
public final class ICAFrame extends Frame implements DrawContext, WindowListener {

    private final static String LOG_TAG = "ICAFrame>           ";

    /**
     * Pixels each new off-screen frame moves right and down from the previous one.
     */
    private final static int CASCADE_OFFSET = 20;

    /**
     * Static, so the cascade continues across every ICAFrame in the process; both coordinates at
     * zero means no cascaded frame has been placed yet.
     */
    private static int cascadeX = 0;

    private static int cascadeY = 0;

    private String baseTitle;

    /**
     * Status text per slot in slot order; null slots add nothing to the title. It starts with two
     * slots and grows in notifyUser.
     */
    private String messages[];

    private DisplayCanvas display;

    /**
     * Must be set through setCloseHandler before the user closes the window, because windowClosing
     * calls it without a null check.
     */
    private CloseHandler closeHandler;

    /**
     * Filled by the first frame that needs it and reused by all later frames.
     */
    private static Dimension screenSizeCache = null;

    public ICAFrame(String title, int xOffset, int yOffset, int width, int height) {
        super();

        setIconImage(AppUtil.getBigIcaImage(this));

        setTitle(title);
        baseTitle = title;
        messages = new String[] {
            null, null
        };

        // Frames are fixed-size except on generic Java 1.2 platforms; setBounds works around the
        // fixed size.
        if (!PlatformInfo.isGenericJava12()) {
            setResizable(false);
        }

        if (screenSizeCache == null) {
            screenSizeCache = computeScreenSize(this);
        }
        // Example: a requested 1600 by 1200 on a 1272 by 994 cache gives a 1272 by 994 canvas.
        width = (width <= screenSizeCache.width) ? width : screenSizeCache.width;
        height = (height <= screenSizeCache.height) ? height : screenSizeCache.height;
        display = new DisplayCanvas(width, height);
        add("Center", display);
        pack();

        Dimension bounds = Toolkit.getDefaultToolkit().getScreenSize();

        // Cascade the window if the requested location is not within the screen
        if (xOffset >= bounds.width || yOffset >= bounds.height || xOffset <= 0 - width
            || yOffset <= 0 - height) {

            int minX, minY;

            Dimension frameSize = getSize();

            minX = cascadeX;
            minY = cascadeY;
            // The first cascaded frame is centred on the screen and its top-left corner becomes
            // the cascade origin; later frames move to the stored cascade point.
            if (cascadeX == 0 && cascadeY == 0) {
                Point center = placeCentered(bounds.width / 2, bounds.height / 2, frameSize);
                cascadeX = center.x;
                cascadeY = center.y;

            }
            else if (!PlatformInfo.isMacOsXNoSetLocation()) {
                setLocation(cascadeX, cascadeY);
            }

            // Cascade modulo 10 to keep window on screen
            if (minX + CASCADE_OFFSET > (bounds.width - frameSize.width)) {
                cascadeX = 0;
                cascadeY = 1;
            }
            else {
                cascadeX += CASCADE_OFFSET;
                cascadeY = (cascadeY + CASCADE_OFFSET) / 10 * 10;
            }
        }
        // Use the requested location unless the platform disallows it
        else if (!PlatformInfo.isMacOsXNoSetLocation()) {
            setLocation(xOffset, yOffset);
        }

        addWindowListener(this);
    }

    public void setLocale(Locale loc) {
        super.setLocale(loc);
        if (display != null) {
            display.setLocale(loc);
        }
    }

    public void setBounds(int x, int y, int width, int height) {
        // The bounds are applied while the frame is resizable and the fixed state is restored
        // afterwards, so code can resize a frame the user cannot.
        if (isResizable()) {
            super.setBounds(x, y, width, height);
        }
        else {
            setResizable(true);
            super.setBounds(x, y, width, height);
            setResizable(false);
        }
    }

    /**
     * Avoid flicker on repaints by overriding Frame Update to call our paint
     * method
     * 
     * @param g
     *            a Graphics object describing the drawing context.
     */

    public final void update(Graphics g) {
        // Skips Frame's background clear before painting.
        paint(g);
    }

    /** {@inheritDoc} */
    public void windowActivated(WindowEvent e) {
    }

    /** {@inheritDoc} */
    public void windowClosed(WindowEvent e) {
    }

    /** {@inheritDoc} */
    public void windowClosing(WindowEvent e) {
        // Closing only notifies the handler; the frame stays open unless the handler closes it.
        closeHandler.closeConfirm();
    }

    /** {@inheritDoc} */
    public void windowDeactivated(WindowEvent e) {
    }

    /** {@inheritDoc} */
    public void windowDeiconified(WindowEvent e) {
    }

    /** {@inheritDoc} */
    public void windowIconified(WindowEvent e) {
    }

    /** {@inheritDoc} */
    public void windowOpened(WindowEvent e) {
    }

    /** {@inheritDoc} */
    public Image createImage(int width, int height) {
        // Off-screen images come from the canvas rather than the frame.
        return display.createImage(width, height);
    }

    /** {@inheritDoc} */
    public void setPaintListener(PaintListener listener) {
        display.setPaintListener(listener);
    }

    public void addKeyListener(KeyListener listener) {
        // Listeners registered on the frame actually attach to the canvas, which is given focus in
        // setVisible.
        display.addKeyListener(listener);
    }

    public void addMouseListener(MouseListener listener) {
        display.addMouseListener(listener);
    }

    public void addMouseMotionListener(MouseMotionListener listener) {
        display.addMouseMotionListener(listener);
    }

    public void addComponentListener(ComponentListener listener) {
        display.addComponentListener(listener);
    }

    public void removeKeyListener(KeyListener listener) {
        display.removeKeyListener(listener);
    }

    public void removeMouseListener(MouseListener listener) {
        display.removeMouseListener(listener);
    }

    public void removeMouseMotionListener(MouseMotionListener listener) {
        display.removeMouseMotionListener(listener);
    }

    public void removeComponentListener(ComponentListener listener) {
        display.removeComponentListener(listener);
    }

    public final void setCloseHandler(CloseHandler handler) {
        closeHandler = handler;
    }

    public final Dimension getDisplaySize() {
        return display.getDisplaySize();
    }

    private static Dimension computeScreenSize(ICAFrame context) {
        Dimension screenSize = context.getToolkit().getScreenSize();
        // Once AppUtil is initialized, the full screen size is used; before that, the insets of a
        // temporary frame are subtracted.
        if (AppUtil.initialized) {
            return screenSize;
        }

        // Allow space for window borders.

        Frame f = new Frame();
        // addNotify gives the temporary frame a native peer so getInsets reports real border
        // sizes; removeNotify releases it.
        f.addNotify();
        Insets i = f.getInsets();
        f.removeNotify();

        screenSize.width -= i.left + i.right;
        screenSize.height -= i.top + i.bottom;

        return screenSize;
    }

    /**
     * Return the maximum displayable size, limited by the screen size
     * and the display's default size.
     * 
     * @return maximum display size (width, height)
     */

    public final Dimension getMaximumDisplaySize() {
        if (screenSizeCache == null) {
            screenSizeCache = computeScreenSize(this);
        }
        // A new Dimension, so changing maximum never alters the cache. A 1272 by 994 cache with a
        // 1024 by 768 canvas default gives 1024 by 768; without a default size, the cache alone
        // sets the limit.
        Dimension maximum = new Dimension(screenSizeCache.width, screenSizeCache.height);
        Dimension displaySize = display.getDefaultSize();

        if (displaySize != null) {
            maximum.width = Math.min(maximum.width, displaySize.width);
            maximum.height = Math.min(maximum.height, displaySize.height);
        }

        return maximum;
    }

    /**
     * Return the minimum displayable size.
     * 
     * @return minimum display size (width, height)
     */
    public final Dimension getMinimumDisplaySize() {
        return display.getMinimalDisplaySize();
    }

    public final void setDisplaySize(int width, int height) {
        Dimension maximum = getMaximumDisplaySize();

        width = Math.min(width, maximum.width);
        height = Math.min(height, maximum.height);

        // Skip costly AWT operations if unnecessary.
        Dimension current = display.getDisplaySize();

        // Returning here avoids a pack and a move when the clamped size is unchanged.
        if (width == current.width && height == current.height)
            return;

        if (isShowing()) {
            // The old centre is taken before resizing so placeCentered can keep the frame centred
            // on that point, clamped to the screen.
            Point oldLocation = getLocationOnScreen();

            Dimension oldSize = getSize();

            display.setDisplaySize(width, height);
            pack();

            // Keep the frame centred on its previous centre
            placeCentered(oldLocation.x + oldSize.width / 2, oldLocation.y + oldSize.height / 2, getSize());
        }
        else {
            display.setDisplaySize(width, height);
            pack();
        }
    }

    /**
     * {@inheritDoc}
     */
    public Graphics getDisplayGraphics() {
        try {
            if (!isShowing()) {
                // The frame is shown before the canvas's graphics context is fetched; once
                // closeDisplay has dropped the canvas, the NullPointerException yields null.
                show();
            }
            return display.getGraphicsContext();
        }
        catch (NullPointerException ex) {
            return null;
        }
    }

    public void setDisplayCursor(Cursor cursor) {
        this.setCursor(cursor);
    }

    public void notifyUser(String message, boolean set, int slot) {
        int slots = messages.length;
        // Slots grow on demand: slot 4 on a two-slot array gives a five-slot array that keeps the
        // old entries. A negative slot throws.
        if (slot >= slots) {
            String expanded[] = new String[slot + 1];
            System.arraycopy(messages, 0, expanded, 0, messages.length);
            slots = slot + 1;
            messages = expanded;
        }

        messages[slot] = (set ? message : null);
        String newTitle = baseTitle;
        // The title is rebuilt from scratch each time: base "Session" with slot 0 "Connecting" and
        // slot 2 "Printing" becomes "Session - (Connecting) - (Printing)".
        for (int i = 0; i < slots; i++) {
            String step = messages[i];
            if (step != null) {
                newTitle += " - (" + step + ")"; 
            }
        }
        setTitle(newTitle);
    }

    public void reportStatusPermanent(String status, boolean active, int slot) {
        notifyUser(status, active, slot);
    }

    public Frame getParentFrame() {
        // A hidden frame returns null so dialogs are not parented to a window the user cannot see.
        return isShowing() ? this : null;
    }

    public Point getDisplayCenter() {
        // getLocationOnScreen needs a showing component, hence null when hidden.
        if (!isShowing()) {
            return null;
        }
        Dimension size = display.getSize();
        Point location = display.getLocationOnScreen();
        return new Point(location.x + size.width / 2, location.y + size.height / 2);
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // Focus goes to the canvas so typed keys reach listeners added through addKeyListener.
            display.requestFocus();
        }
    }

    public void repaint() {
        try {
            display.repaint();
        }
        catch (NullPointerException ex) {
            // A null canvas means closeDisplay has run, so the frame disposes itself instead of
            // painting.
            dispose();
        }
    }

    public void paint(Graphics g) {
        try {
            display.paint(g);
        }
        catch (NullPointerException ex) {
            dispose();
        }
    }

    public void paint(Graphics g, int x, int y, int w, int h, int dx, int dy) {
        display.paintRegion(g, x, y, w, h, dx, dy);
    }

    public void lockDisplay() {
        // These null checks make the lock calls do nothing after the canvas is dropped, and
        // isLocked then reports false.
        if (display != null)
            display.lockDisplay();
    }

    public void unLockDisplay() {
        if (display != null)
            display.unlockDisplay();
    }

    public boolean isLocked() {
        if (display == null)
            return false;
        else
            return display.isLocked();
    }

    public void closeDisplay() {
        // Teardown runs off the calling thread, so the frame may still be visible when this
        // returns.
        new ShutdownThread("Close ICA Display").start();
    }

    private Point placeCentered(int centerX, int centerY, Dimension bounds) {
        int width = bounds.width;
        int height = bounds.height;

        // Center at supplied offset
        int screenX = centerX - width / 2;
        int screenY = centerY - height / 2;

        // Adjust top and left edges to fit screen.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Right and bottom edges are fixed first, then left and top, so a frame larger than the
        // screen ends at 0: width 1400 centred at 640 on a 1280 screen gives -60, then -120, then
        // 0.
        if (screenX + width > screenSize.width) {
            screenX = (int) screenSize.width - width;
        }
        if (screenY + height > screenSize.height) {
            screenY = (int) screenSize.height - height;
        }
        if (screenX < 0) {
            screenX = 0;
        }
        if (screenY < 0) {
            screenY = 0;
        }

        // Moves the frame and also returns the chosen corner, which the constructor keeps as the
        // cascade origin.
        setLocation(screenX, screenY);
        return new Point(screenX, screenY);
    }

    public void reportMessage(String text) {
        // Shown as an error dialog, parented to this frame only while it is showing.
        String titleText = ResourceLocator.engineStrings.getString("ENG_ERROR_TITLE");

        Dialogs.showError(getParentFrame(), titleText, text);
    }

    public void reportError(String text) {
        // Only hides the frame; the text itself is not shown here.
        if (isShowing()) {
            setVisible(false);
        }
    }

    public void reportStatus(String text) {
    }

    private final class ShutdownThread extends Thread {

        public void run() {
            // Order matters: the canvas is cleared through getDisplay before setDisplay drops it,
            // and after that, paint, repaint and getDisplayGraphics see the null canvas.
            owner.setVisible(false);
            owner.dispose();
            getDisplay(owner).clearFrame();
            setDisplay(owner, null);
        }

        ShutdownThread(String s) {
            super(s);
            owner = ICAFrame.this;
        }

        private final ICAFrame owner;
    }

    /**
     * Static accessors that ShutdownThread uses to reach the canvas field.
     */
    static DisplayCanvas getDisplay(ICAFrame icaframe) {
        return icaframe.display;
    }

    static void setDisplay(ICAFrame icaframe, DisplayCanvas displaycanvas) {
        icaframe.display = displaycanvas;
    }

}

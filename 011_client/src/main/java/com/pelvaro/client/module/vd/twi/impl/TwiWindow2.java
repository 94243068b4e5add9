/*
 * Mirrors one server window as a local AWT window, using an undecorated frame when the embedded
 * flag is true and an undecorated dialog otherwise. init must run first, because it creates the
 * window and frame that most other methods use. Title, icon, bounds and visibility are kept in
 * fields so that createWindow can reapply them when setShown swaps the window type through flush.
 * The window's own move and resize events snap it back to the stored bounds, and its state changes
 * go through handleWindowState, which reports them to the host.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.util.Timer;

import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.ClientStrings;
import com.pelvaro.client.util.InputMethodHandler;
import com.pelvaro.client.util.WindowRegistry;

public class TwiWindow2 extends WindowHandle implements WindowListener, ComponentListener,
        WindowStateListener {

    private TwiWindow host;
    private Window window;
    private ManagedWindow frame;
    private InputMethodHandler inputListener;
    private final Rectangle bounds = new Rectangle();
    private String title;
    private Image icon = ClientStrings.getBigIcon();
    private boolean resizable;
    private WindowManager painter;
    private boolean embedded;
    private boolean visible;
    private boolean closeRequested;
    private Timer timer;
    /**
     * Starts at construction, so the 500 ms grace period in componentMoved and componentResized
     * also covers the window's first moments.
     */
    private long lastMoveTime = System.currentTimeMillis();
    private boolean allowHorizontal;
    private boolean allowVertical;
    private boolean maximized;
    private boolean locked;

    /**
     * The painter's timer is cast to java.util.Timer; any other type fails here with
     * ClassCastException.
     */
    public void init(boolean someFlag, TwiWindow someHost, WindowManager somePainter) {
        host = someHost;
        painter = somePainter;
        timer = (Timer) somePainter.getTimer();
        embedded = someFlag;
        createWindow();
    }

    /**
     * Title, icon, bounds and visibility come from fields, so a recreated window keeps them; title
     * is null until setCaption runs.
     */
    private void createWindow() {
        if (embedded) {
            frame = new UndecoratedFrame(this);
        } else {
            frame = new UndecoratedDialog(this);
        }
        window = frame.getWindow();
        inputListener = new InputMethodHandler(window);
        window.addInputMethodListener(inputListener);
        host.getInputDevice().attachWindow(window);
        window.addWindowListener(this);
        window.addComponentListener(this);
        window.addWindowStateListener(this);
        // With traversal keys disabled, Tab and similar keys reach the window as key events
        // instead of moving focus.
        window.setFocusTraversalKeysEnabled(false);
        WindowRegistry.add(frame);
        frame.setTitle(title);
        frame.setIconImage(icon);
        window.setBounds(bounds);
        if (visible) {
            window.setVisible(visible);
        }
    }

    /**
     * Both branches store the bounds that componentMoved and componentResized restore, so an
     * update not applied here can still be applied when the window is snapped back.
     */
    public void setBounds(Rectangle someBounds) {
        // while iconified, a 160-pixel-wide update is only remembered, not applied
        if (someBounds.width==160&&maximized) {
            bounds.setBounds(someBounds);
        } else {
            bounds.setBounds(someBounds);
            window.setBounds(someBounds);
        }
    }

    public void setCaption(String someCaption) {
        frame.setTitle(someCaption);
        title = someCaption;
    }

    /**
     * The window is rebuilt only when the flag changes; embedded is set before createWindow
     * because it chooses between frame and dialog.
     */
    public void setShown(boolean flag) {
        if (embedded != flag) {
            flush();
            embedded = flag;
            createWindow();
        }
        embedded = flag;
    }

    public void setActive(boolean flag) {
        if (visible != flag) {
            window.setVisible(flag);
            visible = flag;
        }
    }

    public void setIcon(WindowGraphic win) {
        icon = (win!=null) ? win.getImage(window) : ClientStrings.getBigIcon();
        frame.setIconImage(icon);
    }

    public void setIconOverlay(WindowGraphic win) {
    }

    public void setCursor(Cursor c) {
        window.setCursor(c);
    }

    public void show() {
        window.requestFocus();
    }

    public void hide() {
        window.toFront();
    }

    /**
     * Clearing window makes componentMoved and componentResized return early for the old window;
     * window stays null until createWindow runs again.
     */
    public void flush() {
        WindowRegistry.remove(frame);
        WindowRegistry.release(frame);
        window.setVisible(false);
        Window w = window;
        window = null;
        // the old window is disposed later on the event thread
        EventQueue.invokeLater(new WindowDisposer(this, w));
    }

    public Point getPosition() {
        return window.getLocation();
    }

    public Graphics getGraphics() {
        return window.getGraphics();
    }

    /**
     * The flag is stored in closeRequested, which windowClosing reads.
     */
    public void setTopmost(boolean flag) {
        closeRequested = flag;
    }

    /**
     * The window stays resizable while either allowHorizontal or allowVertical is set, so
     * setMaximized(true) followed by setMinimized(false) leaves it resizable.
     */
    public void setMaximized(boolean flag) {
        allowHorizontal = flag;
        applyResizable(flag||allowVertical);
    }

    public void setMinimized(boolean flag) {
        allowVertical = flag;
        applyResizable(allowHorizontal||flag);
    }

    private void applyResizable(boolean flag) {
        resizable = flag;
        frame.setResizable(flag);
    }

    /**
     * Stores the flag in maximized and sets or clears only the ICONIFIED bit of the current
     * extended state; while the flag is true, handleWindowState treats ICONIFIED as the target
     * state.
     */
    public void setMovable(boolean flag) {
        maximized = flag;
        if (flag) {
            frame.setState(frame.getExtendedState() | Frame.ICONIFIED);
        } else {
            frame.setState(frame.getExtendedState() & ~Frame.ICONIFIED);
        }
    }

    public void setClickThrough(boolean flag) {
        locked = flag;
    }

    public void windowActivated(WindowEvent e) {
        host.registerWindow();
    }

    public void windowDeactivated(WindowEvent e) {
        host.unregisterWindow();
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        if (closeRequested) {
            host.requestFocus();
        }
    }

    /**
     * Only one of this handler and windowStateChanged feeds handleWindowState, chosen by
     * ClientConfig.useDeiconifyEvents(); this path always reports state 0, which is Frame.NORMAL.
     */
    public void windowDeiconified(WindowEvent e) {
        if(ClientConfig.useDeiconifyEvents()) {
            handleWindowState(0);
        }
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent evt) {
    }

    public void componentHidden(ComponentEvent evt) {
    }

    /**
     * A changed x always snaps the window back. A changed y alone is tolerated for 500 ms after
     * the last snap when the grace setting is on. Example: with the last snap at 1000 and now at
     * 1300, a change in y only leads to a repaint.
     */
    public void componentMoved(ComponentEvent evt) {
        Window w = window;
        if (w == null) {
            return;
        }
        Point p = w.getLocation();
        if (p.x != bounds.x||(p.y != bounds.y&&!(ClientConfig.useMoveGracePeriod()&&System
                .currentTimeMillis()-lastMoveTime<=500))) {
            w.setBounds(bounds);
            lastMoveTime = System.currentTimeMillis();
        } else {
            w.repaint();
        }
    }

    public void componentResized(ComponentEvent evt) {
        Window w = window;
        if (w == null) {
            return;
        }
        Dimension d = w.getSize();
        // Unlike componentMoved, the grace period here covers both width and height.
        if ((d.width != bounds.width||d.height != bounds.height)&&!(ClientConfig.useMoveGracePeriod()&&System.currentTimeMillis()
                -lastMoveTime<=500)) {
            w.setBounds(bounds);
            lastMoveTime = System.currentTimeMillis();
        } else {
            w.repaint();
        }
    }

    public void componentShown(ComponentEvent arg0) {
    }

    public void windowStateChanged(WindowEvent e) {
        if(!ClientConfig.useDeiconifyEvents()) {
           handleWindowState(e.getNewState());
        }
    }

    /**
     * The target state is ICONIFIED while maximized is true, and NORMAL otherwise. A positive host
     * stack level defers applying it by that many milliseconds through WindowStateTask. Example:
     * with maximized true, a reported state of 0 differs from the target, so upRestored is set,
     * and with no maximize bits present restoreWindow runs.
     */
    private void handleWindowState(int state) {
        boolean upRestored = false;
        int extendedState = maximized ? Frame.ICONIFIED : Frame.NORMAL;
        int level = host.getStackLevel();
        if (level > 0) {
            timer.schedule(new WindowStateTask(this), level);
        } else if (frame.getExtendedState() != extendedState) {
            frame.setExtendedState(extendedState);
        }
        if (state != extendedState) {
            boolean inhibitOverlapping = false;
            if (!maximized && (state & Frame.ICONIFIED) != 0 && allowHorizontal
                    ) {
                host.activateWindow();
                inhibitOverlapping = true;
            } else if ((maximized && (state & Frame.ICONIFIED) == 0)
                    ) {
                upRestored = true;
            }
            // The mask MAXIMIZED_VERT | MAXIMIZED_BOTH equals MAXIMIZED_BOTH, so a horizontal-only
            // maximize matches too.
            if (!locked && (state & (Frame.MAXIMIZED_VERT | Frame.MAXIMIZED_BOTH)) != 0
                    && allowVertical) {
                host.raiseWindow();
                inhibitOverlapping = true;
            }
            // restoreWindow runs only when neither activateWindow nor raiseWindow ran for this
            // state.
            if (upRestored && !inhibitOverlapping) {
                host.restoreWindow();
            }
        }
    }

    private void paintWindow(Graphics g, Window w) {
        Rectangle b = w.getBounds();
        painter.paintWindows(g, b);
    }

    /**
     * These static accessors hand private state and painting to other code in the package that
     * holds an instance.
     */
    static ManagedWindow getFrame(TwiWindow2 w2) {
        return w2.frame;
    }

    static boolean isMaximized(TwiWindow2 w2) {
        return w2.maximized;
    }

    static void paintWindowOf(TwiWindow2 w2, Graphics g, Window w) {
        w2.paintWindow(g, w);
    }

    static InputMethodHandler getInputMethodListener(TwiWindow2 w2) {
        return w2.inputListener;
    }

}

package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.io.hid.HidController;
import com.pelvaro.client.session.SeamlessEvent;
import com.pelvaro.client.util.EmptyArgs;
import com.pelvaro.client.util.EventQueueInvoker;
import com.pelvaro.client.util.IntHashtable;
import com.pelvaro.client.util.ReflectorFactory;
import com.pelvaro.client.util.ScreenBounds;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.Enumeration;

/**
 * Window manager implementation, integrating various pieces needed for displaying seamless windows.
 */
class SeamlessWindowManager implements WindowContainer, EscapeHandler {
    private TwiSeamlessChannel session;
    private TwiMessageWriter hostCallbacks;
    private WindowSizeHints windowConfig;
    private Rectangle desktopBounds = new Rectangle(0, 0, 640, 480);
    private FocusManager updateThread;
    private HidController inputDevice;
    private FilteredInputHandler windowHandler;

    static final int WINDOW_ICON_SMALL = 0;
    static final int WINDOW_ICON_LARGE = 1;

    private volatile IntHashtable windowMap = new IntHashtable();
    private static final int STATE_IDLE = 0;
    private static final int STATE_MOVING = 1;
    private static final int STATE_PRESSED = 2;
    private static final int STATE_RELEASED = 3;

    static final int EDGE_LEFT = 1;
    static final int EDGE_TOP = 2;
    static final int EDGE_RIGHT = 4;
    static final int EDGE_BOTTOM = 8;
    static final int NO_WINDOW = -1;
    static final int EDGE_NONE = 0;
    static final int EDGE_ALL = EDGE_BOTTOM | EDGE_LEFT | EDGE_RIGHT | EDGE_TOP;

    static final int RESIZE_TOP = 2;
    static final int RESIZE_RIGHT = 4;
    static final int RESIZE_BOTTOM = 8;
    static final int RESIZE_LEFT = 1;
    static final int RESIZE_TOP_LEFT = RESIZE_TOP | RESIZE_LEFT;
    static final int RESIZE_TOP_RIGHT = RESIZE_TOP | RESIZE_RIGHT;
    static final int RESIZE_BOTTOM_LEFT = RESIZE_BOTTOM | RESIZE_LEFT;
    static final int RESIZE_BOTTOM_RIGHT = RESIZE_BOTTOM | RESIZE_RIGHT;
    static final int RESIZE_ALL = RESIZE_BOTTOM | RESIZE_LEFT | RESIZE_RIGHT | RESIZE_TOP;
    private int dragState = STATE_IDLE;
    private Point dragOffset = new Point();
    private Overlay dragger;
    private int dragEdges;
    private TwiWindow dragWindow;
    private Point dragStart = new Point();
    private Point dragEnd = new Point();

    private Point lastPoint = new Point();

    private TwiWindow hoverWindow;
    private int hoverHitEdges;
    private int lastButton;

    TwiWindow rootWindow;
    TwiWindow focusWindow;
    WindowGraphicsSource sessionUi = new WindowGraphicsSource(this);

    private Object timerInstance;
    private static final Class timerClass;
    private static final Method cancelMethod;

    static {
        Class c = null;
        Method method = null;
        // The timer class is loaded by reflection only on platforms reporting timer support.
        // Otherwise both fields stay null and no timer is created.
        if (PlatformInfo.hasTimerSupport()) {
            EmptyArgs reflector = ReflectorFactory.getReflector();
            c = reflector.findClass("java.util.Timer");
            method = reflector.findMethod(c, "cancel", null);
        }
        timerClass = c;
        cancelMethod = method;
    }

    /**
     * Constructor
     *
     * @param sessionHost Basic session information
     * @param windowConfig Various window client side config
     * @param inputDevice Keyboard/mouse controller
     * @param windowHandler window input manager
     * @param displayWidth desired desktop width
     * @param displayHeight desired desktop height
     */
    SeamlessWindowManager(TwiSeamlessChannel sessionHost, WindowSizeHints windowConfig,
                          HidController inputDevice, FilteredInputHandler windowHandler, int displayWidth, int displayHeight) {
        this.session = sessionHost;
        this.hostCallbacks = new TwiMessageWriter(sessionHost);
        this.windowConfig = windowConfig;
        this.inputDevice = inputDevice;
        this.windowHandler = windowHandler;

        // If instantiation fails, timerInstance stays null and getTimerInstance returns null.
        Object timer = null;
        if (timerClass != null) {
            try {
                timer = timerClass.newInstance();
            } catch (InstantiationException ex) {
            } catch (IllegalAccessException ex) {
            }
        }
        timerInstance = timer;

        // The update thread is started before desktopBounds is set. Until that is done below it
        // sees the 640x480 default.
        this.updateThread = new FocusManager(hostCallbacks, this);
        updateThread.start();

        // Place at the work area origin with the requested size
        Rectangle env = ScreenBounds.getWorkArea();
        // Only the origin comes from the work area. The size is the one requested, not the work
        // area's size.
        desktopBounds.setBounds(env.x, env.y, displayWidth, displayHeight);
    }

    /**
     * Shutdown window manager for given session
     */
    synchronized void shutdown() {
        // The session is kept in a local variable because the field is nulled first. After that,
        // sendEvent and the notify methods become no-ops, and ss is still used to dispatch close
        // events.
        TwiSeamlessChannel ss = this.session;
        this.session = null;
        this.hostCallbacks = null;

        if (updateThread != null) {
            updateThread.shutdown();
        }

        // Shutdown all accumulated windows
        for (Enumeration items = this.windowMap.elements(); items.hasMoreElements();) {
            TwiWindow window = (TwiWindow) items.nextElement();
            window.destroy();
            ss.forwardSessionEvent(new SeamlessEvent(window, 1, window));
        }

        // Cancel the timer
        if (timerInstance != null && cancelMethod != null) {
            try {
                cancelMethod.invoke(timerInstance, null);
            } catch (Exception ex) {
            }
            timerInstance = null;
        }

        this.windowMap = null;
    }

    /**
     * Return handle to input device
     * @return input controller
     */
    HidController getInputDevice() {
        return this.inputDevice;
    }

    /**
     * Create a new window
     *
     * @param windowId window identifier
     * @param title title, or null
     * @param style attributes
     * @param exStyle extended style
     * @param ownerId parent
     * @param tileSize tile size
     * @param bounds geometry
     * @param region clip region
     * @param createAsVisible true to create visible
     */
    void createWindow(final int windowId,
                      final String title, final int style,
                      final int exStyle,
                      final int ownerId,
                      final int tileSize,
                      final Rectangle bounds,
                      final Rectangle region,
                      final boolean createAsVisible) {
        // Only create if not already existing
        if (findWindow(windowId) == null) {
            try {
                EventQueueInvoker.invokeAndWait(new CreateWindowTask(
                        this, windowId, title, style,
                        exStyle, ownerId, tileSize, bounds, region, createAsVisible));
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Destroy a window record
     * @param windowId window id to destroy
     */
    synchronized void destroyWindow(int windowId) {
        // Remove from record
        TwiWindow window = findWindow(windowId);

        // If we are currently dragging, cancel as this window is no longer part of the map.
        if (dragState == STATE_MOVING && dragWindow.getHandle() == windowId) {
            EventQueueInvoker.invokeLater(new CancelDragTask(this));
        }

        // The window is removed from the map before it is closed, so later lookups by id no longer
        // find it.
        removeWindow(windowId);

        // Destroy the windows
        if (window != null) {
            window.destroy();
            // Event code 1 is also the code shutdown dispatches for each closed window.
            this.sendEvent(new SeamlessEvent(window, 1, window));
        }
    }

    /**
     * Release (remove) window by id
     * @param windowId window id to destroy
     */
    void releaseWindowById(int windowId) {
        releaseTree(findWindow(windowId));
    }

    /**
     * Remove from display a node and its children (if any)
     * @param window root window to remove
     */
    void releaseTree(TwiWindow window) {
        // A null window, for example an unknown id from releaseWindowById, is ignored.
        if (window != null) {
            synchronized (this) {
                // Walk up to the top-most ancestor, marking each for release
                TwiWindow last = null;
                for (TwiWindow p = window; p != null; p = p.getOwner()) {
                    last = p;
                    p.reinsert();
                }
                // This marks the topmost ancestor, its following siblings and all their subtrees
                // dirty.
                refreshTree(last);
            }

            // The update thread is notified outside the lock on this manager.
            if (updateThread != null) {
                updateThread.updateFocus(window);
            }

            window.show();
        }
    }

    /**
     * Change bounds of window
     * @param windowId window id to move
     * @param bounds new bounds for window
     */
    synchronized void setWindowBounds(int windowId, Rectangle bounds) {
        TwiWindow window = findWindow(windowId);
        if (window != null) {
            window.setBounds(bounds);
        }
    }

    /**
     * Change the extent of a window
     * @param windowId window id to move
     * @param rc new extent
     */
    synchronized void setWindowExtent(int windowId, Rectangle rc) {
        TwiWindow window = findWindow(windowId);
        if (window != null) {
            window.setOuterBounds(rc);
        }
    }

    /**
     * Set owner window of given window id
     *
     * @param windowId Id of window
     * @param ownerId Id of new owner
     */
    synchronized void setWindowParent(int windowId, int ownerId) {
        TwiWindow window = findWindow(windowId);
        if (window != null) {
            // An unknown ownerId gives setParent a null parent.
            TwiWindow parent = findWindow(ownerId);
            window.setOwner(parent);
        }
    }

    /**
     * Change a window title
     * @param windowId window id to change
     * @param title new window title
     */
    synchronized void setWindowTitle(int windowId, String title) {
        TwiWindow window = findWindow(windowId);
        if (window != null) {
            window.setTitle(title);
            // Event code 4 reports a title change.
            this.sendEvent(new SeamlessEvent(window, 4, window));
        }
    }

    /**
     * Change show/hide state of window
     * @param windowId window id
     * @param state new state of window
     */
    synchronized void setWindowState(int windowId, int state) {
        TwiWindow window = findWindow(windowId);
        if (window != null) {
            window.setExStyle(state);
        }
    }

    /**
     * Change style of given window
     * @param windowId window id to modify
     * @param style new style
     */
    synchronized void setWindowStyle(int windowId, int style) {
        TwiWindow window = findWindow(windowId);
        if (window != null) {
            window.setStyle(style);
        }
    }

    /**
     * Change clip region of window
     * @param windowId window id
     * @param region new clip region
     */
    synchronized void setWindowRegion(int windowId, Rectangle region) {
        TwiWindow window = findWindow(windowId);
        if (window != null) {
            window.setExtraRect(region);
        }
    }

    /**
     * Change data of window
     * @param windowId window id
     * @param attribute attribute to set
     * @param iconData icon def
     */
    synchronized void setWindowData(int windowId, int attribute, IconImageProducer iconData) {
        TwiWindow window = findWindow(windowId);
        if (window != null) {
            window.setIcon(attribute, iconData);
            // Event code 2 is used for the small icon and 3 for any other attribute.
            this.sendEvent(new SeamlessEvent(window, attribute == WINDOW_ICON_SMALL ? 2 : 3, window));
        }
    }

    /**
     * Return desktop size
     * @return desktop size
     */
    Rectangle getDesktopBounds() {
        return desktopBounds;
    }

    /**
     * Find window by id
     * @param windowId id of window to find
     * @return window details
     */
    private TwiWindow findWindow(int windowId) {
        // This returns null after shutdown has cleared the map.
        return this.windowMap != null ? (TwiWindow) this.windowMap.get(windowId) : null;
    }

    /**
     * Add a window object to map
     * @param windowId window id to add
     * @param window window details to add
     */
    private synchronized void putWindow(int windowId, TwiWindow window) {
        this.windowMap.put(windowId, window);
    }

    /**
     * Remove window from map by id
     * @param windowId window id to remove
     */
    private synchronized void removeWindow(int windowId) {
        this.windowMap.remove(windowId);
    }

    /**
     * Return client configuration attributes
     * @return client config
     */
    WindowSizeHints getWindowConfig() {
        return this.windowConfig;
    }

    /**
     * Return number of active display screens
     * @return number of displays
     */
    int getScreenCount() {
        // This throws NullPointerException after shutdown, because there is no null check on the
        // session here, unlike getDisplayWidth.
        return this.session.getFlags();
    }

    /**
     * Notification that a seamless window wants to display
     * @param windowId notifying window id
     */
    void notifyWindowShow(int windowId) {
        // hostCallbacks is null after shutdown, so these notifications are silently dropped.
        if (hostCallbacks != null) {
            hostCallbacks.sendMaximize(windowId);
        }
    }

    /**
     * Notification that a seamless window wants to hide
     * @param windowId notifying window id
     */
    void notifyWindowHide(int windowId) {
        if (hostCallbacks != null) {
            hostCallbacks.sendMinimize(windowId);
        }
    }

    /**
     * Notification that a window state has changed
     * @param windowId notifying window id
     */
    void notifyWindowUpdate(int windowId) {
        if (hostCallbacks != null) {
            hostCallbacks.sendFocus(windowId);
        }
    }

    /**
     * Notification that a window state has changed
     * @param windowId notifying window id
     */
    void notifyWindowClose(int windowId) {
        if (hostCallbacks != null) {
            hostCallbacks.sendActivate(windowId);
        }
    }

    /**
     * Tell server to move window to new location
     * @param windowId id of window to move
     * @param x new x location
     * @param y new y location
     */
    void moveWindowTo(int windowId, int x, int y) {
        // Ensure final X and Y are legal coordinates
        int tx = Math.max(Math.min(desktopBounds.width, (x - desktopBounds.x)), 0);
        // Same clamp for y. Bounds at y=20, height 600 and y=700 give 680, which exceeds the cap
        // of 600, so ty becomes 600.
        int ty = Math.max(Math.min(desktopBounds.height, (y - desktopBounds.y)), 0);

        // Ask server to move window
        if (hostCallbacks != null) {
            hostCallbacks.sendStyle(windowId, tx, ty);
        }
    }

    /**
     * Start drag of given window from given point 
     *
     * @param window window to drag
     * @param edges bitmask of EDGE_ flags
     * @param point local point in window that started drag
     */
    void beginDrag(TwiWindow window, int edges, Point point) {
        Rectangle rc = new Rectangle(window.getBounds());
        // The window rect is local to the desktop. It is shifted to screen coordinates for the
        // tracker and for dragStart and dragEnd.
        rc.translate(desktopBounds.x, desktopBounds.y);

        // Prevent update of tracked region
        this.updateThread.setSuspended(true);

        // Prevent transitions on window during drag
        this.dragWindow = window;
        this.dragEdges = edges;
        // This is the pointer's position at press time, in desktop-local coordinates.
        // computeDragRect measures all deltas from it.
        this.dragOffset.setLocation(point);

        this.dragStart.setLocation(rc.x, rc.y);
        this.dragEnd.setLocation(rc.x + rc.width, rc.y + rc.height);

        // Set up dragger to perform updates
        this.dragger = Overlay.create(session.getDragBoxType(), rc, window.getBorderThickness(),
                this, desktopBounds, windowConfig, window.getTitle());
        dragger.setShown(true);

        // While the state is MOVING, handleMouseUp forwards points to updateDrag and
        // handleMouseMove calls finishDrag.
        setDragState(STATE_MOVING);
    }

    /**
     * Update drag boundaries on the display device
     * @param point point in mouse capture data
     */
    private void updateDrag(Point point) {
        Rectangle rect = computeDragRect(point);
        this.dragger.setRegion(rect);
    }

    /**
     * End drag of active window. This function is UI event driven.
     * @param point point in mouse capture data
     */
    private void finishDrag(Point point) {
        // Get drag results and convert back to local coords
        Rectangle rect = computeDragRect(point);
        // computeDragRect returns screen coordinates. This converts back to the desktop-local
        // space used by the server and by TwiWindow.setBounds.
        rect.translate(-desktopBounds.x, -desktopBounds.y);

        // Let server know
        TwiWindow window = this.dragWindow;
        // dragWindow can already be null if a cancel ran first. In that case no bounds are sent,
        // but stopDrag still resets the state.
        if (this.dragWindow != null) {
            if (hostCallbacks != null) {
                hostCallbacks.sendWindowBounds(dragWindow.getHandle(), rect);
            }
            this.dragWindow.setBounds(rect);
        }

        stopDrag(false);
    }

    /**
     * Finalize drag on window
     * @param cancel drag cancelled (true) or ended (false)
     */
    private void stopDrag(boolean cancel) {
        // After a cancel the state becomes RELEASED, not IDLE. The next handleMouseMove then
        // swallows the pending release and returns to IDLE without finishing a drag.
        setDragState(cancel ? STATE_RELEASED : STATE_IDLE);

        // Destroy dragger in event dispatch thread
        Overlay tracker = dragger;
        this.dragger = null;
        EventQueueInvoker.invokeLater(new DragEndTask(this, tracker));

        if (this.dragWindow != null) {
            // This balances any beginRelease marking on the dragged window before the reference is
            // dropped.
            this.dragWindow.show();
            this.dragWindow = null;
        }

        // Re-enable update tracking
        this.updateThread.setSuspended(false);
    }

    /**
     * Cancel drag on window
     */
    public void onEscape() {
        stopDrag(true);
    }

    /**
     * Return drag rectangle taking dragger position into account
     * @param point point in mouse-capture data
     * @return desired drag boundary
     */
    private Rectangle computeDragRect(Point point) {
        // Find where to place border drawing
        int tx1 = Math.max(Math.min(point.x, desktopBounds.width), 0);
        int ty1 = Math.max(Math.min(point.y, desktopBounds.height), 0);
        // This is the pointer delta since beginDrag. A press at (10,5) followed by a move to
        // (40,25) gives dx=30, dy=20.
        int dx = tx1 - dragOffset.x;
        int dy = ty1 - dragOffset.y;

        int tx2 = dragStart.x;
        int ty2 = dragStart.y;
        int bx2 = dragEnd.x;
        int by2 = dragEnd.y;

        // Only the grabbed edges follow the pointer. EDGE_ALL moves every edge, so the whole
        // window moves without resizing. LEFT|TOP moves only the top-left corner.
        if ((this.dragEdges & EDGE_LEFT) != 0) {
            tx2 += dx;
        }
        if ((this.dragEdges & EDGE_RIGHT) != 0) {
            bx2 += dx;
        }
        if ((this.dragEdges & EDGE_TOP) != 0) {
            ty2 += dy;
        }
        if ((this.dragEdges & EDGE_BOTTOM) != 0) {
            by2 += dy;
        }

        // This stops the rectangle from inverting. When the grabbed edge crosses the opposite one,
        // it is pinned to it and the width becomes 0, never negative.
        if (tx2 > bx2) {
            if ((this.dragEdges & EDGE_LEFT) != 0) {
                tx2 = bx2;
            } else {
                bx2 = tx2;
            }
        }
        // This does the same pinning vertically, so the height never goes negative.
        if (ty2 > by2) {
            if ((this.dragEdges & EDGE_TOP) != 0) {
                ty2 = by2;
            } else {
                by2 = ty2;
            }
        }

        // Min,Max of drag border
        return new Rectangle(tx2, ty2, bx2 - tx2, by2 - ty2);
    }

    /**
     * Request server activate window
     * @param windowId window to activate
     */
    void activateWindow(int windowId) {
        this.updateThread.focusReleased(findWindow(windowId));
    }

    /**
     * Notification that pointer has entered new seamless window
     * @param window new hover object
     */
    void onWindowEnter(TwiWindow window) {
        if (this.updateThread != null) {
            this.updateThread.focusGained(window);
        }
    }

    /**
     * Notification that pointer has exited seamless window
     * @param window new hover object
     */
    void onWindowLeave(TwiWindow window) {
        if (this.updateThread != null) {
            this.updateThread.focusLost(window);
        }
    }

    /**
     * Pause the update thread
     */
    public void pauseTracking() {
        if (this.updateThread != null) {
            this.updateThread.clearFocus();
        }
    }

    /**
     * Resume update thread
     */
    public void resumeTracking() {
        if (this.updateThread != null) {
            this.updateThread.restoreFocus();
        }
    }

    /**
     * Perform handling of mouse button click
     * @param window source of mouse events
     * @param button mouse button
     * @param where location of event
     * @return local handling status
     */
    boolean handleMouseDown(Window window, int button, Point where) {
        boolean handled = false;
        // Presses are only processed while idle. In any other state false is returned and nothing
        // is recorded.
        if (dragState == STATE_IDLE) {
            // Ensure local coordinates
            translateToLocal(window, where);
            lastPoint.setLocation(where);

            this.hoverWindow = findWindowAt(lastPoint);
            if (hoverWindow != null) {
                hoverHitEdges = hoverWindow.getHitCode(lastPoint);
            } else {
                hoverHitEdges = EDGE_NONE;
            }

            // A press on a window edge is forwarded to the window handler.
            if ((hoverHitEdges & (EDGE_LEFT | EDGE_RIGHT | EDGE_TOP | EDGE_BOTTOM)) != 0) {
                windowHandler.clickAt(window, button, where);
            }

            handled = true;
        }

        return handled;
    }

    /**
     * Record the mouse button and hit test the window under the pointer
     * @param window source of mouse events
     * @param button mouse button
     * @param where location of event
     * @return local handling status
     */
    boolean handleMouseEnter(Window window, int button, Point where) {
        // The button is recorded in every state. handleMouseUp forwards it when a drag begins.
        this.lastButton = button;

        boolean handled = false;
        switch (dragState) {
            case STATE_IDLE:
                // Ensure local coordinates
                translateToLocal(window, where);
                lastPoint.setLocation(where);

                this.hoverWindow = findWindowAt(lastPoint);
                if (hoverWindow != null) {
                    hoverHitEdges = hoverWindow.getHitCode(lastPoint);
                } else {
                    hoverHitEdges = EDGE_NONE;
                }
                // This is handled locally only when the pointer is not over a window edge.
                if (hoverHitEdges == EDGE_NONE) {
                    handled = true;
                }
                break;
            default:
                break;
        }

        return handled;
    }

    /**
     * Complete the current mouse interaction, finishing an active drag
     * @param window source of mouse events
     * @param where location of event
     * @return local handling status
     */
    boolean handleMouseMove(Window window, Point where) {
        boolean handled = false;

        // Ensure local coordinates
        translateToLocal(window, where);

        // In MOVING state the drag is committed at the given point. In PRESSED or RELEASED state
        // the cycle returns to IDLE.
        switch (dragState) {
            case STATE_IDLE:
                handled = true;
                break;

            case STATE_MOVING:
                finishDrag(where);
                break;

            case STATE_PRESSED:
                handled = true;
                setDragState(STATE_IDLE);
                break;

            case STATE_RELEASED:
                setDragState(STATE_IDLE);
                break;
        }

        return handled;
    }

    /**
     * Set current drag state for the drag tracker
     * @param state new drag state
     */
    private void setDragState(int state) {
        this.dragState = state;

        if (this.updateThread != null) {
            // Pause tracking during drag states only (moving, etc)
            this.updateThread.setSuspended(this.dragState != STATE_IDLE);
        }
    }

    /**
     * Track pointer motion, beginning or updating a drag as needed
     * @param window source of mouse events
     * @param button mouse button
     * @param where location of event
     * @return local handling status
     */
    boolean handleMouseUp(Window window, int button, Point where) {
        boolean handled = false;

        // Ensure local coordinates
        translateToLocal(window, where);

        switch (dragState) {
            case STATE_IDLE:
                // A drag starts only with button 0 on a hit edge of a known window. Anything else
                // moves the state to PRESSED.
                if ((hoverHitEdges & (EDGE_LEFT | EDGE_RIGHT | EDGE_TOP | EDGE_BOTTOM)) != 0 && hoverWindow != null
                        && button == 0) {
                    // Enable move, resize, or cancellation of pending drag
                    // based on window config
                    if (hoverWindow.isTopLevelStyle()) {
                        beginDrag(hoverWindow, hoverHitEdges, lastPoint);
                        windowHandler.clickAt(window, lastButton, where);
                    } else { // non resizable/moveable window should discard operation
                        // RELEASED makes the following handleMouseMove discard the gesture.
                        setDragState(STATE_RELEASED);
                    }
                } else {
                    // Treat subsequent click as simple event
                    setDragState(STATE_PRESSED);
                    handled = true;
                }
                break;

            case STATE_MOVING:
                updateDrag(where);
                break;

            case STATE_PRESSED:
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Notification that quiescent mouse position has changed drag state
     * @param window source of mouse events
     * @param where location of event
     * @return local handling status
     */
    boolean handleMouseHover(Window window, Point where) {
        boolean handled = false;
        if (dragState == STATE_IDLE) {
            // Ensure local coordinates
            translateToLocal(window, where);
            handled = true;
        }

        return handled;
    }

    /**
     * Translate screen coordinates to desktop coords
     * @param window source of mouse events
     * @param where location of event
     */
    private void translateToLocal(Window window, Point where) {
        Point pt = window.getLocation();
        where.translate(pt.x, pt.y);
        where.translate(-desktopBounds.x, -desktopBounds.y);
    }

    /**
     * Return Ready state indicator
     * @return state indicator
     */
    boolean /* true if no state pending */ isReady() {
        // RELEASED and MOVING count as pending states.
        return dragState == STATE_PRESSED
                || dragState == STATE_IDLE;
    }

    public TwiWindow getHead() {
        return rootWindow;
    }

    public TwiWindow getTail() {
        return focusWindow;
    }

    public void setHead(TwiWindow window) {
        this.rootWindow = window;
    }

    public void setTail(TwiWindow window) {
        this.focusWindow = window;
    }

    /**
     * Find window at given point
     *
     * @param where Point to retrieve window
     * @return window at point; null if no window contains given point
     */
    private TwiWindow findWindowAt(Point where) {
        return hitTestTree(where, getHead());
    }

    /**
     * Perform tree traversal to find window at a point
     *
     * @param where Point to retrieve window
     * @param root root window of sub-tree to search
     * @return window at point; null if no window contains given point
     */
    private synchronized TwiWindow hitTestTree(Point where, TwiWindow root) {
        TwiWindow window = null;
        // Children are tested before their parent, and earlier siblings before later ones. The
        // first match wins.
        for (TwiWindow p = root; p != null; p = p.getNextSibling()) {  // Loop over window and its siblings
            TwiWindow children = p.getHead();
            if (children != null) {
                // First, check sub-windows
                if ((window = this.hitTestTree(where, children)) != null) {
                    break;
                }
            }

            // Not in a child, test this window itself
            if (p.containsPoint(where)) {
                window = p;
                break;
            }
        }
        return window;
    }

    /**
     * Force repaint of sub-tree and children (if any)
     * @param root Root of tree to update
     */
    private synchronized void refreshTree(TwiWindow root) {
        // This uses getNextSiblingLink and getSubtree, not getNextSibling and getChildren as in
        // hitTestTree.
        for (TwiWindow p = root; p != null; p = p.getPrevSibling()) {
            p.hide();

            TwiWindow children = p.getTail();
            if (children != null) {
                refreshTree(children);
            }
        }
    }

    /**
     * Find the first interactive window below the given node, searching
     * each child's descendants before the child itself.
     *
     * @param root root node of sub-tree to check
     * @return interactive window in sub-tree; null if none found
     */
    synchronized TwiWindow findNodeWithFlag(TwiWindow root) {
        // A descendant is preferred over its ancestor. The root itself is never returned.
        for (TwiWindow window = root.getHead(); window != null; window = window.getNextSibling()) {
            TwiWindow testWindow = this.findNodeWithFlag(window);
            if (testWindow != null) {
                return testWindow;
            }

            // Window is it if not contained within a child
            if (window.isDialogFrame()) {
                return window;
            }
        }

        return null;
    }

    /**
     * Render display graphics
     * @param g graphics context
     * @param box clip box
     */
    void paint(Graphics g, Rectangle box) {
        if (this.session != null) {
            // Paint translated UI
            DisplayCanvas canvas = this.session.getUi();
            if (canvas != null) {
                // The clip box is shifted into desktop-local coordinates, so the canvas is painted
                // from that offset.
                canvas.drawOverlay(g, 0, 0,
                        box.x - desktopBounds.x, box.y - desktopBounds.y, box.width, box.height);
            }
        }
    }

    /**
     * Return session surface associated with this module
     * @return active session surface
     */
    WindowGraphicsSource getSessionUi() {
        return this.sessionUi;
    }

    /**
     * Dispatch a session event to client system
     * @param event session event to dispatch
     */
    void sendEvent(SeamlessEvent event) {
        if (this.session != null) {
            this.session.forwardSessionEvent(event);
        }
    }

    /**
     * Return active session state
     * @return true if session is active
     */
    boolean isSessionActive() {
        return this.session != null ? this.session.isSessionConnected() : false;
    }

    /**
     * Return width of active desktop
     * @return desktop width in pixels
     */
    int getDisplayWidth() {
        return this.session != null ? this.session.getSessionFlags() : 0;
    }

    /**
     * Return height of active desktop
     * @return desktop height in pixels
     */
    int getDisplayHeight() {
        return this.session != null ? this.session.getWsrTimeout() : 0;
    }

    /**
     * Return handle to global timer
     * @return timer instance handle
     */
    Object getTimerInstance() {
        return timerInstance;
    }

    /**
     * These accessors let the task and surface classes reach private state.
     */
    static IntHashtable getWindowMap(SeamlessWindowManager manager) {
        return manager.windowMap;
    }

    static Rectangle getDesktopBoundsOf(SeamlessWindowManager manager) {
        return manager.desktopBounds;
    }

    static TwiSeamlessChannel getSessionOf(SeamlessWindowManager manager) {
        return manager.session;
    }

    static void stopDrag(SeamlessWindowManager manager, boolean cancel) {
        manager.stopDrag(cancel);
    }

    static void putWindow(SeamlessWindowManager manager, int windowId, TwiWindow window) {
        manager.putWindow(windowId, window);
    }

    static TwiWindow findWindow(SeamlessWindowManager manager, int windowId) {
        return manager.findWindow(windowId);
    }
}

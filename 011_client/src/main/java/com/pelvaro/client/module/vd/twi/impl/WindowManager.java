/*
 * Keeps a session's TwiWindows keyed by id and applies create, destroy, bounds, title, flag,
 * state, owner and icon updates to them. It is also the root of the owner chain: top-level windows
 * link under it, and hit tests search from its head. The handle methods turn local pointer input
 * into desktop coordinates and hit-test the windows. They also drive a four-state drag machine
 * that shows an outline DragSession and sends the final bounds through the EventSink. Raise,
 * activate, focus and move requests go out through the same sink, and once dispose has cleared it
 * they are dropped.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.gui.DisplayWindow;
import com.pelvaro.client.io.hid.HidEvent;
import com.pelvaro.client.session.WindowChangeEvent;
import com.pelvaro.client.session.ui.UiListener;
import com.pelvaro.client.util.RectangleCache;
import com.pelvaro.client.util.WindowLocator;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Timer;

class WindowManager implements WindowListener2, WindowChainLink
{
    private SeamlessDriver session;
    private EventSink eventSink;
    private DisplayMetrics metrics;
    /**
     * Origin from the virtual screen and size from the desktop dimensions given to the
     * constructor, replacing the 640x480 default; window coordinates are relative to this origin.
     */
    private Rectangle screenBounds = new Rectangle(0, 0, 640, 480);
    private PointerThread pointerThread;
    private HidEvent inputDevice;
    private DragPolicy dragController;
    private Timer timer;
    /**
     * dispose sets it to null, after which getWindow returns null and every per-window setter does
     * nothing.
     */
    private volatile RectangleCache windows = new RectangleCache();

    /**
     * From NONE, a release goes to DRAGGING on a framed edge, MOVING on an unframed one and
     * CAPTURED otherwise; handleMove returns each of these to NONE, and an aborted drag goes to
     * MOVING.
     */
    private int dragState = DRAG_STATE_NONE;
    /**
     * Pointer position in desktop coordinates when the drag began; deltas are measured from it.
     */
    private Point dragOffset = new Point();
    private DragSession dragSession;
    private int dragMode;
    private TwiWindow dragWindow;
    /**
     * Top-left and bottom-right window corners in screen coordinates at drag start.
     */
    private Point dragStart = new Point();
    private Point dragEnd = new Point();

    /**
     * Result of the last idle press or button-down hit test, read by handleMove and handleRelease.
     */
    private Point localPoint = new Point();
    private TwiWindow hitWindow;
    private int hitCode;

    private static final int DRAG_STATE_NONE = 0;
    private static final int DRAG_STATE_DRAGGING = 1;
    private static final int DRAG_STATE_CAPTURED = 2;
    private static final int DRAG_STATE_MOVING = 3;
    /**
     * Last value given to handleButtonDown; a release starts a drag only when it is 0.
     */
    private int button;

    WindowManager(
            SeamlessDriver session,
            DisplayMetrics metrics,
            HidEvent device,
            DragPolicy controller,
            int desktopWidth,
            int desktopHeight)
    {
        this.session = session;
        this.eventSink = new EventSink(session);
        this.metrics = metrics;
        this.inputDevice = device;
        this.dragController = controller;
        this.timer = new Timer();
        pointerThread = new PointerThread(eventSink, this);
        pointerThread.start();
        Rectangle virtualScreen = WindowLocator.getVirtualScreenBounds();
        this.screenBounds.setBounds(virtualScreen.x, virtualScreen.y, desktopWidth, desktopHeight);
    }
    
    /**
     * Session and sink are cleared first, so notifications during teardown are dropped. Each
     * window is then destroyed and reported with code 1 through the saved session, and after that
     * the timer is cancelled and the table dropped.
     */
    synchronized void dispose()
    {
        SeamlessDriver session = this.session;
        this.session = null;
        this.eventSink = null;
        if (pointerThread != null)
            pointerThread.shutdown();
        
        Enumeration items = windows.elements();
        while (items.hasMoreElements())
        {
            TwiWindow window = (TwiWindow) items.nextElement();
            window.destroy();
            session.fireWindowEvent(new WindowChangeEvent(window, 1));
        }

        if (timer != null)
        {
            try
            {
                this.timer.cancel();
            }
            catch (Exception ex) {}
            this.timer = null;
        }
        windows = null;
    }

    HidEvent getInputDevice()
    {
        return inputDevice;
    }
    
    /**
     * Builds the window on the AWT thread and blocks until it is done; an id already in the table
     * is ignored, and interruption or a task exception is swallowed. invokeAndWait throws an Error
     * on the event thread itself, so this must be called from another thread.
     */
    void createWindow(
                      int windowId, 
                      String title, 
                      int windowOwner, 
                      int extraFlags, 
                      int flags, 
                      int stateFlags, 
                      Rectangle windowBounds, 
                      Rectangle winFrameBounds, 
                      boolean persistent)
    {
        if (getWindow(windowId) == null)
            try
            {
                EventQueue.invokeAndWait(new CreateWindowTask(this, windowId, title, windowOwner, extraFlags, 
                                                 flags, stateFlags, windowBounds, winFrameBounds, persistent));
            }
            catch (InterruptedException ex) {}
            catch (InvocationTargetException ex) {}
    }

    /**
     * A drag in progress on this window is cancelled through the event queue; the id leaves the
     * table before destroy, and listeners get event code 1.
     */
    synchronized void destroyWindow(int windowId)
    {
        TwiWindow window = getWindow(windowId);
        if ((dragState == DRAG_STATE_DRAGGING) && dragWindow.getWindowId() == windowId)
        	EventQueue.invokeLater(new CancelDragTask(this));
        removeWindow(windowId);
        if (window != null)
        {
            window.destroy();
            postEvent(new WindowChangeEvent(window, 1));
        }
    }

    void bringToFront(int windowId)
    {
        TwiWindow window = getWindow(windowId);
        activateChain(window);
    }
  
    void updateCursorFor(int windowId)
    {
    	pointerThread.updateCursor(getWindow(windowId));
    }
  
    /**
     * Walking up getOwner, moves each ancestor to the head of its own list, then runs refreshChain
     * from the top-level ancestor. Example: C owned by B owned by top-level A relinks C, B and A
     * in that order, then refreshes A and everything it owns.
     */
    private void activateChain(TwiWindow window)
    {
        if (window != null)
        {
            synchronized (this)
            {
                TwiWindow tail = null;
                TwiWindow owner = window;
                while (owner != null)
                {
                    tail = owner;
                    owner.relinkToChain();
                    owner = owner.getOwner();
                }
                refreshChain(tail);
            }
    
            if (pointerThread != null) 
                pointerThread.windowRaised(window);
            window.flushHandle();
        }
    }

    synchronized void setWindowBounds(int windowId, Rectangle bounds)
    {
        TwiWindow window = getWindow(windowId);
        if (window != null)
        {
            window.setBounds(bounds);
        }
    }
    
    synchronized void setWindowOuterBounds(int windowId, Rectangle bounds)
    {
        TwiWindow window = getWindow(windowId);
        if (window != null)
        {
          window.setOuterBounds(bounds);
        }
    }

    synchronized void setOwnerWindow(int windowId, int ownerId)
    {
        TwiWindow window = getWindow(windowId);
        if (window != null)
            window.setOwner(getWindow(ownerId));
    }

    synchronized void setWindowTitle(int windowId, String title)
    {
        TwiWindow window = getWindow(windowId);
        if (window != null)
        {
            window.setTitle(title);
            postEvent(new WindowChangeEvent(window, 4));
        }
    }

    synchronized void setWindowFlags(int windowId, int flags)
    {
        TwiWindow window = getWindow(windowId);
        if (window != null)
            window.setFlags(flags);
    }

    synchronized void setWindowState(int windowId, int stateFlags)
    {
        TwiWindow window = getWindow(windowId);
        if (window != null)
            window.setStateFlags(stateFlags);
    }

    synchronized void setWindowDragBounds(int windowId, Rectangle bounds)
    {
        TwiWindow window = getWindow(windowId);
        if (window != null)   
            window.setDragBounds(bounds);  
    }
    
    synchronized void setWindowGraphic(int windowId, int action, WindowGraphic graphic)
    {
        TwiWindow window = getWindow(windowId);
        if (window != null)
        {
            window.setGraphic(action, graphic);
            // Code 2 reports a small-icon change and 3 any other action.
            postEvent(new WindowChangeEvent(window, (action == 0) ? 2 : 3));
        }
    }

    Rectangle getScreenBounds()
    {
        return screenBounds;
    }
    
    private TwiWindow getWindow(final int windowId)
    {
        return windows != null ? (TwiWindow) windows.get(windowId) : null;
    }

    private synchronized void putWindow(final int windowId, final TwiWindow window)
    {
        windows.put(windowId, window);
    }

    private synchronized void removeWindow(final int windowId)
    {
        windows.remove(windowId);
    }

    DisplayMetrics getMetrics()
    {
        return this.metrics;
    }
    
    int getDepth()
    {
        return this.session.getTwiVersion();
    }

    /**
     * Each notify method drops its message once dispose has cleared the sink.
     */
    void notifyRaise(final int windowId)
    {
        if (eventSink != null)
        {
            eventSink.sendRaise(windowId);
        }
    }

    void notifyActivate(final int windowId)
    {
        if (eventSink != null)
            eventSink.sendActivate(windowId);
    }
    
    void notifyMinimize(final int windowId)
    {
        if (eventSink != null)
            eventSink.sendMinimize(windowId);
    }
    
    void notifyFocus(final int windowId)
    {
        if (eventSink != null)
            eventSink.sendFocus(windowId);
    }
    
    /**
     * Converts a screen position to desktop coordinates and clamps it into 0..width and 0..height.
     * Example: origin (-1024, 0), size 1024x768, x = -1100 gives -76, clamped to 0.
     */
    void moveWindow(int windowId, int x, int y)
    {
        x = Math.max(Math.min(screenBounds.width, x - screenBounds.x), 0);
        y = Math.max(Math.min(screenBounds.height, y - screenBounds.y), 0);
        
        if (eventSink != null)
            eventSink.sendMove(windowId, x, y);
    }
    
    /**
     * The hit code becomes the drag mode, so 15 moves the whole window and 12 the bottom-right
     * corner. The corners are in screen coordinates and the pointer in desktop ones; this works
     * because only pointer deltas are applied.
     */
    void beginDrag(TwiWindow window, int hitCode, Point mousePos)
    {
        Rectangle bounds = new Rectangle(window.getBounds());
        bounds.translate(screenBounds.x, screenBounds.y);
        
        pointerThread.setCapturing(true);
        dragWindow = window;
        dragMode = hitCode;
        dragOffset.setLocation(mousePos);
        dragStart.setLocation(bounds.x, bounds.y);
        dragEnd.setLocation(bounds.x + bounds.width, bounds.y + bounds.height);
        
        dragSession = DragSession.create(session.getFrame(), bounds, 
                window.getBorderWidth(), 
                this, 
                screenBounds,
                metrics,
                window.getTitle());
        dragSession.setVisible(true);
        setDragState(DRAG_STATE_DRAGGING);
    }

    private void updateDrag(Point mousePos)
    {
        dragSession.setBounds(computeDragBounds(mousePos));
    }

    /**
     * Converts the outline back to desktop coordinates and forces at least 5x5, then sends the
     * bounds through the sink and applies them locally before the drag ends.
     */
    private void finishDrag(Point mousePos)
    {
        Rectangle winBounds = computeDragBounds(mousePos);
        winBounds.translate(-screenBounds.x, -screenBounds.y);
        
        winBounds.width = Math.max(winBounds.width, 5);
        winBounds.height = Math.max(winBounds.height, 5);
        
        TwiWindow window = dragWindow;
        if (dragWindow != null)
        {
            if (eventSink != null)
                eventSink.sendBounds(dragWindow.getWindowId(), winBounds);    
            dragWindow.setBounds(winBounds);
        }
        stopDrag(false);
    }

    /**
     * The session reference is taken before the field is cleared and handed to DragEndTask.
     * Capture is switched off last, after setDragState, so an aborted drag sits in MOVING without
     * capture.
     */
    private void stopDrag(boolean aborted)
    {
        setDragState(aborted? DRAG_STATE_MOVING : DRAG_STATE_NONE);
        
        DragSession session = dragSession;
        dragSession = null;
        EventQueue.invokeLater(new DragEndTask(this, session));
        if (dragWindow != null)
        {
            dragWindow.flushHandle();
            dragWindow = null;
        }
        pointerThread.setCapturing(false);
    }
    
    public void cancelDrag()
    {
        stopDrag(true);
    }
    
    // Drag mode bits: 1 moves the left edge, 2 the top, 4 the right, 8 the bottom.
    private Rectangle computeDragBounds(Point endPoint)
    {
        // Clamped to the desktop size, so the outline stops following the pointer past the edges.
        int x = Math.max(Math.min(endPoint.x, screenBounds.width), 0);
        int y = Math.max(Math.min(endPoint.y, screenBounds.height), 0);
        
        int dx = x - dragOffset.x;
        int dy = y - dragOffset.y;
        
        int startX = ((dragMode & 1) != 0) ?
                       dragStart.x + dx : dragStart.x;
        int endX = ((dragMode & 4) != 0) ?
                       dragEnd.x + dx : dragEnd.x;
        int startY = ((dragMode & 2) != 0) ?
                       dragStart.y + dy : dragStart.y;
        int endY = ((dragMode & 8) != 0) ?
                       dragEnd.y + dy : dragEnd.y;
        
        // A moving edge that passes the fixed one is pinned to it, giving a zero size rather than
        // a negative one. Example: mode 1, start x 100, end x 300, dx 250 gives startX 350, pinned
        // to 300 for width 0; finishDrag later widens that to 5.
        if (startX > endX)
        {
            if ((dragMode & 1) != 0)
                startX = endX;
            else
                endX = startX;
        }

        if (startY > endY)
        {
            if ((dragMode & 2) != 0)
                startY = endY;
            else
                endY = startY;
        }
        
        return new Rectangle(startX, startY, endX - startX, endY - startY);
    }

    void notifyCreated(TwiWindow window)
    {
        if (pointerThread != null) 
            pointerThread.windowCreated(window);
    }

    void notifyDestroyed(TwiWindow window)
    {
        if (pointerThread != null) 
            pointerThread.windowDestroyed(window);
    }

    public void pauseInput()
    {
        if (pointerThread != null) 
            pointerThread.pause();
    }

    public void resumeInput()
    {
        if (pointerThread != null) 
            pointerThread.resume();
    }
    
	/**
	 * Hit-tests only while idle. An edge or grip hit goes to the drag policy and hitWindow is
	 * cleared, so a later move or release does not see it. Returns true whenever idle and, like
	 * the other handlers, rewrites the caller's Point in place.
	 */
	boolean handlePress(Window relativeTo, int x, Point location) 
	{
		boolean processed = false;
		if (dragState == DRAG_STATE_NONE)
		{
            translatePoint(relativeTo, location);
			localPoint.setLocation(location);
            hitWindow = findWindowAt(localPoint);
            if (hitWindow != null)
            	hitCode = hitWindow.hitTestArea(localPoint);
            else
            	hitCode = 0;
            
            if ((hitCode & 0xF) != 0)
            {
                dragController.mousePressed(relativeTo, x, location);
                hitWindow = null;
            }
            
            processed = true;
		}
		return processed;
	}

    /**
     * Stores the button for handleRelease. While idle it returns true only when the point is on no
     * edge or grip, and it returns false in every other state.
     */
    boolean handleButtonDown(Window relativeTo, int x, Point location)
    {
        boolean processed = false;
        button = x;
        switch (dragState)
        {
            case DRAG_STATE_NONE:
                translatePoint(relativeTo, location);
                localPoint.setLocation(location);
                hitWindow = findWindowAt(localPoint);
                if (hitWindow != null)
                    hitCode = hitWindow.hitTestArea(localPoint);
                else
                    hitCode = 0;
                if (hitCode == 0)
                {
                    processed = true;
                }
                else
                {
                    processed = false;
                }
                break;
        }

        return processed;
    }

    /**
     * While idle it returns false only when the last hit was an edge or grip on a window; in
     * DRAGGING it completes the drag at this point.
     */
    boolean handleMove(Window relativeTo, Point location)
    {
        boolean processed = false;
        translatePoint(relativeTo, location);
        switch (dragState)
        {
            case DRAG_STATE_NONE:
            	if (hitWindow != null && (hitCode & 0xF) != 0)
            		processed = false;
            	else
            		processed = true;
                break;
            case DRAG_STATE_DRAGGING:
                finishDrag(location);
                break;
            case DRAG_STATE_CAPTURED:
                processed = true;
                setDragState(DRAG_STATE_NONE);
                break;
            case DRAG_STATE_MOVING:
                setDragState(DRAG_STATE_NONE);
                break;
        }

        return processed;
    }

    /**
     * While idle, a release over an edge with button 0 begins an outline drag on a framed window
     * or enters MOVING on an unframed one. Any other idle release enters CAPTURED and counts as
     * processed. In DRAGGING, the outline follows the point.
     */
    boolean handleRelease(Window relativeTo, int x, Point location)
    {
        boolean processed = false;
        translatePoint(relativeTo, location);
        switch (dragState)
        {
            case DRAG_STATE_NONE:
            	if ((hitCode & 0xF) != 0 && hitWindow != null && button == 0)
            	{
            		if (hitWindow.isFramed())
                        beginDrag(hitWindow, hitCode, localPoint);
            		else 
            			setDragState(DRAG_STATE_MOVING);
            	}
            	else
            	{
                    setDragState(DRAG_STATE_CAPTURED);
                    processed = true;
            	}
                break;
            case DRAG_STATE_DRAGGING:
                updateDrag(location);
                break;
            case DRAG_STATE_CAPTURED:
                processed = true;
                break;
        }
        return processed;
    }

    boolean handleEnter(Window relativeTo, Point location)
    {
        boolean processed = false;
        if (dragState == DRAG_STATE_NONE)
        {
            translatePoint(relativeTo, location);
            processed = true;
        }
        return processed;
    }

    /**
     * Adds the window's screen position and subtracts the screen origin. Example: window at
     * (-1000, 50), origin (-1024, 0), point (10, 10) becomes (34, 60).
     */
    private void translatePoint(Window relativeTo, Point localPoint)
    {
        Point origin = relativeTo.getLocation();
        localPoint.translate(origin.x, origin.y);
        localPoint.translate(-screenBounds.x, -screenBounds.y);
    }
    
    /**
     * True in NONE and CAPTURED, false in DRAGGING and MOVING.
     */
    boolean isDragging()
    {
    	return (dragState == DRAG_STATE_CAPTURED || dragState == DRAG_STATE_NONE);
    }

	/**
	 * The manager's top-level list is held in focusWindow as head and lastWindow as tail.
	 */
	public TwiWindow getFirstChild() {
		return focusWindow;
	}

	public void setFirstChild(TwiWindow window) {
		focusWindow = window;
    }

	public void setLastChild(TwiWindow window) {
		lastWindow = window;
    }
	TwiWindow focusWindow;
	TwiWindow lastWindow;

	private TwiWindow findWindowAt(Point localPoint)
	{
		return findWindowIn(localPoint, getFirstChild());
	}
	
    /**
     * Depth first from the head: a window's owned windows are searched before the window itself,
     * and siblings in list order. Owned windows therefore beat their owner, and recently raised
     * windows beat older ones; the result is null when nothing contains the point.
     */
    private synchronized TwiWindow findWindowIn(Point p, TwiWindow window) 
    {
        TwiWindow result = null;
        while (window != null)
        {
            TwiWindow fchild = window.getFirstChild();
            if (fchild != null)
            {
                result =  findWindowIn(p, fchild);
                if (result != null) break;
            }
            if (window.containsPoint(p))
            {
                result = window;
                break;
            }
            window = window.getNextSibling();
        }
        return result;
    }
    
    /**
     * Calls toFront from each list's tail toward its head, recursing into owned windows after
     * their owner, so heads are raised last and end on top. Started at a head, as activateChain
     * does, it covers only that window and what it owns.
     */
    private synchronized void refreshChain(TwiWindow window)
	{
        while (window != null)
        {
        	window.refreshHandle();
            TwiWindow lchild = window.getLastChild();
            if (lchild != null)
                refreshChain(lchild);
            window = window.getPrevSibling();
        }
	}

    /**
     * Same order as findWindowIn, owned windows before their owner; the given window itself is
     * never returned, and null means no window is selectable.
     */
    synchronized TwiWindow findActiveChild(TwiWindow window)
	{
        for (window = window.getFirstChild();
             window != null;
             window = window.getNextSibling())
		{
        	TwiWindow foundWindow = findActiveChild(window);
        	if(foundWindow != null)
        		return foundWindow;
        	if (window.isSelectable())
        		return window;
        }
		return null;
	}
    
    /**
     * Copies the desktop area under targetBounds, converted from screen to desktop coordinates, to
     * the graphics origin; nothing is drawn after dispose.
     */
    void paintWindows(Graphics graphics, Rectangle targetBounds)
    {
        if (session != null)
        {
            DisplayWindow window = session.getDisplayWindow();
            if (window != null)
                window.drawRegion(graphics,
                          0,
                          0,
                          targetBounds.x - screenBounds.x,
                          targetBounds.y - screenBounds.y,
                          targetBounds.width,
                          targetBounds.height);   
        }
    }

    UiListener getUiListener()
    {
        return uiListener;
    }
    
    /**
     * Built during field initialization, before the constructor body has set the session or
     * started the pointer thread.
     */
    UiListener uiListener = new UiListenerBridge(this);

	void postEvent(WindowChangeEvent event) 
    {
        if (session != null)
            session.fireWindowEvent(event);
	}

	boolean isFullscreen()
    {
	    return session != null ? session.isSecure() : false;
    }
	
	int getUiMode()
    {
    	return session != null ? session.getUiMode() : 0;
    }
	
	int getUiFlags()
    {
    	return session != null ? session.getUiFlags() : 0;
    }
	
	Object getTimer()
	{
		return timer;
	}
    
    /**
     * Package helpers that expose private members to the task classes; putWindowOf is how a window
     * enters the table, since putWindow is private.
     */
    static TwiWindow getWindowOf(WindowManager instance,int windowId)
    {
    	return instance.getWindow(windowId);
    }
	
	static void putWindowOf(WindowManager manager, int windowId, TwiWindow window)
	{
		manager.putWindow(windowId, window);
    }
	
	static PointerThread getPointerThreadOf(WindowManager instance)
	{
		return instance.pointerThread;
	}

	static void stopDragOf(WindowManager instance, boolean aborted  ) 
	{
		instance.stopDrag( aborted  );
	}
	
	static RectangleCache getWindowsOf(WindowManager instance)
	{
		return instance.windows;
	}
	
	static Rectangle getScreenBoundsOf(WindowManager instance)
	{
		return instance.screenBounds;
	}
	
	static SeamlessDriver getSessionOf(WindowManager instance)
	{
		return instance.session;
	}
	
	/**
	 * Every state other than NONE asks the pointer thread to capture input.
	 */
	private void setDragState(int dragState)
	{
		this.dragState = dragState;
        if (pointerThread != null) 
            pointerThread.setCapturing(this.dragState != DRAG_STATE_NONE);
	}

}

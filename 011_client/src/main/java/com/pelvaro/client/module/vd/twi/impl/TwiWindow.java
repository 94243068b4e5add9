/*
 * Keeps one session window in step with a local WindowHandle. The manager feeds it bounds, title,
 * style, state and owner changes, and it pushes the visible results to the handle; bounds,
 * flushing and closing are queued as tasks on the AWT event thread. Each window sits in a doubly
 * linked sibling list under its owner, which is another TwiWindow or, for a top-level window, the
 * manager. A window goes to the head of that list when it is created or raised. Frame geometry for
 * hit testing is rebuilt lazily from the manager's display metrics, and the active state is
 * recomputed after each change and reported as an event once construction is done.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.Bundles;
import com.pelvaro.client.ClientStrings;
import com.pelvaro.client.io.hid.HidEvent;
import com.pelvaro.client.session.RemoteWindow;
import com.pelvaro.client.session.WindowChangeEvent;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.text.MessageFormat;

public class TwiWindow implements WindowChainLink, RemoteWindow
{
    /**
     * Frame rectangle from the constructor's nominal argument and setOuterBounds; hit testing,
     * layout and the handle use bounds instead.
     */
    private Rectangle nominalBounds = new Rectangle();
    /**
     * Window rectangle relative to the desktop origin; postBounds adds the screen origin only to
     * the copy it sends, and getBounds hands out this live object rather than a copy.
     */
    private Rectangle bounds = new Rectangle();
    private final int windowId;
    private String title;
    private int extraFlags;
    /**
     * Starts at 0, as stateFlags does, so the constructor's setFlags and setStateFlags calls push
     * anything only for non-zero words.
     */
    private int styleFlags;
    private int stateFlags;
    private final WindowManager manager;
    /**
     * List head this window is linked under, and the monitor for every edit of that list: the
     * owning TwiWindow, or the manager when there is none.
     */
    private WindowChainLink owner;
    /**
     * Owning window, or null for a top-level one; getOwner and isActive read this, not owner.
     */
    private TwiWindow ownerWindow;
    /**
     * Set to null by destroy, after which most setters return early; setGraphic, setCursor,
     * getLocation and dispose use it directly and need a live window.
     */
    private WindowHandle handle;
    private boolean shown = true;
    /**
     * Set by flag, state and bounds changes; updateLayout does no work while it is false.
     */
    private boolean needsLayout = true;
    /**
     * resizable, hasCaptionBar, borderSize and captionSize come from updateLayout; getBorderWidth
     * reads borderSize only once resizable is true, which only updateLayout can set.
     */
    private boolean resizable;
    private boolean hasCaptionBar;
    private boolean hasDragRegion = false;
    private final boolean persistent;
    /**
     * False while the constructor runs, so the updateActive calls made by setFlags, setStateFlags
     * and setTitle adjust the handle without posting change events.
     */
    private boolean initialized;
    private WindowGraphic icon;
    private WindowGraphic bigIcon;
    private Dimension borderSize;
    private Dimension captionSize;
    /**
     * Caption grip relative to the window's top-left corner, meaningful only while hasCaptionBar
     * is true.
     */
    private Rectangle gripBounds = new Rectangle();
    private Rectangle dragBounds = new Rectangle();
    private TwiWindow prevSibling;
    private TwiWindow nextSibling;
    /**
     * Last active state pushed to the handle; it starts false, so a window that is active when
     * built gets its taskbar and activatable settings on the first updateActive.
     */
    private boolean reportedActive = false;
    /**
     * Head and tail of the list of windows owned by this one, edited by the owned windows through
     * WindowChainLink.
     */
    TwiWindow firstChild;
    TwiWindow lastChild;

    /**
     * Order matters: the handle must exist before setFlags, setStateFlags and setTitle, because
     * each returns early on a null handle, and the window is linked before its bounds are posted.
     */
    public TwiWindow(
        WindowManager manager, 
        int windowId, 
        String title,
        TwiWindow owner,
        int extraFlags, 
        int flags, 
        int stateFlags,
        Rectangle bounds,
        Rectangle nominal,
        boolean persistent)
    {
        // A null owner makes the manager the list head, so top-level windows sit in the manager's
        // own chain.
        this.owner = owner != null ? owner : manager;
        this.ownerWindow = owner;
        this.manager = manager;
        this.handle = WindowHandle.create(false, this, manager);
        this.windowId = windowId;
        this.extraFlags = extraFlags;
        this.persistent = persistent;
        this.bounds.setBounds(bounds);
        nominalBounds.setBounds(nominal);
        setFlags(flags);
        setStateFlags(stateFlags);
        setTitle(title);
        linkToChain();
        handle.setAlwaysOnTop(isAlwaysOnTop());
        postBounds(bounds);
        if ((flags & 0x20000000) != 0) handle.setMinimized(true);
        initialized = true;
    }
    
    /**
     * Pushes this window to the head: the old head's prevSibling points back here, or in an empty
     * list this also becomes the tail. Example: list B, C under the owner; linking A gives A, B,
     * C, with first A and last still C.
     */
    private void linkToChain()
    {
        synchronized (owner)
        {
            if (owner.getFirstChild() != null)
                owner.getFirstChild().prevSibling = this;
            else
                owner.setLastChild(this);
    
            prevSibling = null;
            nextSibling = owner.getFirstChild();
            owner.setFirstChild(this);
        }
    }
    
    /**
     * At either end of the list, the owner's first or last pointer takes the neighbour; both of
     * this window's links are then cleared.
     */
    private void unlinkFromChain()
    {
        synchronized (owner)
        {
            if (prevSibling != null)
                prevSibling.nextSibling = nextSibling;
            else
                owner.setFirstChild(nextSibling);
    
            if (nextSibling != null)
                nextSibling.prevSibling = prevSibling;
            else
                owner.setLastChild(prevSibling);
    
            prevSibling = null;
            nextSibling = null;
        }
    }
    
    HidEvent getInputDevice()
    {
        return manager.getInputDevice();
    }
    
    int getWindowId()
    {
        return windowId;
    }

    Rectangle getBounds()
    {
        return bounds;
    }
    
    int getBorderWidth()
    {
        return resizable ? Math.max(borderSize.width, borderSize.height) : 1;
    }
    
    boolean containsPoint(Point point)
    {
        return bounds.contains(point);
    }

    TwiWindow getNextSibling()
    {
        return nextSibling;
    }

    TwiWindow getPrevSibling()
    {
        return prevSibling;
    }

    /**
     * A window with no prevSibling is taken as already first and left in place. Java monitors are
     * reentrant, so the synchronized blocks inside unlink and link reuse the lock held here.
     */
    void relinkToChain()
    {
        synchronized (owner)
        {
            if (prevSibling != null)
            {
                unlinkFromChain();
                linkToChain();
            }
        }
    }
    
    /**
     * Copied to a local so the task still gets a handle if destroy clears the field before the
     * event thread runs.
     */
    void flushHandle()
    {
        WindowHandle handle = this.handle;
        if (handle != null)
            EventQueue.invokeLater(new WindowHideTask(this, handle));
    }
    
    /**
     * Called from the manager's refreshChain; the handle comes to the front unless the 0x20000000
     * style bit is set, the bit that setFlags maps to setMinimized.
     */
    void refreshHandle()
    {
        if (handle == null)
            return;
        
        if ((styleFlags & 0x20000000) == 0)
            handle.toFront();
    }

    /**
     * The field keeps the unclipped rectangle while postBounds clips a copy; layout goes stale
     * because the grip width depends on bounds.width.
     */
    void setBounds(Rectangle rectangle)
    {
        bounds.setBounds(rectangle);
        postBounds(rectangle);
        
        needsLayout = true;
    }

    void setOuterBounds(Rectangle rectangle)
    {
        nominalBounds.setBounds(rectangle);
    }
    
    /**
     * Unlinks even when the handle is already gone, then clears the field before queuing the
     * close, so later setters see null and return early.
     */
    synchronized void destroy()
    {
        unlinkFromChain();
        
        if (handle == null)
            return;
        
        WindowHandle handle = this.handle;
        this.handle = null;
        EventQueue.invokeLater(new WindowCloseTask(this, handle));
    }
    
    /**
     * Unlinks under the old owner and links at the head of the new owner's list; null makes the
     * window top-level under the manager. updateActive follows because isActive depends on
     * ownerWindow.
     */
    synchronized void setOwner(TwiWindow value)
    {
        unlinkFromChain();
        this.owner = value != null ? value : manager;
        this.ownerWindow = value;
        linkToChain();
        updateActive();
    }

    TwiWindow getOwner()
    {
        return ownerWindow;
    }

    /**
     * The raw title is stored and the formatted one goes to the handle; isActive and
     * updateLayout's caption test check the stored one for emptiness.
     */
    void setTitle(String title)
    {
        if (handle == null)
            return;
        
        String text = formatTitle(title);
        this.title = title;
        handle.setTitle(text);
        updateActive();
    }
    
    /**
     * Uses TWI_REMOTE_SSL when the manager reports a secure session and TWI_REMOTE otherwise, with
     * argument 0 the raw title and 1 the manager's UI mode.
     */
    private String formatTitle(String value)
    {
        boolean ssl = manager.isFullscreen();
        int uiMode = manager.getUiMode();
        String pattern = Bundles.messages.getString(ssl ? "TWI_REMOTE_SSL" : "TWI_REMOTE");
        return MessageFormat.format(pattern, new Object[] { value, new Integer(uiMode) });
    }
    
    /**
     * Minimize and maximize are pushed only when bit 0x20000000 or 0x1000000 flips, while
     * minimizable and maximizable follow 0x20000 and 0x10000 on every change. styleFlags is stored
     * before updateActive because isFloating reads it.
     */
    void setFlags(int value)
    {
        if (handle == null)
            return;
        
        if (styleFlags != value)
        {
            needsLayout = true;

            if ((value & 0x20000000) != (styleFlags & 0x20000000))
                handle.setMinimized((value & 0x20000000) != 0);
            if ((value & 0x1000000) != (styleFlags & 0x1000000))
                handle.setMaximized((value & 0x1000000) != 0);
    
            styleFlags = value;
            handle.setMinimizable((value & 0x20000) != 0);
            handle.setMaximizable((value & 0x10000) != 0);
            handle.setActivatable(isActive());
            updateActive();
        }
    }
    
    /**
     * Touches the handle only when the computed state differs from the last one pushed, and posts
     * event code 5 only after construction.
     */
    private void updateActive()
    {
        boolean active = isActive();
        if (reportedActive != active)
        {
            reportedActive = active;
            handle.setListedInTaskbar(active);
            handle.setActivatable(active);
            if (initialized)
                manager.postEvent(new WindowChangeEvent(this, 5));
        }
    }

    /**
     * Always-on-top is captured before the word is replaced, so the handle hears only of a flip.
     * Example: a non-persistent window going from state 0x8 to 0 loses it, while a persistent one
     * stays on top either way.
     */
    void setStateFlags(int value)
    {
        if (handle == null)
            return;
        
        if (stateFlags != value)
        {
            boolean wasAlwaysOnTop = isAlwaysOnTop();
            needsLayout = true;
            stateFlags = value;
            updateActive();
            if (isAlwaysOnTop() != wasAlwaysOnTop)
                handle.setAlwaysOnTop(isAlwaysOnTop());
        }
    }
    
    /**
     * A zero width or height turns the region off; the old rectangle is kept but ignored.
     */
    void setDragBounds(Rectangle rect)
    {
        if ((rect.width != 0) && (rect.height != 0))
        {
            dragBounds.setBounds(rect);
            hasDragRegion = true;
        }
        else
        {
            hasDragRegion = false;
        }
    }
             
    Point getLocation()
    {
        return handle.getLocation();
    }
    
    synchronized Graphics getGraphics()
    {
        return handle == null ? null : handle.getGraphics();
    }
    
    /**
     * The manager starts an outline drag only for framed windows and otherwise just enters its
     * moving state.
     */
    boolean isFramed()
    {
        return (styleFlags & 0x1000000) == 0 &&
               (styleFlags & 0x8000000) == 0;
    }

    /**
     * Action 0 sets the small icon, which getIcon renders, and 1 sets the big icon; any other
     * action is ignored.
     */
    void setGraphic(int action, WindowGraphic graphic)
    {
        switch (action)
        {
            case 0:
                this.icon = graphic;
                handle.setIcon(graphic);
                break;
            case 1:
                this.bigIcon = graphic;
                handle.setBigIcon(graphic);
                break;
        }
    }

    void setCursor(Cursor cursor)
    {
        handle.setCursor(cursor);
    }

    // Hit codes are bit sets: 1 left, 2 top, 4 right, 8 bottom edge; -1 means outside the window.
    int hitTestArea(Point point)
    {
        // Layout must be current first, because borderSize and captionSize are null until
        // updateLayout has run.
        updateLayout();
        
        int hitCode = 0;
        if (!bounds.contains(point))
            return -1;
        
        // translate the given point as if we were at 0, 0
        Point p = new Point(point.x - bounds.x, point.y - bounds.y);

        // The grip returns 15, all four edge bits, which the manager's drag code turns into moving
        // the whole window.
        if (hasCaptionBar && gripBounds.contains(p))
        {
            hitCode = 15;
        }
        else if (hasDragRegion && dragBounds.contains(point))
        {
            // Right and bottom bits together, so a drag here moves the bottom-right corner.
            hitCode = 12;
        }        
        else if (resizable && (p.x <= borderSize.width + 1 || p.x >= bounds.width - borderSize.width - 1 ||
                               p.y <= borderSize.height + 1 || p.y >= bounds.height - borderSize.height - 1))
        {
            // Inside the resizable band, which is the border plus one pixel of slack, captionSize
            // decides the corners. Example: in a 200x100 window with caption size 16x16, local
            // point (5, 90) has p.x < 16 and p.y > 100 - 16 = 84, so the code is 9, left plus
            // bottom.
            if (p.x < captionSize.width)
            {
                if (p.y <= captionSize.height)
                    hitCode = 3;
                else if (p.y <= bounds.height - captionSize.height)
                    hitCode = 1;
                else
                    hitCode = 9;
            }
            else if (p.x > bounds.width - captionSize.width)
            {
                if (p.y <= captionSize.height)
                    hitCode = 6;
                else if (p.y <= bounds.height - captionSize.height)
                    hitCode = 4;
                else
                    hitCode = 12;
            }
            else if (p.y <= borderSize.height)
                hitCode = 2;
            else
                hitCode = 8;
        }
               
        // 0 means inside the window but on no edge, grip or drag region, and the manager lets such
        // clicks through.
        return hitCode;
    }
    
    /**
     * Picks dialog or normal frame metrics and derives resizable. It then decides whether a
     * caption grip exists and narrows it by one captionButtonSize.width for each button slot the
     * flags reserve.
     */
    private void updateLayout()
    {
        if (!needsLayout)
            return;
        
        DisplayMetrics metrics = this.manager.getMetrics();
        
        if ((styleFlags & 0x400000) != 0 &&
            (styleFlags & 0x800000) == 0)
        {
            borderSize = metrics.dialogFrameSize;   
            captionSize = metrics.dialogCornerSize; 
        }
        else
        {
            borderSize = metrics.frameSize;
            captionSize = metrics.cornerSize; 
        }
        
        // Resizing needs bit 0x40000 set, bits 0x20000000 and 0x1000000 clear, and state bit 0x80
        // clear.
        resizable = (styleFlags & 0x40000) == 0x40000 &&
                    (styleFlags & 0x20000000) == 0 &&
                    (styleFlags & 0x1000000) == 0 &&
                    (stateFlags & 0x80) == 0;
        
        // A grip exists for a titled window with either 0xc00000 bit set, or when extra bit 4 is
        // set with bit 0x1000000 and state bit 0x80 both clear.
        if (((styleFlags & 0xc00000) != 0 && !ClientStrings.isEmpty(title)) ||
            ((extraFlags & 4) != 0 &&
             (styleFlags & 0x1000000) == 0 &&
             (stateFlags & 0x80) == 0))
        {
            hasCaptionBar = true;
            
            // The grip starts inside the border and spans the inner width before the button slots
            // come off. Example: width 300, border 4, button width 18, style 0x30000 at depth 1
            // with no other bits involved: 300 - 8 = 292, minus 18 twice gives 256.
            int height = metrics.captionHeight;
            int width = bounds.width - borderSize.width - borderSize.width;
            int x = borderSize.width;
            int y = borderSize.height;
            
            if ((styleFlags & 0x80000) != 0)
                x += metrics.captionButtonSize.width;
            if ((styleFlags & 0x80000) != 0)
                width -= metrics.captionButtonSize.width;
            // Extra bit 4 takes a slot only when neither 0x80000 nor state 0x400 is set, and state
            // 0x400 takes its own slot, so these two tests remove at most one width.
            if ((extraFlags & 4) != 0 &&
                (styleFlags & 0x80000) == 0 &&
                (stateFlags & 0x400) == 0)
                width -= metrics.captionButtonSize.width;
            if ((stateFlags & 0x400) != 0)
                width -= metrics.captionButtonSize.width;
            // At depth 2 or more, either 0x20000 or 0x10000 reserves two slots together, and one
            // more slot is always reserved; below that, each of the two bits reserves one.
            if (manager.getDepth() >= 2)
            {
                if ((styleFlags & 0x20000) != 0 ||
                    (styleFlags & 0x10000) != 0)
                {
                    width -= (2 * metrics.captionButtonSize.width);
                }
                width -= metrics.captionButtonSize.width;
            }
            else
            {
                if ((styleFlags & 0x20000) != 0)
                    width -= metrics.captionButtonSize.width;
                if ((styleFlags & 0x10000) != 0)
                    width -= metrics.captionButtonSize.width;
            }
            gripBounds.setBounds(x, y, width, height);
        }
        else
        {
            hasCaptionBar = false;
        }
        
    }
    
    boolean isPersistent()
    {
        return persistent;
    }
    
    boolean isPopup()
    {
        return (extraFlags & 0x10) == 0x10;
    }
    
    /**
     * Needs the top bit and not both 0xc00000 bits: 0x80400000 is floating, 0x80c00000 is not.
     */
    boolean isFloating()
    {
        return (styleFlags & 0x80000000) == 0x80000000 &&
               (styleFlags & 0xc00000) != 0xc00000;
    }
    
    public void clearRestriction()
    {
        extraFlags = extraFlags & ~2;
    }
    
    boolean isRestricted()
    {
        return (extraFlags & 2) == 2;
    }
    
    boolean isNormal()
    {
        return !isPersistent() &&
               !isRestricted() && 
               !isPopup() && 
               !isFloating();
    }

    /**
     * Clips a copy to the desktop size, leaving the caller's rectangle and the field untouched,
     * then shifts it to the screen origin. Example: desktop 800x600 at origin (-1024, 0); rect
     * (-10, 20, 100, 50) becomes (0, 20, 90, 50) and then (-1024, 20, 90, 50). A window wholly off
     * the desktop ends with a width or height of at most 0.
     */
    private void postBounds(Rectangle rect)
    {
        if (handle == null) return;
        rect = new Rectangle(rect);
        // This local shadows the field: it holds the manager's screen rectangle, not the window's.
        final Rectangle bounds = manager.getScreenBounds();
        if (rect.x < 0)
        {
            rect.width += rect.x;
            rect.x = 0;
        }
        if (rect.y < 0)
        {
            rect.height += rect.y;
            rect.y = 0;
        }
        if (rect.x + rect.width > bounds.width) 
        {
            rect.width = bounds.width - rect.x;
        }
        if (rect.y + rect.height > bounds.height) 
        {
            rect.height = bounds.height - rect.y;
        }

        rect.x += bounds.x;
        rect.y += bounds.y;

        EventQueue.invokeLater(new WindowBoundsTask(this, rect));
    }
    
    void raiseWindow()
    {
        manager.notifyRaise(windowId);        
    }
    
    void activateWindow()
    {
        manager.notifyActivate(windowId);
    }
    
    void restoreWindow()
    {
        manager.notifyMinimize(windowId);
    }
    
    void registerWindow()
    {
        manager.notifyCreated(this);
    }
    
    void unregisterWindow()
    {
        manager.notifyDestroyed(this);
    }

	public TwiWindow getFirstChild() {
		return firstChild;
	}

	public TwiWindow getLastChild() {
		return lastChild;
	}

	public void setFirstChild(TwiWindow window) {
        firstChild = window;
	}

	public void setLastChild(TwiWindow window) {
        lastChild = window;
	}
	
	public String toString()
	{
		return  new StringBuffer().append("TWIWindow(").append(title).append(":").append(windowId).append(")").toString()  ;
	}

	public String getFormattedTitle() 
	{
		return formatTitle(title);
	}

	public String getTitle() 
	{
		return title;
	}

	/**
	 * Builds a fresh image from the small icon on each call, or returns null if none was set.
	 */
	public Image getIcon() 
	{
		return icon != null ? icon.createImage(Toolkit.getDefaultToolkit()): null;
	}
	
    /**
     * Needs a non-empty title, state bit 0x40000 or no owning window, and neither popup nor
     * floating. Example: an owned, titled window with state 0 stays inactive until state bit
     * 0x40000 is set.
     */
    public boolean isActive()
    {
        return !ClientStrings.isEmpty(title) && 
                   (((stateFlags & 0x40000) != 0) || (ownerWindow == null)) &&
                   !isPopup() && 
                   !isFloating();
    } 

    public boolean isAlwaysOnTop()
    {
        return (stateFlags & 8) != 0 | persistent;
    }
    
    boolean isSelectable()
    {
        return (stateFlags & 1) != 0;
    }
	
	/**
	 * Does not close the handle: when bit 0x20000000 is set it sends restoreWindow's notification,
	 * then brings the handle to the front.
	 */
	public void dispose()
	{
        if (((styleFlags & 0x20000000) != 0))
            restoreWindow();
        handle.toFront();
	}
	
	public void  moveWindow(int x, int y)
	{
		manager.moveWindow(windowId, x, y);
	}
	
	public void requestFocus()
	{
		manager.notifyFocus(windowId);
	}

    int getStackLevel()
    {
    	return manager.getUiFlags();
    }
    
    /**
     * These let WindowBoundsTask read private state: it reads the handle when it is built, and
     * shown and styleFlags when it runs.
     */
    static WindowHandle getHandleOf(TwiWindow window) {
		return window.handle;
	}
    
    static boolean isShownOf(TwiWindow window) {
		return window.shown;
	}

    static int getFlagsOf(TwiWindow instance) {
		return instance.styleFlags;
	}
}

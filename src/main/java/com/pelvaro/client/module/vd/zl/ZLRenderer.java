package com.pelvaro.client.module.vd.zl;

import com.pelvaro.client.module.vd.zlfont.TextRun;
import com.pelvaro.client.session.ui.ImageSurface;
import com.pelvaro.client.session.ui.Surface;
import com.pelvaro.client.util.TickListener;
import com.pelvaro.client.util.TimerThread;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Base class for ZL text renderers. ZLRenderer runs the caret, ping and
 * ping-timeout timers, and keeps the text colors, font metrics, caret
 * position and the dirty region that is flushed to the window.
 * 
 * The TimerThread class used by this class accepts a TickListener object 
 * which implements onTick() to listen for timer expiry events
 */
abstract class ZLRenderer extends SurfaceHandler implements TickListener {

    protected volatile boolean pending;
    
    
	protected volatile boolean active;
	protected volatile boolean caretEnabled;
	protected volatile boolean caretOn;
	
	private static final int PING_INTERVAL_MS = 200;
	private static final int PING_TIMEOUT_MS = 10 * 1000;
	private static final int CARET_INTERVAL_MS = 400;
	
	private TimerThread pingTimer;
	private TimerThread caretTimer;
	private TimerThread pingTimeoutTimer;
	
	protected TextAttribute style;
	
	protected int dirtyMinX;
	protected int dirtyMinY;
	protected int dirtyMaxX;
	protected int dirtyMaxY;
		
	protected int originX;
	protected int originY;
	
	protected int caretX;
	protected int caretY;
	protected int caretWidth;
	protected int caretHeight;
	
	protected int newX;
	protected int newY;
	protected int newWidth;
	protected int newHeight;
	
	protected int baselineY;
	protected int lineHeight;
	
	protected int imageX;
	protected int imageY;
	protected int imageWidth;
	protected int imageHeight;
	
	boolean fontChanged;

    Integer pendingId;
    boolean activeBeforeClip;
    boolean clipped;
    
	int pendingPings;
	private int lastPings;
	
	protected int caretDelta;
	
	ZLRenderer(ZLVirtualDriver driver, int windowId) {
		super(driver, windowId);
		pending = false;    
		active = false;
		style = new TextAttribute();
		pendingId = null;
		dirtyMinX = Integer.MAX_VALUE;
		dirtyMinY = Integer.MAX_VALUE;
		dirtyMaxX = Integer.MIN_VALUE;
		dirtyMaxY = Integer.MIN_VALUE;
		pingTimer = null;
		caretTimer = null;		
		pingTimeoutTimer = null;
		lastPings = -1;
	}
	
	void deactivate() {
		synchronized (this) {
			if (pingTimeoutTimer != null) {
		    	pingTimeoutTimer.stopLoop();
		    	pingTimeoutTimer = null;			    	
			}
			
			if (pingTimer != null) {
		    	pingTimer.stopLoop();
		    	pingTimer = null;			    	
			}
			
			if (caretTimer != null) {
				caretTimer.stopLoop();
				caretTimer = null;
			}
		}
		
		pending = false;
	
		flushDirtyRegion();
		
		caretEnabled = false;		
		active = false;
		
		super.deactivate();
	}
	
	/** 
	 * Activates the renderer and starts the caret and ping-timeout timers once.
	 */
	synchronized void startTimers() {
		if (!active) {
			active = true; 
			caretTimer = new TimerThread(this, CARET_INTERVAL_MS, "ZL CaretTimer");
			caretTimer.start();
			pingTimeoutTimer = new TimerThread(this, PING_TIMEOUT_MS, "ZL PingTimeoutTimer");
			pingTimeoutTimer.start();
		}
	}

    public void onTick(TimerThread timer) {
    	if (timer == caretTimer) {
    		if (caretEnabled) {
    			drawCaret(caretOn);
    			caretOn = !caretOn;
    		}
    		
    	} else if (timer == pingTimer) {
    		timer.stopLoop();
    		onPingTimerExpired();
    	} else if (timer == pingTimeoutTimer) {
    		checkPingTimeout();
    	}
	}
    
    void setTextColor(Color textColor) {
		style.foreground = textColor;
	}

	Color getTextColor() {
	    if (driver.debugColour != null) {
	        return driver.debugColour;
	    }
	    return style.foreground;
	}

	void setBackColor(Color backColor) {
	    style.background = backColor;
	}
	
	Color getBackColor() {
		return style.background;
	}

	void setCursorColor(Color cursorColor) {
	    style.borderColor = cursorColor;
	}
	
	Color getCursorColor() {
	    if (driver.debugColour != null) {
	        return driver.debugColour;
	    }
	    return style.borderColor;
	}
	
	void setHighlightColor(Color highlightColor) {
        style.highlightColor = highlightColor;
    }
	
    Color getHighlightColor() {
        return style.highlightColor;
    }
    
	protected Color toColor(int colorRef) {
		return new Color(colorRef & 0x00FFFFFF);
	}
	
	// attach to the font without recomputing metrics
	void bindFont(TextRun font) {
	    style.font = font;
        font.addVisitor(this); 
	}
	
	// switch to the font if it differs and recompute metrics
	public void setFont(TextRun font) {
		if (!font.isSameFont(style.font)) {
		    fontChanged = true;
		    style.font = font;
		    updateMetrics(true);
		}
	}
	
	// the font has all its glyphs now: recompute metrics
	public void recompute(TextRun font) {
	    updateMetrics(true);
	}

	protected boolean isFontChanged() {
	    return fontChanged;
	}
	
	void hideCaret() {
		caretEnabled = false;
		drawCaret(false);		
	}
	
	synchronized void setPendingBounds(int x, int y, int width, int height, boolean visible) {
	    newX = x;
	    newY = y;
	    newWidth = width;
	    newHeight = height;

	    if (!pending) {
	        caretEnabled = true;
            if (visible) {
                drawCaret(false);
            }		    
            applyPending();
            if (visible) {
                drawCaret(true);
            }
	    } 

	}

	protected void updateMetrics(boolean immediate) {
	    if (immediate || isFontChanged()) {
	        lineHeight = getAscent()+getDescent();
	        TextRun font = getFont();
	        baselineY = caretY + font.getAscent();
	    }
	}

	// sets the baseline y and line height directly
	protected void setBaseline(int y, int height) {
	    baselineY = y;
        lineHeight = height;
	}
	
	protected TextRun getFont() {
		return style.font;
	}
	
	protected int getAscent() {
		return style.font.getAscent();
	}
	
	protected int getDescent() {
		return style.font.getDescent();
	}
	
    protected synchronized void setCaretBounds(int x, int y, int width, int height, boolean visible) {
        if (active) {
            if (visible) {
                caretEnabled = false;
                drawCaret(false);            
            }
            caretX = x;
            caretY = y;
            caretWidth = width;
            caretHeight = height;
            if (visible) {
                drawCaret(true);
                caretEnabled = true;
            }
        }       
        
    }
    
    protected int getCaretX() {
    	return caretX;
    }
	
    protected synchronized Image createBackBuffer() {
        Image im = uiWindow.createImage(imageWidth,lineHeight);
        Graphics g = im.getGraphics();
        g.setColor(getBackColor());
        g.fillRect(0, 0, imageWidth, lineHeight);
        g.dispose();
        return im;        
    }
    
	protected synchronized void drawCaret(boolean on) {
		if (clipped) {
			return;
		}
        Surface surface = uiWindow.getSurface();
        surface.setColor(on ? getTextColor(): getBackColor());
        surface.fillRect(originX+caretX, originY+caretY, caretWidth, caretHeight);
        surface.dispose();
	}
    
	protected void setImageBounds(int x, int y, int width, int height) {
		imageX = x;
		imageY = y;
		imageWidth = width;
		imageHeight = height;
	}
	
	void setCursorPosition(int windowId, int x, int y, int w, int h) {
	    if (windowId == this.windowId) {
	        originX = x;
	        originY = y;
	        
	    } else if (pendingId  != null && windowId == pendingId.intValue()) {
	        markClipped(driver.getWindowRect(windowId));
	    }
	}
	
	// another window covers this one: suspend until it is hidden again
	void setClipRegion(int windowId, int targetId, int x, int y, int w, int h) {
		if (targetId == this.windowId) {
			Rectangle clip = new Rectangle(x, y, w, h);
            pendingId = new Integer(windowId);
            activeBeforeClip = active;
            active = false;
            markClipped(clip);
		}
	}
	
	private void markClipped(Rectangle clip) {
        Rectangle caretBounds = new Rectangle(originX+caretX, originY+caretY, caretWidth, caretHeight);
		if (clip.intersects(caretBounds)) {
			clipped = true;
		}
	}
	
	void onRegionHidden(int windowId) {
		if (windowId == this.windowId) {
	        deactivate();			
		} else if (pendingId != null && windowId == pendingId.intValue()) {
			pendingId = null;
			active = activeBeforeClip;
			clipped = false;
		}
	}

	void setOrigin(int x, int y) {
        originX = x;
        originY = y;
	}

	
	synchronized void drawChar(char c, char last) {
		drawCharWith(c, style.font, getTextColor(), getBackColor(), last);
	}
	
    synchronized void drawCharStyled(TextCell cell, TextCell last) {
        char lastChar = last==null ? '\0' : last.getChar();
        drawCharWith(cell.getChar(), cell.getFont(), cell.getForeground(), cell.getBackground(), lastChar);
    }
	   
    synchronized void drawCharWith(char c, TextRun font, Color fgColor, Color backColor, char last) {
		Surface surface = uiWindow.getSurface();
        if (driver.debugColour != null) {
            fgColor = driver.debugColour;
        }	        
        drawCaret(false);
        int w = font.drawChar(surface, fgColor, backColor, 
                originX+getCaretX(), originY+baselineY, c, last, lineHeight);
        // Integer.MIN_VALUE means the glyph is missing
        if (w == Integer.MIN_VALUE) {
        	driver.storeGlyph(font, c);
        	w = 0;
        }
        moveCaret(w);
        drawCaret(true);
        surface.dispose();
    }
    
    protected void moveCaret(int w) {
        setCaretBounds(caretX+w, caretY, caretWidth, caretHeight, false);
    }

	synchronized int paintChar(Image im, char c, int x, char last) {
	    return paintCharWith(im, c, x, style.font, getTextColor(), getBackColor(), last);
	}
	
	synchronized int paintCharStyled(Image im, TextCell cell, int x, TextCell last) {
        char lastChar = last==null ? '\0' : last.getChar();
        return paintCharWith(im, cell.getChar(), x, cell.getFont(), cell.getForeground(), cell.getBackground(), lastChar);
    }
	
    // returns caret movement
    synchronized int paintCharWith(Image im, char c, int x, TextRun font, 
        Color fgColor, Color backColor, char last) {    
        if (c == '\u0000') {
            return 0;
        }
        Surface surface = new ImageSurface(im.getGraphics());
        if (driver.debugColour != null) {
            fgColor = driver.debugColour;
        } 
        int w = font.drawChar(surface, fgColor, backColor, 
                x-imageX, getAscent(), c, last, lineHeight);
        // Integer.MIN_VALUE means the glyph is missing
        if (w == Integer.MIN_VALUE) {
        	driver.storeGlyph(font, c);
            w = 0;
        }
        surface.dispose();
        return w;
    }
	
    protected void drawImage(Image im) {
        Surface surface= uiWindow.getSurface();
        int x = imageX;
        int y = baselineY - getAscent();
        surface.drawImage(im, x+originX, y+originY);
        surface.dispose();

        dirtyMinX = Math.min(dirtyMinX, imageX);
        dirtyMinY = Math.min(dirtyMinY, y);
        dirtyMaxX = Math.max(dirtyMaxX, x+im.getWidth(null));
        dirtyMaxY = Math.max(dirtyMaxY, y+im.getHeight(null));
    }

    abstract int getSessionId();
    
	synchronized void sendChar(int utf16Hi, int utf16Lo, char unicode, int keysym) {
		if (active) {
			pending = true;
			pendingPings++;
			try {
				driver.sendCursorPosition(windowId, getSessionId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    void onKeyEvent(int eventType, char unicode, int keyCode) {
    }
	
	public void onPointerClick(Point clickPos) {
        int ty =  clickPos.y-originY;
        if (caretY < ty && caretY+lineHeight > ty) {
            int tx = clickPos.x-(originX+imageX); 
            onClickAt(tx);
        }
    }
	
	protected void onClickAt(int x) {
	}
	
	
	/**
	 * Called by the ping-timeout timer: if the pending ping count has not
	 * changed since the last tick, the outstanding pings are given up.
	 */
	private synchronized void checkPingTimeout() {
        if (pendingPings > 0 && pendingPings == lastPings) {
            pendingPings = 0;
            onPing(getSessionId());
        }

        lastPings = pendingPings;       
	}
	
	final synchronized void onPing(int sessionId) {
		// ignore pings for another session
		if (sessionId != getSessionId()) {
			return;
		}
		
		pendingPings--;
		
		if (pendingPings <= 0) {
			pendingPings = 0;
			if (pingTimer == null) {
				pingTimer = new TimerThread(this, PING_INTERVAL_MS, "ZL Ping Timer");
				pingTimer.start();
			}
		}
	}
	
	final synchronized void onPingTimerExpired() {
		pingTimer = null;
		if (pendingPings == 0 && pending) {
			commitPending();
			flushDirtyRegion();
		}
	}
	
	void commitPending() {
		pending = false;
		
		if (pendingId == null) {
		    active = true;
		    caretEnabled = true;
		} else {
		    activeBeforeClip = true;
		}
		
	    dirtyMaxX = Math.max(dirtyMaxX, caretX);
	    dirtyMaxY = Math.max(dirtyMaxY, caretY);
	    dirtyMinX = Math.min(dirtyMinX, caretX);
	    dirtyMinY = Math.min(dirtyMinY, caretY);		
		setPendingBounds(newX, newY, newWidth, newHeight, true);
	}
	
	// sets internal coords; doesn't update display
	protected void applyPending() {
        caretDelta = newX - caretX; 
        caretX = newX;
        caretY = newY;
        caretWidth = newWidth;
        caretHeight = newHeight;
	}
	
	void flushDirtyRegion() {
		
        synchronized (uiWindow) {
            if (uiWindow.isDirty()) {
                int flushWidth = dirtyMaxX - dirtyMinX;
                int flushHeight = dirtyMaxY - dirtyMinY + caretHeight;
                if (flushWidth > 0 && flushHeight > 0) {
                    Surface surface = uiWindow.getSurface();            		
                    int srcindex = dirtyMinX+originX;
                    int dstindex = dirtyMinY + originY;
                    surface.scrollRect(srcindex, dstindex, flushWidth, flushHeight);
                    uiWindow.clearDirty();
                    surface.dispose();
                } else {
                	uiWindow.clearDirty();
                }
            }
        }
        
		dirtyMinX = Integer.MAX_VALUE;
		dirtyMinY = Integer.MAX_VALUE;
		dirtyMaxX = Integer.MIN_VALUE;
		dirtyMaxY = Integer.MIN_VALUE;
	}
	
}

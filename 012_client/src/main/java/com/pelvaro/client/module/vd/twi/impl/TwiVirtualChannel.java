/*
 * Runs the seamless-window side of a virtual channel. Incoming packets are dispatched by type to
 * handlers that read their fields and pass window, bitmap and display data to a renderer. Outgoing
 * requests and simple commands are written back through send. The renderer exists only while TWI
 * mode is on: setUpRenderer and tearDownRenderer add and remove it together with its session view,
 * HID routing and display listener, and resize, suspend and reset events rebuild or drop it.
 * applyProfile decides twiEnabled, so it must run before setHidDevice for input to reach the
 * renderer. Callback requests are numbered by nextId and held in callbacks until a reply or a
 * reset completes them.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.Platform;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.ProfileCredentials;
import com.pelvaro.client.io.hid.HidDevice;
import com.pelvaro.client.module.vd.twi.TWIVirtualDriver;
import com.pelvaro.client.module.vd.twi.TwiVirtualChannelBase;
import com.pelvaro.client.session.RequestCallback;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionChangeEvent;
import com.pelvaro.client.session.SessionEventHandler;
import com.pelvaro.client.session.SessionListener;
import com.pelvaro.client.session.SessionStateEvent;
import com.pelvaro.client.util.DisplayListener;
import com.pelvaro.client.util.DisplayMonitor;
import com.pelvaro.client.util.IntHashtable;
import com.pelvaro.client.util.StreamUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.util.Enumeration;

/**
 * Registered as a session event handler in attachSession, and as a display listener while a
 * renderer exists.
 */
public class TwiVirtualChannel extends TwiVirtualChannelBase implements SessionEventHandler, DisplayListener  {
	
	/**
	 * Packet types under TWI mode
	 */
	
	private static final int PT_DISPLAY_INFO 	= 13;
	private static final int PT_BITMAP	     	= 14;
	private static final int PT_CREATE_WIN	    = 26;
	private static final int PT_REFRESH		 	= 27;
	private static final int PT_WINDOW_SHOW	    = 20;
	private static final int PT_WINDOW_HIDE	    = 24;
	private static final int PT_WINDOW_RECT	    = 25;
	private static final int PT_CALLBACK_REQ	= 52;
	private static final int PT_CALLBACK_REPLY	= 50;
	private static final int PT_START_APP		= 58;
	private static final int PT_KEEP_ALIVE      = 51;
	private static final int PT_UNFOCUS         = 5;
	private static final int PT_FOCUS           = 6;
	
	// value passed to pending callbacks when the session is reset
	private static final int CBR_SESSION_RESET  = 6;
	
	
	/**
	 * Display metrics filled by handleDisplayInfo. A new one is created with each renderer and set
	 * to null on teardown, so metrics that arrive without a renderer are skipped.
	 */
	private DisplayInfo header;
	private TwiRenderer renderer;
	private TwiHidListener hidListener;
	private HidDevice hidDevice;
	private SessionListener sessionListener;
	           
	
    // Dimensions
    private int width, height;
    
    /**
     * Set only by applyProfile, and cleared when a resize leaves full-screen size. Most TWI
     * actions return early while it is false.
     */
    private boolean twiEnabled = false;
    private boolean suspended;
    
    /**
     * Volatile flag read by shouldHandleEvent. It is set by a switch to windowed mode or by
     * resetAll and never cleared in this class.
     */
    private volatile boolean active = false;
    
    private Session session;
    private String domain;
    private String userName;
	private int wsrTimeout;
	private int dragBoxType;
	private Rectangle clipRect;


    // for applying the callback request
    private IntHashtable callbacks = new IntHashtable();

	/**
	 * Id for the next callback request; it advances only after a request has been sent.
	 */
	private int nextId = 0;
	

	/**
	 * Each handler must consume exactly its packet's bytes so the next type byte is read at the
	 * right place. Types not listed here go to the base class.
	 */
	protected void dispatchPacket(byte type, int size) throws IOException {
		switch (type) {
		case PT_DISPLAY_INFO:
			handleDisplayInfo(size);
			return;
		case PT_BITMAP:
			handleBitmap(size);
			break;
		case PT_WINDOW_SHOW:
			handleWindowShow();
			break;
		case PT_WINDOW_HIDE:
			handleWindowHide();
			break;
		case PT_WINDOW_RECT:
			handleWindowRect();
			break;
		case PT_CREATE_WIN:
			skip(size);
			break;
		case PT_REFRESH:
			skipPacket();
			break;
		case PT_CALLBACK_REPLY:
			handleCallbackReply();
			break;
		case PT_START_APP:
			// Nothing in the start notice is read here, so the clip region is sent and the whole
			// body is skipped.
			session.applicationStarted();
			updateClipRegion();
			skip(size);
			break;
		default:
			super.dispatchPacket(type, size);
			break;
		}
	}

    /**
     * Remember the parent session and register with it
     * for session events.
     */
	public void attachSession(Session session) {
		super.attachSession(session);
		this.session = session;
		// Registering here lets suspend, handleSuspend and shouldHandleEvent receive session state
		// events.
		session.addEventHandler(this);
	}
	
    /**
     * Handle a resize
     */
	protected void onResize(int newWidth, int newHeight) {
		// Nothing to do unless TWI is enabled
		if (!twiEnabled)
			return;

		// The work area is moved into screen-relative coordinates: with screen bounds at (1920,0)
		// and a work area of (1920,0,1920,1040), the clip becomes (0,0,1920,1040).
		Rectangle d = DisplayMonitor.getScreenBounds();
		clipRect = DisplayMonitor.getWorkArea();
		clipRect.translate(-d.x, -d.y);

		// record the old dimensions
		int oldWidth = this.width;
		int oldHeight = this.height;

		// set the new
		this.width = newWidth;
		// The fields are updated first because setUpRenderer builds the new renderer from width
		// and height.
		this.height = newHeight;

		// check for seamless mode
		if (d.width == newWidth && d.height == newHeight) {
			// send a focus change
			if (oldWidth != newWidth || oldHeight != newHeight) 
			{
				// The size matches the full screen, so TWI stays on. The unfocus and focus pair is
				// sent only when the size actually changed, and send errors are ignored so the
				// renderer is still rebuilt.
				try {
					sendSimpleCommand(PT_UNFOCUS);
					sendSimpleCommand(PT_FOCUS);
				} catch (IOException e) {}
				// recreate the renderer
				setUpRenderer();
			}
		} else {
			// switch to windowed mode
			active = true;
			// Any other size leaves TWI. With twiEnabled false, later resizes and clip refreshes
			// return early, and the mode change is requested only after the renderer is gone.
			twiEnabled = false;
			tearDownRenderer();

			session.requestModeChange(1);
		}
	}

    /**
     * Pass our current screen size to the session
     */
	public void sendScreenSize() 
	{
		session.setScreenSize(DisplayMonitor.getScreenBounds().getSize());
	}

    /**
     * Re-read the work area and send the clip region
     */
	public void refreshClip() 
	{
		if (!twiEnabled)
			return;
		
		Rectangle d = DisplayMonitor.getScreenBounds();
		clipRect = DisplayMonitor.getWorkArea();
		clipRect.translate(-d.x, -d.y);

		updateClipRegion();
	}

	protected boolean isActive() 
	{
		return twiEnabled;
	}

    /**
     * Handle a resume; the renderer is rebuilt in TWI mode
     */
	protected void onResume() throws IOException 
	{
		super.onResume();
		// The renderer is rebuilt after the base resume, and the clip region is sent whenever one
		// has been recorded.
		if (twiEnabled)
			setUpRenderer();
		updateClipRegion();
	}

	/**
	 * Send the clip region, if one is known
	 */
	private void updateClipRegion() {
		// clipRect stays null until a TWI resize or refreshClip sets it.
		if (clipRect != null) {
			new ClipRegionSender(this).send(clipRect);
		}
	}
	

    /**
     * Tear down the renderer
     */
	private void tearDownRenderer() {
		// The display listener is removed even when no renderer exists. The fields are cleared
		// before the view is removed and the renderer disposed, so later null checks in the
		// handlers skip the old renderer.
		DisplayMonitor.removeListener(this);
		if (renderer != null) {
			TwiRenderer rd = renderer;
			header = null;

			renderer = null;

			session.removeView(rd.getView());
			
			hidListener.setRenderer((TwiRenderer) null);

			rd.dispose();
		}
	}

	private void setUpRenderer() {
		// Tearing down first keeps a single renderer and a single display listener registration.
		// The renderer field is set last, after its view is added and HID input points to it.
		tearDownRenderer();
		
		DisplayMonitor.addListener(this);

		header = new DisplayInfo();
		TwiRenderer rd = new TwiRenderer(this, header, hidDevice, hidListener, 
				width, height);

		session.addView(rd.getView());
		
		hidListener.setRenderer(rd);

		renderer = rd;
	}
	
	protected void forwardWindow(int windowId, String windowName, 
			int parent, int owner, int rectX, int rectY, 
			Rectangle winRectRel, Rectangle clipRect, boolean visible) {
		
		// The base class is updated first; the renderer, when present, mirrors the same window.
		super.forwardWindow(windowId, windowName, parent, owner, rectX, 
				rectY, winRectRel, clipRect, visible);
		if (renderer != null) {
			renderer.addWindow(windowId, windowName, parent, owner,
					rectX, rectY, winRectRel, clipRect, visible );
		}
	}
	
	protected void forwardWindowRemove(int windowId) {
		
		super.forwardWindowRemove(windowId);
		
		if (renderer != null) {
			renderer.removeWindow(windowId);
		}
	}
	
	protected void forwardWindowChanges(int windowId, 
			boolean setSize, int windowSize, 
			boolean setPos, int windowPos, 
			Rectangle winRectRel, Rectangle clipRect, 
			boolean setVisible, int visibile, String newName) {
		
		super.forwardWindowChanges(windowId, setSize, windowSize,
				setPos, windowPos, winRectRel, clipRect, setVisible,
				visibile, newName);
		
		// Each change is passed on only when its flag is set or its value is non-null, so one
		// packet may update any subset of the window's properties.
		if (renderer != null) {
			if (setSize) {
				renderer.setWindowSize(windowId, windowSize);
			}
			if (setPos) {
				renderer.setWindowPos(windowId, windowPos);
			}
			if (winRectRel != null) {
				renderer.setWindowRectRel(windowId, winRectRel);
			}
			if (clipRect != null) {
				renderer.setClipRect(windowId, clipRect);
			}
			if (setVisible) {
				renderer.setVisible(windowId, visibile);
			}
			if (newName != null) {
				renderer.setWindowName(windowId, newName);
			}
		}
	}

	// PacketHandlers & Action 
	private void handleDisplayInfo(int size) throws IOException {
		
		// The leading int is read whether or not a header exists, so the else branch skips size
		// minus these 4 bytes.
		super.input.readInt();
		if (header != null) {
			// The fixed part is 51 bytes: 4 for the leading int, 40 for ten dimensions of two
			// shorts each, 4 for colour depth and dpi, and 3 single bytes. The rest of size is
			// skipped.
			int n = size;
			header.screenSize = readDimension();
			header.workAreaSize = readDimension();
			header.minTrackSize = readDimension();
			header.maxTrackSize = readDimension();
			header.iconSize = readDimension();
			header.smallIconSize = readDimension();
			header.cursorSize = readDimension();
			header.borderSize = readDimension();
			header.colorDepth = super.input.readShort();
			header.dpi = super.input.readShort();
			header.frameSize = readDimension();
			header.captionSize = readDimension();
			super.input.readByte();
			super.input.readByte();
			super.input.readByte();
			// skip whatever follows the fixed part of the packet
			n -= 51;
			skip(n);
		} else {
			skip(size - 4);
		}
	}
	
    private void handleBitmap(int size) throws IOException {
        // size counts the id and info ints, so 8 is taken off; with size 108, the body is 100
        // bytes.
        int left = size;
        int id = super.input.readInt();
        int info = super.input.readInt();
        left -= 8;
        if (left > 0) {
            byte[] body = new byte[left];
            int off = 0;
            // The body is read in a loop because read may return fewer bytes than asked. It is
            // read in full even without a renderer, so the stream stays aligned.
            while (off < left) {
                int r = super.input.read(body, off, left - off);
                if (r < 0)
                    throw new EOFException();
                off += r;
            }
            // A body that BitmapPacket rejects with ProtocolException is dropped without ending
            // the channel.
            try {
	        	if (renderer != null)
	        	{
	                BitmapPacket pkt
            		= new BitmapPacket(body);
	        		renderer.drawBitmap(id, info, pkt);
	        	}
            } catch (ProtocolException e) {}
        }
    }
    
    private void handleWindowShow() throws IOException {
		// The id is read even without a renderer so the stream stays in step.
		int id = super.input.readInt();
		if (renderer != null) renderer.showWindow(id);
	}
	
	private void handleWindowHide() throws IOException {
		int id = super.input.readInt();
		if (renderer != null) renderer.hideWindow(id);
	}

	private void handleWindowRect() throws IOException {
		int windowId = super.input.readInt();
		Rectangle rect = this.readRectangle();
		if (renderer != null) {
			renderer.setWindowRect(windowId, rect);
		}
	}

    private void skipPacket() throws IOException {
        super.input.readInt();
    }

    /**
     * Synchronized with requestWithCallback, so a reply cannot look up an id before its callback
     * is stored. Unknown ids are ignored, and the entry is removed before complete, so each
     * callback runs at most once from here.
     */
    private synchronized void handleCallbackReply() throws IOException {
        int id = super.input.readInt();
        int info = super.input.readInt();
        RequestCallback c = (RequestCallback) callbacks.get(id);
        if (c != null) {
            callbacks.remove(id);
            c.complete(info);
        }
    }

    /**
     * Send a string request packet.
     */
    private void sendStringRequest(int subtype, int id, String string1, 
    		String string2, String string3) throws IOException {
		// Each string gets a terminating NUL before encoding. If the channel encoding is
		// unsupported, the platform default charset is used.
		String encoding = getEncoding();
			
		string1 += "\0";
		string2 += "\0";
		string3 += "\0";
		
		byte []  buf1;
		byte []  buf2;
		byte []  buf3;

		try{
			buf1 = string1.getBytes(encoding);    	
			buf2 = string2.getBytes(encoding);
			buf3 = string3.getBytes(encoding);
			
		}catch(UnsupportedEncodingException e){
			buf1 = string1.getBytes();
			buf2 = string2.getBytes();
			buf3 = string3.getBytes();
		}
		
		// The 14 covers the fields after the length: subtype and id (8 bytes) and three offsets (6
		// bytes). Offsets are relative to the start of the string data. For strings "ab", "c" and
		// "", the buffers are 3, 2 and 1 bytes, giving offsets 0, 3 and 5 and a size of 20.
		int packetSize = 14 + buf1.length + buf2.length + buf3.length;
		
		int offSet = 0;
		
		int strOffset1 = offSet;
		offSet += buf1.length;
		
		int strOffset2 = offSet;
		offSet += buf2.length;
		
		int strOffset3 = offSet;
		
		ByteArrayOutputStream ostream 
			= new ByteArrayOutputStream();
		
		ostream.write(PT_CALLBACK_REQ);
		StreamUtil.writeShort(ostream, packetSize);
		StreamUtil.writeInt(ostream, subtype);
		StreamUtil.writeInt(ostream, id);
		StreamUtil.writeShort(ostream, strOffset1);

		StreamUtil.writeShort(ostream, strOffset2);
		StreamUtil.writeShort(ostream, strOffset3);
		
		ostream.write(buf1);
		ostream.write(buf2);
		ostream.write(buf3);
		
		byte[] data = ostream.toByteArray(); 
		send(data, 0, data.length);
	}

	/**
	 * Send a request and remember the callback for its reply.
	 */
	public synchronized boolean requestWithCallback(String string1, String string2, RequestCallback callback) {
		try{
			sendStringRequest(0, nextId, string1, string2, "");
			
			if (callback != null) {
				callbacks.put(nextId, callback);
			}
			nextId++;
		} catch (IOException io) {
			return false;
		}
		return true;
	}
	
	private void sendSimpleCommand(int handle) throws IOException {
		// Three bytes: the command type followed by a zero length.
		byte[] data = new byte[3];
		data[0] = (byte)handle;
		data[1] = data[2] = 0;
		send(data, 0, data.length);
	}

    /**
     * Read a dimension from the stream.
     */
	protected Dimension readDimension() throws IOException {
		// Each value is a signed short, read width first, then height.
		int width = super.input.readShort();
		int height = super.input.readShort();
		Dimension d = new Dimension(width, height);
		return d;
	}

    /**
     * Set the session listener.
     */
	public void setSessionListener(SessionListener listener) {
		sessionListener = listener;
	}

    /**
     * Remove the session listener.
     */
	public void removeSessionListener(SessionListener listener) {
		if (listener == sessionListener)
			sessionListener = null;
	}

    /**
     * Pass an event on to the session listener.
     */
	public void notifySessionListener(SessionChangeEvent event) {
		if (sessionListener != null) {
			sessionListener.onEvent(event);
		}
	}

    /**
     * Pause all display activity
     */
	public void pauseDisplay() {
		if (renderer != null) {
			renderer.pause();
		}
	}

    /**
     * Resume display activity
     */
	public void resumeDisplay() {
		if (renderer != null) {
			renderer.resume();
		}
	}

    /**
     * Return the drag box type.
     */
	int getDragBoxType() {
		return this.dragBoxType;
	}

    /**
     * Is the session still connected?
     */
	public boolean isConnected() {
		return session.isConnected();
	}

    /**
     * Return the session width.
     */
	public int getSessionWidth() {
		return session.getWidth();
	}

    /**
     * Get the timeout value
     */
	public int getWsrTimeout() {
		return wsrTimeout;
	}

    /**
     * Enable HID device / Attach the listener
     */
	public void setHidDevice(HidDevice device) 
	{
		// The HID listener is created only when TWI is on, so applyProfile must have set
		// twiEnabled before this call; otherwise no listener exists to route input to the
		// renderer.
		hidDevice = device;
		if (twiEnabled)
		{
			// add a listener for events
			hidListener	= new TwiHidListener();
			device.addListener(hidListener);
		}
	}

	/**
     * Apply the profile values. TWI is only enabled if the platform
     * supports it and TWIMode is set in the profile.
     */
	@Override
	protected void applyProfile(TWIVirtualDriver driver, IcaProfile profile) {
		super.applyProfile(driver,profile);
		
		// TWI needs both platform support and the TWIMode profile flag, which defaults to false.
		twiEnabled = 
			Platform.isTwiSupported() && profile.getBoolean("TWIMode", false); 
		
		String[] domainAndUser
			= ProfileCredentials.getCredentials(profile, 3);
		
        // Index 1 of the credentials array is taken as the domain and index 0 as the user name.
        domain 		= domainAndUser[1];
		userName 	= domainAndUser[0];
        
		wsrTimeout 	= profile.getInt("user", 
				"WFClient","TWIWSRTimeout", 10, 500);        

		// Names match case-insensitively. A missing or unrecognised value gives 1, the same as
		// outline.
		String dragBoxTypeString = profile.getString("TWIDragBoxType", "unknown");
		if (dragBoxTypeString.equalsIgnoreCase("none")) {
			dragBoxType = 0;
		} else if (dragBoxTypeString.equalsIgnoreCase("outline")) {
			dragBoxType = 1;
		} else if (dragBoxTypeString.equalsIgnoreCase("solid")) {
			dragBoxType = 2;
		} else if (dragBoxTypeString.equalsIgnoreCase("eggy")) {
			dragBoxType = 3;
		} else {
			dragBoxType = 1;
		}
	}
	
    /**
     * Handled the same way as a suspend.
     */
	public void resume(SessionStateEvent ssmEvent) {
		// resume runs the same path as suspend.
		suspend(ssmEvent);
	}
	
	/**
	 * Suspend the twivc
	 */
	public void suspend(SessionStateEvent event) {
		// The suspended flag makes repeated suspends do nothing until handleSuspend clears it. An
		// unfocus send error is ignored so the teardown still happens.
		if (twiEnabled && !suspended) {
			try {
				sendSimpleCommand(PT_UNFOCUS);
			} catch (IOException ioe) {}
			tearDownRenderer();
			suspended = true;
		}
	}
	
	/**
	 * Rebuilds the renderer, sends focus and clears suspended. It does nothing unless a suspend is
	 * in effect.
	 */
	public void handleSuspend(SessionStateEvent ssmEvent) {
		if (twiEnabled && suspended) {
			setUpRenderer();
			try {
				sendSimpleCommand(PT_FOCUS);
			} catch (IOException ioe) {}
			suspended = false;
		}
	}

	public void onEventIgnored(SessionStateEvent event) {}

	public boolean shouldHandleEvent(SessionStateEvent event) {
		// Only events of type 2 are handled, and only after active has been set by a switch to
		// windowed mode or by resetAll.
		return (event.getType() == 2
                && active);
	}

	/**
	 * Drop the renderer and tell all pending callbacks about the reset.
	 */
	public void resetAll() 
	{
		// Each stored callback is completed with CBR_SESSION_RESET; null entries are skipped.
		active = true;
		tearDownRenderer();
		
	    Enumeration elements = callbacks.elements();
        while (elements.hasMoreElements()) {
            RequestCallback e = (RequestCallback) elements.nextElement();
            if (e != null) {
                e.complete(CBR_SESSION_RESET);
            }
        }
	}
	
	
	/**
	 * SendKeepAlive
	 */
	public void sendKeepAlive(){
		try
		{
			// A failed keep-alive send is ignored.
			sendSimpleCommand(PT_KEEP_ALIVE);
		}
		catch(IOException ioe){
			
		}
	}

}

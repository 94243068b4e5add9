package com.pelvaro.client.Ui;

import com.pelvaro.client.icaprofile.IcaProfile;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * This class implements a panel that wraps a canvas.
 */
public final class SessionPanel extends Panel
					       implements ConnectCallback
{
	/**
	 * Canvas that displays the session.
	 */
	private ScreenCanvas canvas;

	/**
	 * Widget shown below the canvas, created by reflection.
	 */
	private Component widget = null; 

	/**
	 * Splash overlay screen rendering body.
	 */
	private SplashRenderer splash;

	/**
	 * Copy of the session status delivered through setStatusPart(String,
	 * boolean, int).
	 */
	private String[] statusParts;

	private MouseListener mouseListener;

	private MouseMotionListener mouseMotionListener;

	/**
	 * Connection status.
	 */
	private boolean connected;

	/**
	 * Callback interface for client.
	 */
	private ConnectCallback connectCallback;

	/**
	 * Destination for the combined status text.
	 */
	private MessageSink messageSink;

	/**
	 * These are bound once in the static initializer. The ones cleared below are null after a
	 * failed lookup.
	 */
	private static Constructor widgetConstructor;
	private static Method connectCallbackSetter;
	private static Method statusTextSetter;
	private static Method connectedSetter;
	private static Method connectableSetter;
	private static Method settingsAvailableSetter;
	private static boolean reflectionFailed = false;

	/*
	 * The widget class may be absent, so it is bound by reflection.
	 */
	static {
	// Only a missing class, a missing method or a bad class format are caught. Any other error
	// escapes class initialization.
	try {
	    Class wclass = 
		Class.forName("com.pelvaro.client.Ui.settings.widgets.n");
	    widgetConstructor = wclass.getConstructor(new Class[] {IcaProfile.class,
								   Locale.class});
	    connectCallbackSetter = 
		wclass.getMethod("setConnectCallback", new Class[] {ConnectCallback.class});
	    statusTextSetter=
		wclass.getMethod("setStatusText", new Class[] {String.class});
	    connectedSetter=
		wclass.getMethod("setConnected", new Class[] {Boolean.TYPE});
	    connectableSetter=
		wclass.getMethod("setConnectable", new Class[] {Boolean.TYPE});
		settingsAvailableSetter= 
		wclass.getMethod("setSettingsAvailable", new 
			Class[] {Boolean.TYPE});
	} catch (ClassNotFoundException e) {
		reflectionFailed = true;
	} catch (NoSuchMethodException e) {
		reflectionFailed = true;
	} catch (ClassFormatError e) {
		reflectionFailed = true;
	}
	// Clears these bindings so that no partial result from a failed lookup is used.
	if (reflectionFailed) {
		widgetConstructor = null;
		connectedSetter = null;
		statusTextSetter = null;
		connectCallbackSetter = null;
		settingsAvailableSetter= null;
	}
	} 

	/**
	 * Creates a new session panel holding a canvas of the given size.
	 * @param dx width of the canvas in pixels
	 * @param dy height of the canvas in pixels
	 * @param profile profile passed to the widget
	 */
	public SessionPanel(int dx, int dy,
						IcaProfile profile) {
		// The profile is stored here because showWidget passes it to the widget constructor.
		this.profile = profile;

		setLayout(new BorderLayout());

		canvas = new ScreenCanvas(dx, dy);
		splash = new SplashRenderer(canvas);
		// The splash is shown until setConnected(true). Installing it also re-enables canvas
		// repaints.
		canvas.setOverlay(splash);
		add("Center", canvas);
		// There are two slots at first, and setStatusPart grows the array on demand.
		statusParts = new String[] {null, null};
		canvas.requestFocus();
	}

	/**
	 * Gets the canvas associated with this panel.
	 */
	public ScreenCanvas getCanvas()
	{
		return canvas;
	}

	/**
	 * Conveniently sets the status or splash text for the overlay
	 * managed by this class.
	 */
	public void setStatusText(String newText)
	{
		splash.setStatusText(newText);
		canvas.repaint();
	}

	/**
	 * Gets the size, in pixels, of the widget.
	 *
	 * @return size of the widget in pixels as a Dimension.
	 */
	public Dimension getWidgetSize()
	{
		if (widget == null) return new Dimension (0, 0);
		else                return new Dimension (widget.getSize());
	}

	/**
	 * Sends to the bottom part of the widget a status message, specifying
	 * its placement and order within the status bar.
	 *
	 * @param status		status text to display on the bottom of the
	 *				widget
	 * @param opt		install the part if true, clear it if false
	 * @param placement 	where to place the status portion: 0=most left

	 *			1=next-to-the-most left 
	 */
	public void setStatusPart (String status, boolean opt, int placement)
	{
		// Without a sink the status part is discarded, and the parts array is left unchanged.
		if (messageSink == null)  return;

		// Check to see if status array needs to be modified:
		int xlen = statusParts.length;
		// The array grows to fit the placement: placement 3 with length 2 gives a new length of 4,
		// keeping the existing parts.
		if (placement >= xlen) {
			String[] n = new String[placement + 1];

			System.arraycopy (statusParts, 0, n, 0, statusParts.length);

			xlen = placement + 1;
			statusParts = n;
		}

		// Install the new part if requested:
		statusParts[placement] = opt ? status : null;

		// Update the entire status string:
		String newStatus = statusParts[0] != null ? statusParts[0] : "";
		// Non-null parts are joined with " - ". For example, parts {"A", null, "C"} give "A - C",
		// and {null, "B"} gives "B" with no leading separator.
		for (int c = 1 ; c < xlen ; c++)  if (statusParts[c] != null) {
			if (newStatus.length() > 0) newStatus += (" - " + statusParts[c]);
			else                                   newStatus += statusParts[c];
		}

		// Update status:
		messageSink.setMessage(newStatus);
	}

	/**
	 * Shows or hides the widget, creating it on first use.
	 *
	 * @param ctrlEnabled	show widget if true, hide if false
	 */
	public void showWidget (boolean ctrlEnabled)
	{
		if (widget == null) {

			// If binding failed, the widget is never created and stays null.
			if (reflectionFailed) {
				return;
			}

			if (!reflectionFailed) {
			try {
				widget =
				(Component)widgetConstructor.newInstance(new Object[] {profile,
					getLocale()});
				widget.setBackground(SystemColor.control);
				connectCallbackSetter.invoke(widget,
					new Object[] {this});
			} catch (InstantiationException e)
			{
				widget = null;
			} catch (IllegalAccessException e)
			{
				widget = null;
			} catch (IllegalArgumentException e)
			{
				widget = null;
			} catch (InvocationTargetException e)
			{
				widget = null;
			}
			} /* reflection Failed */
			// The widget becomes the message sink only if it implements MessageSink. It then
			// replaces any sink set earlier.
			if (widget != null && widget instanceof MessageSink)
				messageSink = (MessageSink)widget;
		}
		if (widget == null) return;
		if (ctrlEnabled)	add ("South", widget);
		else				remove (widget);
	}

	/**
	 * Method for enabling or disabling the settings feature of the widget.
	 *
	 * @param options	enable settings if TRUE, disable if FALSE
	 */
	public void setSettingsEnabled (boolean options)
	{
		if (widget == null) return;
		try {
			settingsAvailableSetter.invoke(widget, new Object[] {
						   new Boolean (options)});
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/**
	 * Method for notifying the widget that a connection has been
	 * established or terminated.  The splash overlay is removed while
	 * connected and restored otherwise.
	 * @param status	TRUE signifies connection & FALSE signifies
	 *				disconnection
	 */
	public void setConnected (boolean status)
	{
		// A disconnect is always re-applied, while a connect is applied only when the state
		// changes.
		if (!status || (connected != status)) {
			connected = status;

			// inform the widget
			if (widget != null) {
				try {
					connectedSetter.invoke(widget, new Object[] {
                        new Boolean (status)});
				} catch (IllegalAccessException e) {
				} catch (IllegalArgumentException e) {
				} catch (InvocationTargetException e) {
				}
			}
			// While connected, the overlay is removed and the paint handler draws the canvas.
			if (connected) {
				canvas.setOverlay(null);
			} else {
				canvas.setOverlay(splash);
			}
		}
	}

	public void setConnectable (boolean status)
	{
		if (widget != null)
		{
			try {
				connectableSetter.invoke(widget, new Object[] {
                        new Boolean(status)});
			} catch (IllegalAccessException e)
			{
			} catch (IllegalArgumentException e)
			{
			} catch (InvocationTargetException e)
			{
			}
		}
	}

	/**
	 * Method for quering the connection status.
	 * @return TRUE if connected, FALSE if disconnected.
	 */
	public boolean isConnected() {
		return connected;
	}


	/**
	 * Sets the callback for connection notification.
	 * @param callback		contains code to handle notification
	 */
	public void setConnectCallback (ConnectCallback callback)
	{
		connectCallback = callback;
	}


	/**
	 * Sets the destination for status messages.
	 */
	public void setMessageSink (MessageSink sink)
	{
		messageSink = sink;
	}


	/**
	 *  Method for handling connect and disconnect; forwards to the
	 *  connect callback.
	 */
	public void onConnectChanged (boolean status)
	{
		// A callback must be set beforehand; otherwise this throws NullPointerException.
		connectCallback.onConnectChanged (status);
	}

	public void onRefresh()
	{
		connectCallback.onRefresh ();
	}


	public void addMouseListener (MouseListener listener)
	{
		canvas.addMouseListener (listener);
	}

	public void removeMouseListener (MouseListener listener)
	{
		canvas.removeMouseListener (listener);
	}

	public void addMouseMotionListener (MouseMotionListener listener)
	{
		canvas.addMouseMotionListener (listener);
	}

	public void removeMouseMotionListener (MouseMotionListener listener)
	{
		canvas.removeMouseMotionListener (listener);
	}

	/**
	 * Resizes the canvas to its laid out size while an overlay is shown.
	 */
	public void doLayout()
	{
		super.doLayout();
		// Only while the splash is shown does the canvas size follow the laid-out size.
		if (canvas.getOverlay() != null)
		{
			Dimension d = canvas.getSize();
			canvas.setCanvasSize(d.width, d.height);
		}
	}

	/**
	 * Stores a reference to the profile.
	 */
	private IcaProfile profile;
}

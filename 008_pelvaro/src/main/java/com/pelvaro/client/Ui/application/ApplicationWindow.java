package com.pelvaro.client.Ui.application;

import com.pelvaro.client.Platform;
import com.pelvaro.client.StringUtil;
import com.pelvaro.client.Ui.ConnectCallback;
import com.pelvaro.client.Ui.DisplaySurface;
import com.pelvaro.client.Ui.PaintHandler;
import com.pelvaro.client.Ui.ReadyState;
import com.pelvaro.client.Ui.ScreenCanvas;
import com.pelvaro.client.Ui.SessionPanel;
import com.pelvaro.client.icaprofile.IcaProfile;

import java.awt.Component;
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

// This class implements the top-level Window object used by the ICA client.
//
public final class ApplicationWindow extends Frame implements DisplaySurface, WindowListener, ConnectCallback {

    /**
     * This class implements the top-level Window object used by the ICA client.
     */

    // The window's title

    private String title;

    // Status strings of the window, initially empty.

    private String statusStrings[];


    private SessionPanel displayPanel;

    private ScreenCanvas display;

    private ReadyState closeHandler;	// object that tracks if anything still needs this window

    private int refreshRate; 			// set in the constructor from the RefreshRate setting

    // Locations at which we cascade windows when we find no saved location.
    // Windows either increment on x or y axis. If they increment on x axis,
    // then cascadeX and cascadeY both have positive values. If they increment
    // on y axis, then cascadeX is zero and cascadeY has a positive value.

    // Offset such that cascaded windows don't overlap
    private static final int CASCADE_OFFSET = 20;
    private static int cascadeX = 0;
    private static int cascadeY = 0;

    private static Dimension usableScreenSize = null;


    public ApplicationWindow(String sessionTitle,
                             int x, int y,
                             int requestedCanvasWidth, int requestedCanvasHeight,
                             IcaProfile settings) {

        // save icon to attach to our window
        setIconImage(StringUtil.iconImageFor(this));

        // set the window title
        setTitle(sessionTitle);
        title = sessionTitle;
        statusStrings = new String[2];
        statusStrings[0] = null;
        statusStrings[1] = null;

        // make the window non-resizable unless the platform allows resizing
        if (!Platform.allowsResizableWindows()) {
            setResizable(false);
        }

        // The usable screen size is computed once and cached in a static field, so every window
        // created later reuses the first measurement, even if the display changes afterwards.
        if (usableScreenSize == null) {
            usableScreenSize = computeUsableScreenSize(this);
        }

        // The requested canvas is clipped to the usable screen area. For example, a request of
        // 1600x1200 on a usable area of 1272x970 gives a canvas of 1272x970.
        int canvasWidth = Math.min(requestedCanvasWidth, usableScreenSize.width);
        int canvasHeight = Math.min(requestedCanvasHeight, usableScreenSize.height);

        // Create the new ScreenCanvas and configure it
        displayPanel = new SessionPanel(canvasWidth, canvasHeight, settings);

        display = displayPanel.getCanvas();

        this.add("Center", displayPanel);

        displayPanel.setConnected(true);
        displayPanel.setConnectCallback(this);

        boolean showStatus = settings.getBoolean("user", "WFClient", "ShowStatusBar", true);
        // The second lookup always overwrites the first, so only the ShowStatusBar value found
        // through lookupString decides whether the widget is shown.
        showStatus = settings.getBoolean("ShowStatusBar", true);

        displayPanel.showWidget(showStatus);
        boolean showSettingsButton = settings.getBoolean("user", "WFClient", "ShowSettingsButton", true);
        // As with the status bar, the plain keyword lookup replaces the section-specific result.
        showSettingsButton = settings.getBoolean("ShowSettingsButton", true);
        displayPanel.setSettingsEnabled(showSettingsButton);

        // pack() has to run before getSize() is read below, because the cascade computation needs
        // the real frame size.
        pack();  // Needed to create window, to start building the peer object.

        // Determine the position of the new window.

        // Ensure that the specified rectangle is visible.

        boolean windowIsEntirelyOnScreen = false;
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        // The test treats the window as placeable when any part of the canvas could overlap the
        // screen. For example, x = -100 with a canvasWidth of 640 still passes this test.
        if ((x < dimension.width) && (y < dimension.height) &&
                (x > -canvasWidth) && (y > -canvasHeight)) {
            windowIsEntirelyOnScreen = true;

            // setLocation is only called here when the platform does not ask for setLocation to be
            // used. The location is applied only in that inverted case.
            if (!Platform.shouldUseSetLocation())
                this.setLocation(x, y);
        }

        // If there's not enough visible area on the screen
        // for the entire window, then cascade the window.

        if (!windowIsEntirelyOnScreen) {

            // Set our location to the next cascade position
            Dimension globalSize = this.getSize();
            // The old cascade values are saved before the current position is chosen, so the
            // next-position test below is based on where this window went, not on the updated
            // values.
            int oldX = cascadeX;
            int oldY = cascadeY;
            // When both values are 0, this is the first cascaded window. That window is centred on
            // the screen, and the point where it lands becomes the start of the cascade.
            if (cascadeX == 0 && cascadeY == 0) {
                // Compute the initial location of the window
                Point end = placeWindowAt(dimension.width / 2,
                        dimension.height / 2,
                        globalSize);
                cascadeX = end.x;
                cascadeY = end.y;
            } else {
                if (!Platform.shouldUseSetLocation())
                    this.setLocation(cascadeX, cascadeY);
            }

            // Pre-compute the next cascade position
            if ((oldX + CASCADE_OFFSET) > (dimension.width - globalSize.width)) {
                // increase on the y axis
                cascadeX = 0;
                // When the next step would run past the right edge, x is reset to 0 and y is set
                // to 1. This 1 is not a multiple of the offset, so the rounding below moves it
                // back onto the 10-pixel grid.
                cascadeY = 1;
            } else {
                // increase on the x axis
                cascadeX += CASCADE_OFFSET;
                // y moves down by the offset and is rounded down to a multiple of 10. For example,
                // 1 + 20 = 21 becomes 20, and 35 + 20 = 55 becomes 50.
                cascadeY = (cascadeY + CASCADE_OFFSET) / 10 * 10;
            }
        }

        // Set the refresh rate, limited to the range 0..150
        refreshRate = settings.getInt("RefreshRate", 10, 0);
        // The refresh rate is clamped to the range 0..150, whatever value is stored in the
        // settings.
        if (refreshRate < 0) refreshRate = 0;
        if (refreshRate > 150) refreshRate = 150;

        // make us able to deal with events on the window
        this.addWindowListener(this);
    }



    // Specifies an overriding locale for the window and its peer objects.
    //
    public void setLocale(Locale loc) {
        super.setLocale(loc);
        // The display can be null here because setLocale may be called by Frame construction
        // before display is assigned, or after CloseWindowThread has cleared it.
        if (display != null) {
            display.setLocale(loc);
        }
    }

    // Overrides the java.awt.Window method so that the bounds can be set
    // even when the window is not resizable.
    //
    public void setBounds(int x, int y, int width, int height) {
        if (isResizable()) {
            super.setBounds(x, y, width, height);
        } else {
            // Resizability is switched on just long enough to apply the bounds, then switched back
            // off, so a non-resizable window can still be moved or resized from code.
            setResizable(true);
            super.setBounds(x, y, width, height);
            setResizable(false);
        }
    }

    // Overrides the java.awt.Container method to avoid an unnecessary clear
    // operation in the default implementation.
    //
    public final void update(Graphics g) {
        // paint is called directly, without clearing the background first, to avoid flicker.
        paint(g);
    }

    // Implements the ConnectCallback interface method.
    //
    public void onConnectChanged(boolean connectionState) {
        // A null closeHandler throws here if setReadyState was never called. Only a disconnect
        // (false) signals the handler.
        if (!connectionState) {
            // set our flag back indicating things are no longer running on our behalf
            closeHandler.isReady();
        }
    }

    public void onRefresh() {
        if (display != null) {
            display.requestFocus();
        }
    }

    // Implements java.awt.event.WindowListener.windowActivated
    public void windowActivated(WindowEvent e) {
    }

    // Implements java.awt.event.WindowListener.windowClosed
    public void windowClosed(WindowEvent e) {
    }

    // Implements java.awt.event.WindowListener.windowClosing
    public void windowClosing(WindowEvent e) {
        // set our flag back indicating things are no longer running on our behalf
        closeHandler.isReady();
    }

    // Implements java.awt.event.WindowListener.windowDeactivated
    public void windowDeactivated(WindowEvent e) {
    }

    // Implements java.awt.event.WindowListener.windowDeiconified
    public void windowDeiconified(WindowEvent e) {
    }

    // Implements java.awt.event.WindowListener.windowIconified
    public void windowIconified(WindowEvent e) {
    }

    // Implements java.awt.event.WindowListener.windowOpened
    public void windowOpened(WindowEvent e) {
    }

    // Implements the DisplaySurface.createImage method.
    //
    public Image createImage(int width, int height) {
        Image newImage = display.createImage(width, height);
        return newImage;
    }

    // Implements the DisplaySurface.setPaintHandler method.
    //
    public void setPaintHandler(PaintHandler handler) {
        display.setPaintHandler(handler);
    }

    // Registers a KeyListener with the drawing area to be notified
    // of keyboard events.
    //
    public void addKeyListener(KeyListener listener) {
        display.addKeyListener(listener);
    }

    // Implements the DisplaySurface.addMouseListener method.
    //
    public void addMouseListener(MouseListener listener) {
        display.addMouseListener(listener);
    }

    // Implements the DisplaySurface.addMouseMotionListener method.
    //
    public void addMouseMotionListener(MouseMotionListener listener) {
        display.addMouseMotionListener(listener);
    }

    // Implements the DisplaySurface.addComponentListener method.
    //
    public void addComponentListener(ComponentListener listener) {
        display.addComponentListener(listener);
    }

    // Removes a KeyListener added using the addKeyListener method.
    //
    public void removeKeyListener(KeyListener listener) {
        display.removeKeyListener(listener);
    }

    // Implements the DisplaySurface.removeMouseListener method.
    //
    public void removeMouseListener(MouseListener listener) {
        display.removeMouseListener(listener);
    }

    // Implements the DisplaySurface.removeMouseMotionListener method.
    //
    public void removeMouseMotionListener(MouseMotionListener listener) {
        display.removeMouseMotionListener(listener);
    }

    // Implements the DisplaySurface.removeComponentListener method.
    //
    public void removeComponentListener(ComponentListener listener) {
        display.removeComponentListener(listener);
    }

    // Sets the handler to notify when the user tries to end the
    // session by closing the window.
    //
    public final void setReadyState(ReadyState complete) {
        closeHandler = complete;
    }

    // Gets the size of the drawing cavas for the current window, excluding
    // the window border.
    //
    public final Dimension getCanvasSize() {
        Dimension canvasSize = display.getCanvasSize();
        return canvasSize;
    }

    // Returns the available space on the screen, with the window frame excluded.
    //
    private static Dimension computeUsableScreenSize(ApplicationWindow window) {
        Dimension dim = window.getToolkit().getScreenSize();

        // A temporary Frame is given a peer with addNotify so that its insets are real values.
        // With no peer, getInsets returns zeros. removeNotify then releases the peer again.
        Frame f = new Frame();
        f.addNotify();
        Insets i = f.getInsets();
        f.removeNotify();
        // The frame decorations are subtracted from the screen size. For example, a 1280x1024
        // screen with insets 4/4/30/4 leaves 1272x990.
        dim.width -= (i.left + i.right);
        dim.height -= (i.top + i.bottom);
        return dim;
    }

    // Gets the preferred client size for ICA on this desktop.
    //
    public final Dimension getPreferredCanvasSize() {
        if (usableScreenSize == null) {
            usableScreenSize = computeUsableScreenSize(this);
        }
        // A new Dimension is built so that the clipping below never modifies the shared cached
        // usableScreenSize.
        Dimension preferredSize = new Dimension(usableScreenSize.width, usableScreenSize.height);
        Dimension fixedSize = display.getFixedSize();

        if (fixedSize != null) {
            preferredSize.width = Math.min(preferredSize.width, fixedSize.width);
            preferredSize.height = Math.min(preferredSize.height, fixedSize.height);
        }
        return preferredSize;
    }

    // Gets the maximum canvas size supported by the current full
    // screen desktop.
    //
    public final Dimension getMaximumCanvasSize() {
        Dimension maxSize = display.getMinSize();
        return maxSize;
    }

    // Sets the current resolution of the window to the specified
    // size. If the requested size is larger than the largest
    // supported desktop, it is clipped to the maximum dimensions.
    // If the desktop is already at the requested resolution,
    // this method does nothing.
    public final void setCanvasSize(int requestedCanvasWidth, int requestedCanvasHeight) {

        // If request exceeds the largest supported size, clip it.
        Dimension maxSize = getPreferredCanvasSize();
        int newCanvasWidth = Math.min(requestedCanvasWidth, maxSize.width);
        int newCanvasHeight = Math.min(requestedCanvasHeight, maxSize.height);

        // save the current size of the canvas
        Dimension oldCanvasSize = display.getCanvasSize();

        // see if we were different from the old size
        if ((newCanvasWidth != oldCanvasSize.width) || (newCanvasHeight != oldCanvasSize.height)) {
            Point windowLocation = null;
            Dimension windowSize = null;

            // A window that is not showing is not resized at all. getLocationOnScreen would throw
            // if it were called on a window that is not showing.
            if (isShowing()) {
                boolean setSize = true;
                // The old centre is captured before pack() changes the size, so the resized window
                // stays centred on the same point.
                windowLocation = getLocationOnScreen();

                // Get the size of the current window at this point in time
                windowSize = getSize();

                // Set the new size of the drawing area.
                display.setCanvasSize(newCanvasWidth, newCanvasHeight);

                // Resize the window.
                pack();
                // setSize is always true, so the window is always re-centred after a resize.
                if (setSize) {
                    // We just packed the window to get the right size.
                    placeWindowAt(windowLocation.x + (windowSize.width / 2),
                            windowLocation.y + (windowSize.height / 2),
                            this.getSize());
                }
            }
        }
    }

    // Implements the DisplaySurface.getSurfaceGraphics() method.
    //
    // If this surface has not had been initially paint()ed (shown), the method
    // calls show() to display it, and then it returns the graphics resource.
    //
    public Graphics getSurfaceGraphics() {
        Graphics gr = null;

        try {
            if (!isShowing()) {
                // The surface is shown first, so that the canvas has a peer before graphics are
                // requested from it.
                show();
            }

            // After CloseWindowThread has set display to null, this line throws
            // NullPointerException, and the method then returns null.
            gr = display.obtainGraphics();
        }
        catch (NullPointerException e) {
            // If it's been disposed severely, the instance variables have
            // been set to null. Getting the Graphics resource may generate
            // a NullPointerException in those cases. Don't let the Exception
            // be thrown up, pretend we're in a consistent state.
            gr = null;
        }

        return gr;
    }

    // Implements the DisplaySurface.setCursorIfShowing method.
    //
    public void setCursorIfShowing(Cursor cursor) {
        setCursor(cursor);
    }


    // Implements the DisplaySurface.setStatusPart method.
    //
    public void setStatusPart(String string, boolean tempHilight, int partNumber) {
        displayPanel.setStatusPart(string, tempHilight, partNumber);
    }

    // Gets a reference to the current window, if it is being displayed.
    //
    private Frame getVisibleFrame() {
        Frame rv = null;

        if (this.isShowing()) {
            rv = this;
        }
        return rv;
    }

    // Overrides the java.awt.Window method to initialize the focus of
    // the drawing area.
    //
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        if (visible) {
            display.requestFocus();
        }
    }

    // Implements the DisplaySurface.repaint method.
    //
    public void repaint() {
        try {
            // A null display here means the window has already been torn down, so the window is
            // disposed instead of repainted.
            display.repaint();
        }
        catch (NullPointerException e) {
            // If it's been disposed severely, the instance variables have
            // been set to null. Getting the Graphics resource may generate
            // a NullPointerException in those cases.
            dispose();
        }
    }

    // Paints the entire canvas.
    //
    public void paint(Graphics g) {
        try {
            display.paint(g);
        }
        catch (NullPointerException e) {
            // If it's been disposed severely, the instance variables have
            // been set to null. Getting the Graphics resource may generate
            // a NullPointerException in those cases.
            dispose();
        }
    }

    // Paints only the specified offscreen region of the image to the
    // screen.
    //
    public void paintRegion(Graphics g, int startLeft, int startTop,
                            int startWidth, int startHeight, int windowLeft, int windowTop) {
        display.paintRegion(g, startLeft, startTop, startWidth, startHeight,
                windowLeft, windowTop);
    }

    // Implements the DisplaySurface.clearFrame method.
    //
    public void clearFrame() {
        if (display != null) {
            display.clearFrame();
        }
    }

    // Implements the DisplaySurface.deactivate method.
    //
    public void deactivate() {
        if (display != null) {
            display.deactivate();
        }
    }

    // Implements the DisplaySurface.isActive method.
    //
    public boolean isActive() {
        boolean activestate = false;

        if (display != null) {
            activestate = display.isActive();
        }
        return activestate;
    }

    // Starts a seperate thread to clean up display resources and the
    // application window for this session.
    //
    public void refresh() {
        // Teardown runs on a separate thread, so the caller does not block while GUI resources are
        // freed.
        Thread closeThread = new CloseWindowThread(this, "Close ICA Display");
        closeThread.start();
    }

    // Places the current window with its center positioned as
    // specified. If this location places any portion of the
    // window beyond the screen boundaries, the position is
    // clipped to remained fully onscreen. In both cases, this
    // method returns the actual location of the upper left-hand
    // corner of the window.
    //
    private Point placeWindowAt(int centerX, int centerY, Dimension windowSize) {
        int windowWidth = windowSize.width;
        int windowHeight = windowSize.height;
        Point awtPoint = null;
        int left = 0;
        int top = 0;

        // Make sure that the window stays onscreen!
        left = centerX - (windowWidth / 2);
        top = centerY - (windowHeight / 2);
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();

        // Clip to the right and bottom edges of the screen.
        if ((left + windowWidth) > dimension.width)
            left = dimension.width - windowWidth;
        if ((top + windowHeight) > dimension.height)
            top = dimension.height - windowHeight;

        // But if the window is wider than the screen, never allow it to
        // be negative!
        if (left < 0) left = 0;
        // The left and top clamps come last, so a window larger than the screen is pinned at 0 and
        // overflows to the right or bottom instead of off the top-left.
        if (top < 0) top = 0;

        setLocation(left, top);
        awtPoint = new Point(left, top);

        return awtPoint;
    }

    // Implements the DisplaySurface.requestRepaint method by dispatching
    // a window-closing event to this window.
    //
    public void requestRepaint() {
        // This does not repaint. It dispatches WINDOW_CLOSING, which reaches windowClosing and
        // signals the close handler.
        dispatchEvent(new WindowEvent(ApplicationWindow.this, WindowEvent.WINDOW_CLOSING));
    }

    // Implements the DisplaySurface.getCanvas method.
    //
    public Component getCanvas() {
        // This returns the frame itself, not the inner ScreenCanvas.
        return ApplicationWindow.this;
    }

    // Implements DisplaySurface.isFocusTraversable
    public boolean isFocusTraversable() {
        return true;
    }

    // Implements DisplaySurface.getFlags
    public int getFlags() {
        // getFlags returns the clamped refresh rate, 0..150.
        return refreshRate;
    }

    // Gives the close thread access to the drawing area of a window.
    static ScreenCanvas getDisplay(ApplicationWindow window) {
        // Both accessors are package-private and exist so that CloseWindowThread can release the
        // display and then clear it.
        return window.display;
    }

    static ScreenCanvas setDisplay(ApplicationWindow window, ScreenCanvas newDisplay) {
        window.display = newDisplay;
        return newDisplay;
    }
}

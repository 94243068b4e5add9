/*
 * Works out the usable desktop area and the primary monitor's visible area, and uses them to
 * clamp, size and centre windows. The static initializer picks one backend: on a Microsoft JVM it
 * looks up User32.SystemParametersInfo reflectively, elsewhere the GraphicsEnvironment,
 * GraphicsDevice and GraphicsConfiguration methods plus the optional getCenterPoint and
 * getScreenInsets. getWorkArea and getVisibleArea each call refreshBounds, which asks the backend
 * for the virtual screen bounds and, only when they changed, measures the usable desktop with a
 * 1x1 probe window. The rectangles are static and shared; the first ScreenListener starts a
 * ScreenChangeWatcher that keeps refreshing them, and removing the last one stops it.
 */
package com.pelvaro.client.util;

import com.pelvaro.client.PlatformInfo;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Utility class for working with the desktop area and the primary
 * (visible) area.
 */
public final class ScreenBounds
{
    /** Interval between checks for screen changes */
    private static final int POLL_INTERVAL_MS = 2000;

    /**
     * Empty arrays passed to reflective lookups and calls of methods that take no arguments.
     */
    private static Class [] NO_CLASSES      = new Class [0];
    private static Object[] NO_ARGS         = new Object[0];

    /**
     * Looked up by name at run time; all seven lookups in initGraphicsApi stay null if any one of
     * them fails.
     */
    private static Class/*GraphicsEnvironment*/ graphicsEnvironmentClass;
    private static Class/*GraphicsDevice*/      graphicsDeviceClass;
    private static Class/*GraphicsConfig*/      graphicsConfigClass;

    private static Method getLocalEnvironmentMethod;
    private static Method getScreenDevicesMethod;
    private static Method getCenterPointMethod;
    private static Method getDefaultConfigMethod;
    private static Method getBoundsMethod;
    private static Method getScreenInsetsMethod;
    /**
     * True only when initGraphicsApi resolved every class and method it needs.
     */
    private static volatile boolean multiMonitorApiAvailable;

    /**
     * Action code passed as the first argument of SystemParametersInfo.
     */
    private static final int SPI_GETWORKAREA = 48;
    private static Method systemParametersInfoMethod;
    private static volatile boolean systemParametersAvailable;

    static
    {
        // On a Microsoft JVM only the Win32 lookup runs, so the multi-monitor fields stay null and
        // false; initCenterApi must follow initGraphicsApi because it reuses the classes that one
        // resolves.
        if (PlatformInfo.isMicrosoftJvm())
            initWin32Api();
        else
        {
            initGraphicsApi();
            initCenterApi();
        }
    }

    /**
     * All-or-nothing: a failure at any step resets every field, so none is used half-resolved.
     */
    private static void initGraphicsApi()
    {
    	try
    	{
            graphicsEnvironmentClass    = Class.forName("java.awt.GraphicsEnvironment");
            getLocalEnvironmentMethod   = graphicsEnvironmentClass.getMethod(
                                               "getLocalGraphicsEnvironment", NO_CLASSES);
            getScreenDevicesMethod      = graphicsEnvironmentClass.getMethod(
                                               "getScreenDevices", NO_CLASSES);

            graphicsDeviceClass         = Class.forName("java.awt.GraphicsDevice");
            getDefaultConfigMethod      = graphicsDeviceClass.getMethod(
                                               "getDefaultConfiguration", NO_CLASSES);

            graphicsConfigClass         = Class.forName("java.awt.GraphicsConfiguration");
            getBoundsMethod             = graphicsConfigClass.getMethod(
                                               "getBounds", NO_CLASSES);

            multiMonitorApiAvailable = true;
        }
        catch (Exception e)
        {
            graphicsEnvironmentClass  = null;
            graphicsDeviceClass       = null;
            graphicsConfigClass       = null;
            getLocalEnvironmentMethod = null;
            getScreenDevicesMethod    = null;
            getDefaultConfigMethod    = null;
            getBoundsMethod           = null;
            multiMonitorApiAvailable  = false;
        }
    	catch (ClassFormatError e)
    	{
    		graphicsEnvironmentClass  = null;
    		graphicsDeviceClass       = null;
    		graphicsConfigClass       = null;
    		getLocalEnvironmentMethod = null;
    		getScreenDevicesMethod    = null;
    		getDefaultConfigMethod    = null;
    		getBoundsMethod           = null;
    		multiMonitorApiAvailable  = false;
    	}
    }

    private static void initCenterApi()
    {
        // getCenterPoint and getScreenInsets share one try, so if either lookup fails both are
        // left null.
        if (multiMonitorApiAvailable)
        {
            try
            {
                getCenterPointMethod = graphicsEnvironmentClass.getMethod(
                                               "getCenterPoint", NO_CLASSES);
                // getScreenInsets takes a GraphicsConfiguration, which is why graphicsConfigClass
                // from initGraphicsApi is its parameter type.
                getScreenInsetsMethod = Class.forName("java.awt.Toolkit").
                                               getMethod(
                                                "getScreenInsets", new Class[] { graphicsConfigClass });
            }
            catch (Exception e)
            {
                getCenterPointMethod  = null;
                getScreenInsetsMethod = null;
            }
            catch (ClassFormatError e)
            {
            	getCenterPointMethod  = null;
            	getScreenInsetsMethod = null;
            }
        }
    }

    private static void initWin32Api()
    {
        try
        {
            // The parameter list is (int, int, int[], int); the int[] class is loaded once by its
            // JVM name "[I" and kept in intArrayClass.
            systemParametersInfoMethod = Class.forName("com.ms.win32.User32").getMethod(
                "SystemParametersInfo",
                new Class[] { Integer.TYPE, Integer.TYPE, intArrayClass != null ? intArrayClass : (intArrayClass = loadClassOrFail("[I")), Integer.TYPE });
            systemParametersAvailable = true;
        }
        catch (Exception e)
        {
            systemParametersInfoMethod = null;
            systemParametersAvailable  = false;
        }
        catch (ClassFormatError e)
        {
        	systemParametersInfoMethod = null;
        	systemParametersAvailable  = false;
        }
    }

    /**
     * Union of every screen device's bounds, or the default screen size; refreshBounds re-measures
     * the desktop only when this changes.
     */
    private static volatile Rectangle virtualBounds;
    private static volatile Rectangle desktopBounds;  // usable desktop area, measured with a probe window
    private static volatile Rectangle primaryBounds;  // the primary monitor bounds, less its screen insets
    private static volatile Rectangle visibleBounds;  // primaryBounds, intersected with desktopBounds

    /**
     * positionWindow tests for this with ==, meaning centre on the screen.
     */
    private static final Point NO_ANCHOR = null;      // Used to not specify the anchor point in positionWindow

    static Class intArrayClass;

    private ScreenBounds()
    {
    }

    /**
     * @return Rectangle representing the usable desktop area.
     */
    public static synchronized Rectangle getWorkArea()
    {
        refreshBounds();
        return desktopBounds;
    }

    /**
     * @return Rectangle representing the visible area: the primary monitor's
     * usable area intersected with the desktop area, or the desktop area if
     * the primary monitor's area is unknown.
     */
    public static synchronized Rectangle getVisibleArea()
    {
        refreshBounds();
        return (visibleBounds != null) ? visibleBounds : desktopBounds;
    }

    private static void refreshBounds()
    {
        // Holds the previous virtual bounds; on the first call it is null, equals returns false,
        // and the desktop is always measured.
        Rectangle oldDesktopBounds = virtualBounds;
        queryScreenBounds();
        if (!virtualBounds.equals(oldDesktopBounds))
        {

            /* Measure the usable desktop by placing a tiny window at the
                top-left and bottom-right corners and reading back where
                the window actually ended up. */
            int br_x = virtualBounds.x + virtualBounds.width;
            int br_y = virtualBounds.y + virtualBounds.height;
            PlaceholderWindow tmp = new PlaceholderWindow(new Frame());
            tmp.setBounds(virtualBounds.x, virtualBounds.y, 1, 1);
            // The probe must be showing, since AWT's getLocationOnScreen requires a showing
            // component.
            tmp.setVisible(true);

            /* On Unix-like platforms, a top-left location beyond a third of
                the desktop is not trusted and the desktop origin is used instead. */
            Point loc = tmp.getLocationOnScreen();
            // Example: on a 1920x1080 virtual area a reported location of (700, 400) lies past
            // both thirds (640, 360) and is replaced by (0, 0).
            if (PlatformInfo.isUnixLike()   &&
                loc.x > virtualBounds.width / 3 &&
                loc.y > virtualBounds.height / 3)
            {
                loc.x = virtualBounds.x;
                loc.y = virtualBounds.y;
            }

            tmp.setBounds(br_x, br_y, 1, 1);
            Rectangle newBounds = tmp.getBounds();
            // A window manager's late report of the first placement can land after the move, as
            // under twm; on Unix-like platforms a far corner within the first third is not trusted.
            if (PlatformInfo.isUnixLike()   &&
                newBounds.x < virtualBounds.width / 3 &&
                newBounds.y < virtualBounds.height / 3)
            {
                newBounds.x = br_x;
                newBounds.y = br_y;
            }
            tmp.setVisible(false);
            tmp.dispose();
            // Adding the probe's size turns its position into the far edge of the usable area,
            // capped at the virtual corner. Example: a probe pushed to (1919, 1039) by a 40-pixel
            // bar at the bottom gives (1920, 1040); an unmoved probe at (1920, 1080) gives (1921,
            // 1081), capped to (1920, 1080).
            newBounds.x += newBounds.width;
            newBounds.y += newBounds.height;
            if (newBounds.x > br_x) newBounds.x = br_x;
            if (newBounds.y > br_y) newBounds.y = br_y;

            desktopBounds = new Rectangle(loc.x, loc.y, newBounds.x - loc.x, newBounds.y - loc.y);
        }

        // Recomputed on every call, even when the desktop was not re-measured, because
        // primaryBounds is queried afresh each time.
        if (primaryBounds != null)
        	visibleBounds = primaryBounds.intersection(desktopBounds);
    }

    /**
     * Sets virtualBounds and primaryBounds from whichever backend the initializer found, falling
     * back to Toolkit's screen size at origin (0, 0).
     */
    private static void queryScreenBounds()
    {
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension defaultScreenSize = kit.getScreenSize();
        Rectangle defaultScreenBounds = new Rectangle(0, 0,
                                                      defaultScreenSize.width,
                                                      defaultScreenSize.height);
        primaryBounds = null;

        if (multiMonitorApiAvailable)
        {
            Rectangle combinedBounds = new Rectangle();
            try
            {
                Object localEnv = getLocalEnvironmentMethod.invoke(null, NO_ARGS);
                Object[] devices = (Object [])getScreenDevicesMethod.invoke(localEnv, NO_ARGS);
                for (int i = 0; i < devices.length; i++)
                {
                    Object device = devices[i];
                    Object conf = getDefaultConfigMethod.invoke(device, NO_ARGS);
                    Rectangle rect = (Rectangle)getBoundsMethod.invoke(conf, NO_ARGS);

                    combinedBounds = combinedBounds.union(rect);

                    if (i == 0)
                    {
                        // the first device is taken as the primary monitor; remove its screen insets
                        if (getScreenInsetsMethod != null)
                        {
                            // Example: bounds (0, 0, 1920, 1080) with a bottom inset of 40 become
                            // (0, 0, 1920, 1040).
                            Insets in = (Insets)getScreenInsetsMethod.invoke(kit, new Object[] { conf });
                            rect.width  -= (in.right + in.left);
                            rect.height -= (in.bottom + in.top);
                            rect.x += in.left;
                            rect.y += in.top;
                        }
                        primaryBounds = rect;
                    }
                }
                // virtualBounds is set only after every device was read; the return skips the
                // fallback below.
                virtualBounds = combinedBounds;
                return;
            }
            catch (Exception e)
            {
                // On any reflective failure the default screen size is used; primaryBounds keeps
                // any value set before the failure.
                virtualBounds = defaultScreenBounds;
            }
        }
        else if (systemParametersAvailable)
        {
            try
            {
                // Filled as left, top, right and bottom edges and turned into x, y, width, height
                // below: {0, 0, 1920, 1040} gives (0, 0, 1920, 1040).
                int[] rects = new int[4];
                boolean succeeded = ((Boolean)systemParametersInfoMethod.invoke(null,
                        new Object[] { new Integer(SPI_GETWORKAREA), new Integer(0x0010), rects, new Integer(0)})).booleanValue();
                if (succeeded)
                {
                    primaryBounds = new Rectangle(rects[0], rects[1], rects[2] - rects[0], rects[3] - rects[1]);
                }
            }
            catch (Exception e)
            {
                // Ignore
            }

            // On this path the virtual bounds are always the default screen size; the rectangle
            // SystemParametersInfo fills only feeds primaryBounds.
            virtualBounds = defaultScreenBounds;
        }
        else
        {
            virtualBounds = defaultScreenBounds;
        }
    }

    /** Move/size the frame so that it is not larger than the desktop area, and is
     * completely visible.
     * @param window the window which we wish to keep on the screen.
     */
    public static void clampToScreen(Window window)
    {
        // Example: work area (0, 0, 1920, 1040) and window (1800, 100, 400, 300) give x = max(0,
        // min(1800, 1520)) = 1520; a window wider than the area is narrowed to it and moved to its
        // left edge.
        Rectangle bounds = getWorkArea();
        Rectangle clientBounds = window.getBounds();
        if (clientBounds.width > bounds.width)
        {
            clientBounds.width = bounds.width;
            clientBounds.x = bounds.x;
        }
        else
        {
            clientBounds.x = Math.max(bounds.x, Math.min(clientBounds.x, bounds.x + bounds.width - clientBounds.width));
        }

        if (clientBounds.height > bounds.height)
        {
            clientBounds.height = bounds.height;
            clientBounds.y = bounds.y;
        }
        else
        {
            clientBounds.y = Math.max(bounds.y, Math.min(clientBounds.y, bounds.y + bounds.height - clientBounds.height));
        }

        window.setBounds(clientBounds);
    }

    /** Centres the window on the first showing component in the parent chain,
     * or on the screen if none of them is showing.
     */
    public static void centerOnComponent(Window window, Component parent)
    {
    	// Walks up to the first showing component, since getLocationOnScreen needs one.
    	while ((parent != null) && !parent.isShowing())
    		parent = parent.getParent();

        if (parent == null)
        	positionWindow(window, NO_ANCHOR);
        else
        {
        	Point parentOrigin = parent.getLocationOnScreen();
        	Dimension size = parent.getSize();
        	parentOrigin.translate(size.width / 2, size.height / 2);
        	positionWindow(window, parentOrigin);
        }
    }

    /**
     * Clamps the window only against the area's size, so positions are kept between (0, 0) and
     * (width, height) whatever the work area's own origin.
     */
    private static void positionWindow(Window window, Point pt)
    {
        Dimension desktopSize = getWorkArea().getSize();
        if (pt == NO_ANCHOR)
        {
            // the center point API is looked up reflectively and may be missing
            Point centerPt = null;
            try
            {
                 // With getCenterPoint the work area size is kept; without it the visible area's
                 // size is used and its middle becomes the anchor.
                 if (getCenterPointMethod != null)
                 {
                     Object localEnv = getLocalEnvironmentMethod.invoke(null, NO_ARGS);
                     centerPt = (Point)getCenterPointMethod.invoke(localEnv, NO_ARGS);
                 }
                 else
                 {
                     // no center point available: size against the visible area instead
                     desktopSize = getVisibleArea().getSize();
                 }
            }
            catch (Exception e)
            {
                // fall back to the centre of the area below
            }
            finally
            {
                // In finally so pt is never null, even when the reflective call throws; for a
                // 1920x1040 area the fallback anchor is (960, 520).
                pt = (centerPt != null) ? centerPt : new Point((desktopSize.width / 2), (desktopSize.height / 2));
            }
        }
        Dimension clientSize = window.getSize();
        if (clientSize.width > desktopSize.width || clientSize.height > desktopSize.height)
        {
        	clientSize.width  = Math.min(clientSize.width, desktopSize.width);
        	clientSize.height = Math.min(clientSize.height, desktopSize.height);
            window.setSize(clientSize);
        }
        // Example: anchor (960, 520) and an 800x600 window give x = 560 and y = 220, both inside a
        // 1920x1040 area.
        int x = pt.x - (clientSize.width / 2);
        if (x < 0)
        	x = 0;
        else if (x + clientSize.width > desktopSize.width)
        	x = desktopSize.width - clientSize.width;

        int y = pt.y - (clientSize.height / 2);
        if (y < 0)
        	y = 0;
        else if (y + clientSize.height > desktopSize.height)
        	y = desktopSize.height - clientSize.height;

        window.setLocation(x, y);
    }

    /**
     * At most one watcher runs: the first addListener starts it, and removing the last listener
     * stops and drops it.
     */
    private static volatile ScreenChangeWatcher screenWatcher = null;
    /**
     * Each listener is its own key, so adding one twice keeps a single entry and one
     * removeListener removes it.
     */
    private static Hashtable listeners = new Hashtable();

    /** Add a ScreenListener, which will be notified immediately of any
     * desktop/primary monitor changes.
     */
    public static synchronized void addListener(ScreenListener listener)
    {
        if (listener != null)
        {
            listeners.put(listener, listener);
            // These immediate callbacks run on the caller's thread while the ScreenBounds class
            // lock is held, and repeat on every add, even of a listener already present.
            listener.onDesktopChanged();
            listener.onVisibleAreaChanged();
            if (screenWatcher == null)
            {
                screenWatcher = new ScreenChangeWatcher();
                screenWatcher.start();
            }
        }
    }

    /** Remove a ScreenListener added by {@link #addListener}.
     */
    public static synchronized void removeListener(ScreenListener listener)
    {
        // Hashtable rejects a null key, so unlike addListener this throws on null.
        listeners.remove(listener);
        if (listeners.isEmpty() && screenWatcher != null)
        {
            // The reference is cleared after the stop request, so a later addListener starts a
            // fresh thread.
            screenWatcher.requestStop();
            screenWatcher = null;
        }
    }

    static Class loadClassOrFail(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Entry point for ScreenRefreshTask; unlike getWorkArea it does not take the class lock.
     */
    static void refresh()
    {
        refreshBounds();
    }

    static Rectangle getDesktopBounds()
    {
        return desktopBounds;
    }

    /**
     * Returns visibleBounds, which ScreenChangeWatcher compares between polls to detect a change
     * in the visible area.
     */
    static Rectangle getPrimaryBounds()
    {
        return visibleBounds;
    }

    static Hashtable getListeners()
    {
        return listeners;
    }
}

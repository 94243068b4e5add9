package com.pelvaro.client.Ui.application;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.Ui.ConfirmDialog;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.DisplayPanel;
import com.pelvaro.client.Ui.MessageSink;
import com.pelvaro.client.Ui.SizeListener;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.io.hid.HidController;
import com.pelvaro.client.session.DisplayStateListener;
import com.pelvaro.client.session.SessionEvent;
import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.util.IMEHandler;
import com.pelvaro.client.util.LocalizedException;
import com.pelvaro.client.util.Restorable;
import com.pelvaro.client.util.ScreenBounds;
import com.pelvaro.client.util.WindowDecorations;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * Frame for one ICA session: it sizes itself to fit the usable screen, cascades new windows,
 * switches between windowed and full-screen layouts on display events, and asks for confirmation
 * before closing.
 */
public final class SessionWindow extends JFrame implements ActionListener, WindowListener, SizeListener, DisplayStateListener, Restorable
{
    /**
     * Sentinel for a position never saved; any coordinate this large falls off the screen, so the
     * constructor treats it as "auto-position".
     */
    private static final int UNSET_POS = Integer.MAX_VALUE;

    /** Pixels to offset each new window when autopositioning windows. */
    private static final int CASCADE_STEP = 20;
    /** The current horizontal offset to use when creating a new window. */
    private static volatile int cascadeX = 0;
    /** The current vertical offset to use when creating a new window. */
    private static volatile int cascadeY = 0;

    /** The ICA session profile.  Null if the profile is not writable. */
    private final IcaProfileWriter profile;

    /** The name of this session as appears in the title bar. */
    private final String sessionName;

    /** The inner panel that contains the display canvas. */
    private final DisplayPanel panel;
    /** The display canvas that paints the ICA session output. */
    private final DisplayCanvas canvas;

    /** The session object that sends and receives packets. */
    private final SessionManager session;

    /** The dialog to use for confirming the close operation. */
    private final ConfirmDialog confirmDialog;
    /**
     * If not <code>null</code>, the bounds of the window saved before it
     * was set to fill the screen.
     */
    private Rectangle savedBounds;
    /**
     * If <code>true</code>, the session is running in embedded mode and
     * the usable screen size is not reduced by the frame insets.
     */
    private final boolean embedded;

    /**
     * Constructs a session window.
     * @param sessionName the name of this session to show in the title bar
     * @param rectangle the size of the window, and possibly the position
     *        of the window; a position off the screen (such as
     *        Integer.MAX_VALUE) means the window is automatically
     *        positioned; the size is reduced if the screen is too small
     * @param profileReader the ICA profile for this session
     * @param session the session that will communicate with the server
     * @param embedded if <code>true</code>, this window is embedded in
     *        another application
     */
    private SessionWindow(String sessionName, Rectangle rectangle,
            IcaProfileReader profileReader, SessionManager session, boolean embedded)
    {
        this.sessionName = sessionName;
        profile = (profileReader instanceof IcaProfileWriter)
                ? (IcaProfileWriter) profileReader
                : null;

        this.session = session;

        session.addDisplayStateListener(this);

        setIconImage(StringUtils.getBigIcon());

        // Set the window title.
        setTitle(sessionName);

        // TWI mode only applies when the platform supports it.
        boolean twiMode = profileReader.getBoolean("TWIMode", false)
                && PlatformInfo.hasTwiSupport();
        this.embedded = embedded;

        // Get the usable screen size (i.e. screen size minus insets).
        Dimension screenSize = getUsableScreenSize(!twiMode && !embedded);

        // Shrink window to fit on screen.
        rectangle.width = Math.min(rectangle.width, screenSize.width);
        rectangle.height = Math.min(rectangle.height, screenSize.height);

        // Create our "inner" panel that contains the display canvas.
        panel = new DisplayPanel(profileReader);
        panel.setLocale(LocaleManager.resolveLocale(profileReader, this));
        panel.setSession(session);

        canvas = panel.getDisplayCanvas();
        // Limit the desktop to the usable screen size.
        canvas.setMaxSize(screenSize.width, screenSize.height);

        // Set the initial panel and desktop size.
        panel.setOverrideSize(rectangle.getSize());
        canvas.setBaseSize(rectangle.getSize());

        //  add the panel to the frame
        getContentPane().add(BorderLayout.CENTER, panel);
        canvas.addSizeListener((SizeListener) this);

        // Confirmation dialog to show before disconnecting.
        confirmDialog = new ConfirmDialog(session,
                "ENG_CLOSE_CONNECTION_CONFIRM", this, this.getTitle());
        // The status bar's Connect/Disconnect (and a click on the idle canvas) come here.
        panel.addActionListener(this);

        panel.setRestorable(this);

        // Size the frame to its contents.
        pack();

        // Place the window at its saved location if that is on the screen,
        // otherwise cascade it from the previously opened window.

        Dimension usableArea = ScreenBounds.getVisibleArea().getSize();
        // A window counts as off screen when its top-left corner lies past the right or bottom
        // edge, or when it lies a full window width or height past the left or top edge; any of
        // these sends it to the cascade.
        if (rectangle.x >= usableArea.width || rectangle.y >= usableArea.height ||
                rectangle.x <= -rectangle.width || rectangle.y <= -rectangle.height)
            // Magic cascade updating
            synchronized(SessionWindow.class)
                {
                // The lock is on the class, so windows opening at the same moment each read and
                // advance the shared cascade offsets once.
                Dimension windowSize = getSize();
                rectangle.x = cascadeX;
                rectangle.y = cascadeY;

                // Both offsets at zero marks the first window of a cascade run, which is centred
                // instead; the centred corner then becomes the base for the next step.
                if (cascadeX == 0 && cascadeY == 0) {
                    Point p = centerWindow(usableArea.width / 2,
                            usableArea.height / 2, windowSize);
                    cascadeX = p.x;
                    cascadeY = p.y;
                } else {
                    setLocation(cascadeX, cascadeY);
                }

                // If the cascade offset exceeds the screen size, start
                // over, but shift down a bit to differentiate from the first
                // window that we opened.
                if ((rectangle.x + CASCADE_STEP) > usableArea.width - windowSize.width) {
                    // cascadeY is set to 1 rather than 0 so the (0,0) "first window" test fails on
                    // wrap-around and the next window does not get centred again.
                    cascadeX = 0;
                    cascadeY = 1;
                } else {
                    // With a base of (100,100) the next windows go to (120,120), then (140,140);
                    // the rounding to tens drops the 1 left by a wrap, so 1 becomes 20 and not 21.
                    cascadeX += CASCADE_STEP;
                    // Keep cascadeY a multiple of ten.
                    cascadeY = ((cascadeY + CASCADE_STEP) / 10) * 10;
                }
            }
        else
            // Place window at its saved location.
            setLocation(rectangle.x, rectangle.y);

        // Ensure that we get notified on close
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // Catch window events
        addWindowListener(this);

        // Attach keyboard and mouse listeners to canvas.
        HidController hid = session.getHidDispatcher();

        // Key and mouse input depends on the canvas being attached to the session's HID
        // controller; without this the canvas draws but takes no input.
        panel.setHidController(hid);
        hid.attach(canvas);

        // Bind the configured hot key to the confirmation dialog.
        String[] hk = IcaProfileHelper.getHotkey(profileReader, 2);
        // Index 1 and index 0 of the hotkey pair are passed in swapped order; keep that order if
        // getHotkey changes its layout.
        hid.getHotkeys().addHotkey(hk[1], hk[0], confirmDialog);
    }

    /**
     * Constructs the application window for the given ICA session.
     * @param m the session that will communicate with the server
     * @param p the ICA profile for this session
     * @return a newly-constructed session window
     */
    public static SessionWindow open(SessionManager m, IcaProfileReader p)
    {
        String title = IcaProfileHelper.getWindowTitle(p);
        // Auto-size profiles count as embedded: in the constructor that skips the frame-inset
        // deduction, and in isDisplayAccepting it can refuse the full-screen event.
        boolean embedded = IcaProfileHelper.isAutoSize(p);

        // Point is the saved location -or- Integer.MAX_VALUE if auto-positioning the window.
        Rectangle bounds = new Rectangle(readWindowPosition(p, title),
                IcaProfileHelper.getWindowSize(p));

        // The basic name
        String name = new StringBuffer().append(title).append(" - ")
                .append(LocaleManager.engineStrings.getString("ENG_CITRIX_ICA_CLIENT"))
                .toString();

        // The bounds rectangle goes in by reference; the constructor clamps its size and may
        // rewrite x and y.
        return new SessionWindow(name, bounds, p, m, embedded);
    }

    public MessageSink getPanel()
    {
        return panel;
    }

    public DisplayCanvas getCanvas()
    {
        return canvas;
    }

    private static Point readWindowPosition(IcaProfileReader p, String sessName)
    {
        // Skip reading the saved location for window type 7.
        int x = Integer.MAX_VALUE, y = Integer.MAX_VALUE;
        // Window type 7 never reads a saved location, so it always cascades from the MAX_VALUE
        // default.
        if (p.getInt("DesiredWinType", 10, -1) != 7) {
            final String sect = "ui";
            x = p.getIntInSection(sect, sessName, "WindowXPos", 10, UNSET_POS);
            y = p.getIntInSection(sect, sessName, "WindowYPos", 10, UNSET_POS);
        }

        //  validated by the caller against the screen size
        return new Point(x, y);
    }

    private void saveWindowPosition()
    {
        // Don't bother saving if we cannot write to the profile.
        if (profile == null)
            return;

        // Save window position if we can save back this information.
        final String sect = "ui";
        // The key names match the ones readWindowPosition reads, under the same "ui" section and
        // session name, so a saved spot is found on the next open.
        final String keyX = "WindowXPos";
        final String keyY = "WindowYPos";

        Point p = getLocation();
        final String sessionName = IcaProfileHelper.getWindowTitle(profile);
        profile.setStringInSection(sect, sessionName, keyX, String.valueOf(p.x), true);
        profile.setStringInSection(sect, sessionName, keyY, String.valueOf(p.y), true);

        profile.save();
    }

    /**
     * Centers a window to be displayed at the center of the specified area
     * @param x The x coordinate of the center of the area
     * @param y The y coordinate of the center of the area
     * @param windowSize The size of the window to be centered
     * @return The actual screen coordinates where window top-left corner will
     *         be placed
     */
    private Point centerWindow(int x, int y, Dimension windowSize)
    {
        int windowWidth = windowSize.width;
        int windowHeight = windowSize.height;
        // A 400x300 window centred on (640,400) goes to (440,250) before clamping.
        int finalX = x - (windowWidth / 2);
        int finalY = y - (windowHeight / 2);

        // screen size without panels, taskbar, etc. around (minus insets)
        Dimension screenSize = ScreenBounds.getWorkArea().getSize();

        // Make sure the session window will be visible
        if (finalX + windowWidth > screenSize.width)
            finalX = screenSize.width - windowWidth;
        // Both clamps keep the right and bottom edges inside the work area first, then the left
        // and top clamps win, so a window bigger than the work area ends up pinned at 0.
        if (finalY + windowHeight > screenSize.height)
            finalY = screenSize.height - windowHeight;
        if (finalX < 0)
            finalX = 0;
        if (finalY < 0)
            finalY = 0;

        // This also moves the frame, so the constructor's first-window branch needs no setLocation
        // of its own.
        setLocation(finalX, finalY);

        return new Point(finalX, finalY);
    }

    /**
     * Method returns available screen size (current screen size minus
     * title bar etc. window manager insets). This is the size available for
     * session window content.
     */
    private static Dimension getUsableScreenSize(boolean adjustForInset)
    {
        Dimension p = ScreenBounds.getWorkArea().getSize();
        if (adjustForInset) {
            // Measure the window manager's frame insets with a temporary frame.
            Frame frame = new Frame();
            // Insets are only known once the frame has a native peer; addNotify creates the peer
            // without ever showing the frame, and removeNotify frees it again.
            frame.addNotify();
            Insets i = frame.getInsets();
            frame.removeNotify();

            // Subtract borders and title from the window size.
            p.width -= i.left + i.right;
            p.height -= i.top + i.bottom;
        }
        return p;
    }

    // Public methods - from DisplayStateListener ======================

    /**
     * Return a component that represents the displayed content.  This method must
     * be called AFTER initialization is complete.
     */
    public Component getComponent()
    {
        return canvas;
    }

    public Window getWindow()
    {
        return this;
    }

    /**
     * Closes the window, saving its position first if it is visible.
     */
    public void onDisplayInitialized(SessionEvent event)
    {
        // Save the window position before tearing down the display, but
        // only if we're actually visible.
        if (isVisible())
            saveWindowPosition();
        // Hide the frame, then tear it down.
        setVisible(false);
        // Despite the name, this event closes the window for good; position is saved only while
        // visible, so a hidden window never overwrites the stored spot with stale coordinates.
        dispose();
    }

    /**
     * Closes the window in the same way as {@link #onDisplayInitialized}.
     */
    public void onDisplayMinimized(SessionEvent event)
    {
        // Forward to the initialized method.
        onDisplayInitialized(event);
    }

    /**
     * Restores the bounds saved by {@link #onDisplayRestored}, if any, and
     * shows the window.
     */
    public void onDisplayHidden(SessionEvent event)
    {
        // Null means no full-screen bounds were saved, so there is nothing to restore and only the
        // visibility check below runs.
        if (savedBounds != null) {
            panel.setSettingsVisible(true);
            WindowDecorations.setUndecorated(this, true);
            // Sized as saved
            setBounds(savedBounds);
            // Validate new layout
            validate();
            // Cleared so a second call does not restore stale bounds over a layout the user has
            // since changed.
            savedBounds = null;
        }

        if (!isVisible()) {
            setVisible(true);
            // Clamp only after showing, since the size with decorations is settled only once the
            // window is visible.
            ScreenBounds.clampToScreen(this);
        }
    }

    /**
     * Saves the current bounds and makes the window fill the screen.
     */
    public void onDisplayRestored(SessionEvent event)
    {
        // Save bounds for later restoring
        savedBounds = getBounds();
        // The bounds must be saved before this switch changes the decorations and size, otherwise
        // onDisplayHidden would restore the full-screen size.
        panel.setSettingsVisible(false);
        WindowDecorations.setUndecorated(this, false);
        // Maximize window, to fill-up all screen
        setBounds(ScreenBounds.getVisibleArea());
        // Validate new layout
        validate();

        if (!isVisible()) {
            setVisible(true);
        }
    }

    public boolean isDisplayAccepting(SessionEvent event)
    {
        // Accepts only event type 3, and turns it down for an embedded window on platforms that
        // can show undecorated frames.
        return (event.getType() == 3 &&
                (!(PlatformInfo.hasUndecoratedSupport() && embedded)));
    }

    // Public methods - from ActionListener ============================

    /**
     * Shows the confirm dialog or connects the session, depending on the command.
     */
    public void actionPerformed(ActionEvent event)
    {
        String command = event.getActionCommand();

        // The commands are compared by reference, so only callers passing these same literal
        // strings match; an equal string built at runtime falls through and does nothing.
        if (command == "a2") {
            confirmDialog.showMessage();
        } else if (command == "a1") {
            try {
                session.connect();
            } catch (LocalizedException locEx) {
                // The localized cause is thrown away and only a generic localized message is kept.
                throw new RuntimeException(LocaleManager.engineStrings
                        .getString("ENG_CONNECTION_ERROR"));
            }
        }
    }

    // Public methods - from WindowListener ============================

    public void windowActivated(WindowEvent e)
    {
    }

    public void windowDeactivated(WindowEvent e)
    {
    }

    public void windowIconified(WindowEvent e)
    {
        try {
            // Failures of the minimize notice are dropped on purpose; the local window state
            // changes either way.
            if (session != null)
                session.setSuspended(true);
        } catch (SessionException e1) {
            // ignore exception
        }
    }

    public void windowDeiconified(WindowEvent e)
    {
        try {
            if (session != null)
                session.setSuspended(false);
        } catch (SessionException e1) {
            // ignore exception
        }
    }

    public void windowOpened(WindowEvent e)
    {
        // IME registration follows the window's life: it is added here and removed in
        // windowClosed, which comes after dispose.
        IMEHandler.getInstance().register(this);
    }

    public void windowClosed(WindowEvent e)
    {
        IMEHandler.getInstance().unregister(this);
    }

    public void windowClosing(WindowEvent e)
    {
        // The default close operation is DO_NOTHING, so the window stays open unless the confirm
        // dialog goes on to close it.
        confirmDialog.showMessage();
    }

    // SizeListener: the canvas's size notices repack the frame around the panel and its status bar.
    public void resize(Dimension maxSize)
    {
        // Repacking only when the size differs from the preferred size avoids a relayout loop on
        // every canvas size notice.
        if (!getSize().equals(getPreferredSize())) {
            pack();
        }
    }

    public void setLocale(Locale l)
    {
        super.setLocale(l);

        // Swing calls setLocale from the super constructor, before the final fields are assigned,
        // so both can still be null here.
        if (canvas != null) {
            canvas.setLocale(l);
        }
        if (panel != null) {
            panel.setLocale(l);
        }
    }

    // Just updating bounds doesn't work if frame
    // is not resizable.  Temporarily toggle resizable.
    public void setBounds(int x, int y, int width, int height)
    {
        if (isResizable()) {
            super.setBounds(x, y, width, height);
        } else {
            // While the frame is not resizable, some window managers ignore new bounds, so
            // resizing is allowed for the length of the call and then put back.
            setResizable(true);
            super.setBounds(x, y, width, height);
            setResizable(false);
        }
    }

    /**
     * Paints without clearing the background first.
     */
    public final void update(Graphics g)
    {
        // Skipping the clear stops flicker, since the canvas paints the whole area itself.
        paint(g);
    }

    /**
     * Repaints the display canvas; disposes the window if the canvas
     * is not available.
     */
    public void repaint()
    {
        try {
            // A null canvas means construction never finished, since Swing may repaint before the
            // field is set; the window is disposed instead of painting.
            canvas.repaint();
        } catch (NullPointerException e) {
            dispose();
        }
    }

    /** Show or hide the ICA session window.
    @param b <code>true</code> to show the window, <code>false</code> to hide */
    public void setVisible(boolean b)
    {
        super.setVisible(b);

        // Focus goes to the canvas so the keystrokes the HID controller sends reach the session at
        // once.
        if (b == true)
            canvas.requestFocus();
    }

}

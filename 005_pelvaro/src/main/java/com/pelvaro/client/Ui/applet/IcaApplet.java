/*
 * Hosts a remote display session inside an applet, framed by an optional bevelled border and
 * fronted by a status panel that shows progress and error text. init() starts a thread that runs
 * run(), which reads the profile from applet parameters and from the files named by the ICAFile
 * parameters, then fixes the start mode, end mode, border width and session timeout; init()
 * returns only when run() notifies. startConnection() builds a canvas for the area inside the
 * border and a SessionUi registered with displayArea, and the CanvasHost methods then forward
 * drawing, cursor and listener calls to that canvas. stop() arms a timer that disconnects an idle
 * session, start() cancels it or auto-connects, and handleSessionEnd() removes the canvas and then
 * reconnects, redirects or waits for a click according to the end mode.
 */
package com.pelvaro.client.Ui.applet;

import com.pelvaro.client.TimerUser;
import com.pelvaro.client.Ui.CanvasHost;
import com.pelvaro.client.Ui.StatusPanel;
import com.pelvaro.client.Ui.SessionUi;
import com.pelvaro.client.Ui.IniReader;
import com.pelvaro.client.Ui.Paintable;
import com.pelvaro.client.Ui.SessionManager;
import com.pelvaro.client.Ui.IcaCanvas;
import com.pelvaro.client.icaprofile.ForwardingProfile;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.icaprofile.ProfileStore;
import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.TimerThread;
import com.pelvaro.client.Log;
import com.pelvaro.client.Strings;
import com.pelvaro.client.WindowRegistry;
import com.pelvaro.client.ModuleHost;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

/**
 * Subclasses must install a status panel through setStatusPanel and set displayArea before run()
 * and startConnection() use them, since neither is null-checked there.
 */
public abstract class IcaApplet extends Applet implements CanvasHost, MouseListener, TimerUser, Runnable, EndModes
{
    protected static final String LOG_PREFIX = "ICAApplet>          ";

    /**
     * Fallback for EndSessionTimeout; run() multiplies the value by 1000, so the default becomes
     * 300000.
     */
    private static final int DEFAULT_SESSION_TIMEOUT = 300;
    /**
     * Upper limit on the border width read from the profile; a configured 80 is cut to 50.
     */
    private static final int MAX_BORDER_WIDTH = 50;
    private static final char DOT = '.';

    // reconnect countdown display
    private static final int RECONNECT_SECONDS = 8;

    private static Object lock = new Object();

    /**
     * Set from the "border" profile value; when false, borderWidth stays 0 and drawBevel draws
     * nothing.
     */
    private boolean border;
    /**
     * Width of the frame on every side; each size calculation subtracts or adds twice this value.
     */
    int borderWidth;
    /**
     * Applet size captured in run(), restored after each session end and used as the minimum
     * canvas size.
     */
    private Dimension originalSize;
    /**
     * Non-null while a session exists; startConnection() refuses to start a second one and
     * disconnect() clears it.
     */
    private SessionUi session;
    protected SessionManager displayArea;
    /**
     * Chooses the status string: the loading text the first time, the connecting text afterwards.
     */
    private boolean loadingShown = false;
    private IcaCanvas canvas;
    private int startMode, endMode;
    /**
     * Target for the REDIRECT end mode, parsed from the "end" profile value.
     */
    private URL redirectUrl;
    /**
     * True once setErrorMessage() runs; handleSessionEnd() shows errorMessage only while this is
     * still true.
     */
    private boolean errorSet = false;
    /**
     * Pending idle timer started by stop(); tick() acts only on the timer stored here.
     */
    private TimerThread timer;
    private int sessionTimeout;
    protected ProfileStore profile;
    private StatusPanel statusPanel;
    private boolean unused;
    private boolean destroyed = false;
    /**
     * Set by a timer timeout so the next session end shows a plain click-to-connect prompt instead
     * of the end-mode handling.
     */
    private boolean clickToConnect = false;
    String errorMessage;

    public IcaApplet()
    {
        // With a null layout, the canvas and status panel are placed only by explicit bounds and
        // locations.
        setLayout(null);
    }

    /**
     * Paints a frame of width bw on the four edges of the applet rectangle and restores the
     * previous colour afterwards. Widths of 5 or more get a light grey fill with white and grey
     * lines giving a raised outer edge and a sunken inner edge; thinner widths are a plain black
     * strip.
     */
    private static final void drawBevel(Graphics g, Rectangle applet, Rectangle canvas, int bw)
    {
        int cx = applet.width;
        int cy = applet.height;

        if (bw < 1)
            return;

        Color save = g.getColor();

        // fill the entire surface
        if (bw >= 5)
            g.setColor(Color.lightGray);
        else
            g.setColor(Color.black);
        // Left, top, right and bottom strips; with cx 200, cy 100 and bw 10, the right strip
        // covers x 190 to 199.
        g.fillRect(0, 0, bw, cy);
        g.fillRect(0, 0, cx, bw);
        g.fillRect(cx - bw, 0, bw, cy);
        g.fillRect(0, cy - bw, cx, bw);

        // draw the lines only if appropriate
        if (bw >= 5)
        {
            // coordinates
            int lo = bw - 1;
            int mi0 = bw - 2;
            // reverse coordinates
            int rhi = cx - 1;
            // With cx 200 and bw 10: rmid is 198, rmi1 is 191 and rmi0 is 189, while lo is 9 and
            // mi0 is 8, so the inner lines sit just inside the strip next to the canvas.
            int rmid = cx - 2;
            int rmi1 = cx - bw + 1;
            int rmi0 = cx - bw - 1;
            // reverse verticals
            int bhi = cy - 1;
            int bmid = cy - 2;
            int bmi1 = cy - bw + 1;
            int bmi0 = cy - bw - 1;

            // semi-border
            g.setColor(Color.white);
            g.drawLine(1, 1, rmid, 1);
            g.drawLine(1, 1, 1, bmid);
            g.setColor(Color.gray);
            g.drawLine(1, bmid, rmid, bmid);
            g.drawLine(rmid, 1, rmid, bmid);

            // inner square
            g.drawLine(mi0, mi0, rmi1, mi0);
            g.drawLine(mi0, mi0, mi0, bmi1);
            g.setColor(Color.white);
            g.drawLine(mi0, bmi1, rmi1, bmi1);
            g.drawLine(rmi1, mi0, rmi1, bmi1);

            // final border
            g.setColor(Color.black);
            // Black lines close the outer bottom-right edges and the inner top-left edges,
            // completing the bevel.
            g.drawLine(0, bhi, rhi, bhi);
            g.drawLine(rhi, 0, rhi, bhi);
            g.drawLine(lo, lo, rmi0, lo);
            g.drawLine(lo, lo, lo, bmi0);
        }

        g.setColor(save);
    }

    private final void startConnection()
    {
        // Returning while a session exists keeps a click or an auto-reconnect from opening a
        // second connection.
        if (session != null)
            return;

        // reset from last disconnect attempt
        errorSet = false;

        // just update connect... string if loading
        // is already displayed
        if (loadingShown)
        {
            setStatusText(Strings.bundle.getString("ENG_CONNECTING_TO_SERVER"));
        }
        else // reload display
        {
            setStatusText(Strings.bundle.getString("ENG_LOADING_CLASS_FILES"));
            loadingShown = true;
        }

        Dimension dim = getSize();

        // Inner drawing area; for example, a 400x300 applet with borderWidth 10 gives a 380x280
        // canvas.
        int realWidth = dim.width - 2 * borderWidth;
        int realHeight = dim.height - 2 * borderWidth;

        // The canvas is not added to the applet here; getGraphics2() attaches it once drawing
        // begins.
        canvas = (IcaCanvas) new IcaCanvas(realWidth, realHeight);

        ProfileReader profileReader;

        profileReader = this.profile;

        // An absent "address" becomes an empty string, which is passed on as the server to
        // contact.
        String addr = profileReader.getString("address", "");

        session = new SessionUi(profileReader, addr, false, this);
        displayArea.addSession(session);
        session.setSessionManager(displayArea);

        session.connect();

        // The status panel is hidden once connecting starts so it no longer covers the canvas
        // area.
        if (statusPanel != null)
        {
            setStatusVisible(false);
        }
    }

    /**
     * Marks the next session end as an error, so handleSessionEnd() shows msg rather than the
     * generic terminated text, unless the connection had succeeded.
     */
    public final void setErrorMessage(String msg)
    {
        errorSet = true;
        errorMessage = msg;
    }

    /**
     * Swaps in a new status panel, first removing any earlier one from the applet, so only the
     * latest is a child.
     */
    protected final void setStatusPanel(StatusPanel st)
    {
        if (statusPanel != null)
        {
            remove(statusPanel);
        }
        statusPanel = st;
        add(st);
    }

    public final void displayStatus(String s)
    {
        setStatusText(s);
    }

    public final void setStatusText(String s)
    {
        // Status text is silently dropped until a status panel is installed.
        if (statusPanel != null)
        {
            statusPanel.showStatus(s);
        }
    }

    /**
     * Requires a status panel; when shown, it is stretched over the whole applet, border included.
     */
    protected void setStatusVisible(boolean b)
    {
        if (b)
        {
            Dimension size = getSize();
            statusPanel.setBounds(0, 0, size.width, size.height);
        }
        statusPanel.setVisible(b);
    }

    /**
     * False when no status panel has been installed.
     */
    public boolean isStatusVisible()
    {
        if (statusPanel != null)
        {
            return statusPanel.isVisible();
        }
        return false;
    }

    private static final int roundToInt(double d)
    {
        return (int) (d + 0.5);
    }

    // can't be used before profile is created
    private void setProfileValue(String key, String value)
    {
        profile.setProperty(key, value);

    }

    private void setProfileValue(String section, String tag, String item, String value, boolean max)
    {
        profile.setProperty(section, tag, item, value, max);
    }

    protected void setProfileSetting(String key, String value)
    {
        setProfileValue(key, value);
    }

    // reads the files named by the ICAFile, ICAFile2, ... parameters
    private void loadIcaFiles()
    {
        // The files are parsed only when profile is an AppletProfileManager, which run() creates
        // just before calling this.
        if (!(profile instanceof AppletProfileManager))
            return;
        AppletProfileManager pm = (AppletProfileManager) profile;

        int n = 1;
        String param;
        URL base = getDocumentBase();

        String pickle = "ICAFile";
        String key = pickle;
        // Parameters are tried as ICAFile, ICAFile2, ICAFile3 and so on; the first missing name
        // stops the loop, so if ICAFile2 is absent, ICAFile3 is never read.
        while ((param = getParameter(key)) != null)
        {
            IniReader ini;

            try
            {
                // Each name is resolved against the page's document base, so relative names load
                // from beside the page.
                InputStream in = new URL(base, param).openStream();
                ini = new IniReader(in);
                ini.parse(pm);
                in.close();
            }
            catch (MalformedURLException e)
            {}
            catch (IOException f)
            {}
            catch (SecurityException g)
            {}

            // A bad URL, a read failure or a security refusal skips only that file; later files
            // are still read.
            n++;
            key = pickle + n;
        }
    }

    // creates a session whose profile is restricted to the given overrides
    public SessionUi createSession(String[] overrides)
    {
        // Scans the overrides case-insensitively for a server address; an entry containing
        // "initialprogram:" ends the scan, so addresses listed after it are not seen.
        String go = null;
        String serverName = null;
        for (int i = 0; i < overrides.length; i++)
        {
            String s = overrides[i].toLowerCase();
            int pos = s.indexOf("initialprogram:");
            if (pos != -1)
            {
                go = s.substring(s.indexOf(':') + 2, s.length());
                break;
            }
            pos = s.indexOf("address:");
            if (pos >= 0)
            {
                // Needed because "browseraddress:" also contains "address:"; "Address:host1"
                // yields the lowercased "host1", while "BrowserAddress:x" is skipped. A later
                // address entry overwrites an earlier one.
                if (s.indexOf("browseraddress:") == -1)
                {
                    serverName = s.substring(s.indexOf(':') + 1, s.length());
                }
            }
        }

        if (go == null)
        {
            String name = serverName == null ? "" : serverName;
        }

        // profile must be a ForwardingProfile; the restricted profile carries the overrides, and
        // serverName is null when no address was found.
        return new SessionUi(((ForwardingProfile) profile).restrictTo(overrides), serverName, false);
    }

    /**
     * Skips AWT's default background clear and paints directly.
     */
    public final void update(Graphics g)
    {
        paint(g);
    }

    /**
     * Redraws only the frame and keeps the canvas positioned inside it; the canvas paints its own
     * contents.
     */
    public final void paint(Graphics g)
    {
        Dimension size = getSize();
        int width = size.width - 2 * borderWidth;
        int height = size.height - 2 * borderWidth;
        drawBevel(g, new Rectangle(0, 0, size.width, size.height), new Rectangle(borderWidth - 1, borderWidth - 1, width + 1, height + 1), borderWidth);
        if (canvas != null)
        {
            canvas.setLocation(borderWidth, borderWidth);
        }
    }

    /**
     * Empty handlers; of the mouse events, only mouseReleased acts.
     */
    public void onMouseMoved(MouseEvent me)
    {}

    public void onMouseDragged(MouseEvent me)
    {}

    public void mouseClicked(MouseEvent me)
    {}

    public void mouseExited(MouseEvent me)
    {}

    public void mouseEntered(MouseEvent me)
    {}

    public void mousePressed(MouseEvent me)
    {}

    public void mouseReleased(MouseEvent me)
    {
        // Releases on the frame are ignored; with a 400-wide applet and border 10, x must be from
        // 10 to 389.
        int x = me.getX();
        int y = me.getY();
        Dimension size = getSize();
        if (x < borderWidth || x >= size.width - borderWidth || y < borderWidth || y >= size.height - borderWidth)
        {
            return;
        }
        // The applet stops listening to itself, so one click prompt starts at most one connection;
        // handleSessionEnd() adds it again.
        removeMouseListener(this);

        if (loadingShown)
        {
            setStatusText(Strings.bundle.getString("ENG_CONNECTING_TO_SERVER"));
        }
        else // full reload
        {
            setStatusText(Strings.bundle.getString("ENG_LOADING_CLASS_FILES"));
            loadingShown = true;
        }

        startConnection();
    }

    /**
     * Runs setup on a separate thread and blocks until it finishes. The thread is started while
     * this monitor is held, so run()'s synchronized notify() cannot happen until wait() has
     * released it.
     */
    public void init()
    {
        Thread t = new Thread(this);
        synchronized (this)
        {
            t.start();
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {}
        }
    }

    public void run()
    {
        Log.trace(LOG_PREFIX + "init() - begin");
        session = null;

        WindowRegistry.register(this);

        originalSize = getSize();
        Log.trace(LOG_PREFIX + "init() - original size(" + originalSize + ")");

        Dimension size = originalSize;

        // statusPanel must already be set here; it covers the whole applet while no session is
        // shown.
        statusPanel.setBounds(0, 0, size.width, size.height);
        repaint();

        profile = new AppletProfileManager(this);
        loadIcaFiles();

        startMode = MANUAL;
        // Any "start" value other than "auto" (case ignored), including none, leaves MANUAL.
        if ("auto".equalsIgnoreCase(profile.getString("start", null)))
            startMode = AUTO;

        endMode = MANUAL;
        String sessionEnd = profile.getString("end", "manual");
        if (sessionEnd.equalsIgnoreCase("auto"))
        {
            endMode = AUTO;
        }
        else if (sessionEnd.equalsIgnoreCase("terminate"))
        {
            endMode = TERMINATE;
        }
        else
        {
            try
            {
                endMode = REDIRECT;
                redirectUrl = new URL(sessionEnd);
            }
            catch (MalformedURLException e)
            {
                endMode = MANUAL;
            }
        }

        // conflicting directives
        if (startMode == AUTO && endMode == AUTO)
        {
            // An auto start is lowered to manual when the end mode is also auto; the end mode
            // keeps its automatic reconnect.
            startMode = MANUAL;
        }

        border = profile.getBoolean("border", false);
        if (border)
        {
            // Capped at MAX_BORDER_WIDTH; without a border, borderWidth keeps its initial 0.
            borderWidth = Math.min(profile.getInt("borderWidth", 10, 6), MAX_BORDER_WIDTH);
        }
        sessionTimeout = profile.getInt("EndSessionTimeout", 10, DEFAULT_SESSION_TIMEOUT) * 1000;

        repaint();
        Log.trace(LOG_PREFIX + "init() - end");
        synchronized (this)
        {
            // Releases init(), which is waiting on this monitor.
            notify();
        }
    }

    /**
     * Focus restoration, timer cancelling and auto-connect run on a new thread, so start() returns
     * at once.
     */
    public void start()
    {
        // restore focus to canvas
        new FocusRestoreThread().start();
    }

    /**
     * The session keeps running, but a timer is armed; if start() does not cancel it first, tick()
     * disconnects. Nothing is armed when there is no session.
     */
    public void stop()
    {
        if (session != null)
        {
            timer = new TimerThread(this, sessionTimeout, "ICAApplet.Timer");
            timer.start();
        }
    }

    public void destroy()
    {
        // Set before disconnecting, so a later handleSessionEnd() stops after removing the canvas
        // and shows no prompt or countdown.
        destroyed = true;
        disconnect();
    }

    private void disconnect()
    {
        // With no session, only the field is cleared.
        if (session != null)
        {
            ModuleHost mh = session.getConnection();
            if (mh != null)
            {
                mh.shutdown();
            }
        }
        session = null;
    }

    public void tick(TimerThread t)
    {
        // Only the stored timer is honoured; one cleared by start() or replaced by a later stop()
        // is ignored. Setting clickToConnect first makes the resulting session end show the click
        // prompt.
        if (t == timer)
        {
            clickToConnect = true;
            disconnect();
            timer.stop();
            timer = null;
        }
    }

    /**
     * Listeners go to the canvas only; with no canvas, they are dropped rather than kept for a
     * later one.
     */
    public void addKeyListener(KeyListener k)
    {
        if (canvas != null)
        {
            canvas.addKeyListener(k);
        }
    }

    public void addFocusListener(FocusListener f)
    {
        if (canvas != null)
        {
            canvas.addFocusListener(f);
        }
    }

    // Canvas methods
    public final void setCanvasSource(Paintable p)
    {
        if (canvas != null)
        {
            canvas.setCanvasSource(p);
        }
    }

    /**
     * Before a canvas exists, listeners attach to the applet itself; the status panel also gets
     * each listener, so clicks on the banner reach it.
     */
    public final void addMouseListener(MouseListener m)
    {
        if (canvas != null)
        {
            canvas.addMouseListener(m);
        }
        else
        {
            super.addMouseListener(m);
        }

        if (statusPanel != null)
        {
            statusPanel.addMouseListener(m);
        }

    }

    public final Dimension getPreferredSize2()
    {
        return canvas.getCanvasSize();
    }

    /**
     * Original applet size less the frame; 400x300 with borderWidth 10 gives 380x280.
     */
    public final Dimension getMinimumCanvasSize()
    {
        Dimension min = new Dimension(originalSize);
        int borders = 2 * borderWidth;
        min.width -= borders;
        min.height -= borders;

        return min;
    }

    public final Dimension getMaximumCanvasSize()
    {
        return new Dimension(1, 1);
    }

    /**
     * Sizes the canvas and grows the applet by the frame on both sides; 640x480 with borderWidth 6
     * makes the applet 652x492.
     */
    public final void setSize2(int width, int height)
    {
        int borders = 2 * borderWidth;

        canvas.setSize2(width, height);
        resize(width + borders, height + borders);
    }

    /**
     * Attaches the canvas the first time graphics are requested while the applet is on screen,
     * gives it focus and clears the status text; later calls just return the canvas's graphics.
     */
    public final Graphics getGraphics2()
    {
        Graphics gc = null;
        if (!canvas.isShowing() && isShowing())
        {
            // in case resize() couldn't be executed
            canvas.setLocation(borderWidth, borderWidth);

            add(canvas);
            canvas.setVisible(false);
            canvas.setVisible(true);
            canvas.requestFocus();
            setStatusText(null);
        }
        gc = canvas.getGraphics();
        return gc;
    }

    public final void setCursorType(int ct)
    {
        canvas.setCursorType(ct);
    }

    /**
     * Restores the status panel and drops the canvas, then, unless the applet is destroyed, either
     * shows a click prompt after a timeout or acts on endMode. The AUTO and REDIRECT branches
     * block the calling thread for eight pauses.
     */
    public void handleSessionEnd()
    {
        // bring back banner
        setStatusVisible(true);

        // destroy backing canvas
        if (canvas != null)
        {
            canvas.setVisible(true);
            remove(canvas);
            canvas = null;
        }

        if (destroyed)
            return;

        if (clickToConnect)
        {
            clickToConnect = false;
            setStatusText(Strings.bundle.getString("ENG_CLICK_HERE_TO_CONNECT"));
            addMouseListener(this);
            return;
        }

        // A default message is filled in once and kept for later session ends.
        if (errorMessage == null)
        // default message
        {
            errorMessage = Strings.bundle.getString("ENG_CONNECTION_ERROR");
        }

        String s = Strings.bundle.getString("ENG_CONNECTION_TERMINATED");
        if (session != null)
        {
            ModuleHost mh = session.getConnection();
            if (mh != null)
            {
                // A connection that ever succeeded clears errorSet, so only failed connects show
                // errorMessage; the rest show the terminated text.
                if (mh.hasConnected())
                {
                    errorSet = false;
                }
            }
        }

        // message to display on disconnect or reconnect
        String message = (errorSet ? errorMessage : s);

        // Cleared before the switch so that startConnection() in the AUTO branch is not blocked by
        // the old session.
        session = null;
        switch (endMode)
        {
        case AUTO:
            Object args[] = new Object[1];
            // Counts down from 8 to 1, appending the formatted count to the message, then
            // reconnects.
            for (int i = RECONNECT_SECONDS; i >= 1; i--)
            {
                args[0] = new Integer(i);
                setStatusText(message + MessageFormat.format(Strings.bundle.getString("ENG_RECONNECTING_IN_SECONDS"), args));
                ImageLoader.pause(1);
            }
            setStatusText(Strings.bundle.getString("ENG_CONNECTING_TO_SERVER"));
            startConnection();
            break;
        case REDIRECT:
            Object args2[] = new Object[2];
            // The URL is argument 0 of the moving message, and the seconds count is argument 1.
            args2[0] = new String(redirectUrl.toString());
            for (int i = RECONNECT_SECONDS; i >= 1; i--)
            {
                args2[1] = new Integer(i);
                setStatusText(message + MessageFormat.format(Strings.bundle.getString("ENG_MOVING_IN_SECONDS"), args2));
                ImageLoader.pause(1);
            }
            getAppletContext().showDocument(redirectUrl);
            break;
        case TERMINATE:
            setStatusText(message);
            break;
        default:
            // MANUAL and any unrecognised mode wait for a click, after which mouseReleased()
            // reconnects.
            setStatusText(message + "- " + Strings.bundle.getString("ENG_CLICK_HERE_TO_CONNECT"));
            addMouseListener(this);
        }
        errorSet = false; // reset
        // Returns the applet to the size captured in run(), undoing any growth from setSize2().
        resize(originalSize);
    }

    /**
     * Started by start(): with no session and an AUTO start mode it connects; with a session it
     * stops and forgets any pending idle timer from stop().
     */
    private final class FocusRestoreThread extends Thread
    {

        private final IcaApplet owner;

        public void run()
        {
            owner.requestFocus();

            if (getSession(owner) == null)
            {
                if (getStartMode(owner) == AUTO)
                {
                    reconnect(owner);
                }
            }
            else
            {
                // cancel a pending session end timer
                if (getTimer(owner) != null && getTimer(owner).isAlive())
                {
                    getTimer(owner).stop();
                }
                // Cleared even when the timer has already finished, so a later tick() from it is
                // ignored.
                setTimer(owner, null);
            }
        }

        FocusRestoreThread()
        {
            owner = IcaApplet.this;
        }

    }

    /**
     * Package-level accessors that FocusRestoreThread uses to read and change its owner's private
     * state.
     */
    static SessionUi getSession(IcaApplet a)
    {
        return a.session;
    }

    static int getStartMode(IcaApplet a)
    {
        return a.startMode;
    }

    static void reconnect(IcaApplet a)
    {
        a.startConnection();
    }

    static TimerThread getTimer(IcaApplet a)
    {
        return a.timer;
    }

    static void setTimer(IcaApplet a, TimerThread t)
    {
        a.timer = t;
    }

}

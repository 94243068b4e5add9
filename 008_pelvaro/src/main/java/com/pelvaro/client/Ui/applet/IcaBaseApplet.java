package com.pelvaro.client.Ui.applet;

import com.pelvaro.client.ActiveClientTracker;
import com.pelvaro.client.Environment;
import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.Platform;
import com.pelvaro.client.StringUtil;
import com.pelvaro.client.Ui.ConnectCallback;
import com.pelvaro.client.Ui.DisplaySurface;
import com.pelvaro.client.Ui.Localizer;
import com.pelvaro.client.Ui.MessageSink;
import com.pelvaro.client.Ui.PaintHandler;
import com.pelvaro.client.Ui.ReadyState;
import com.pelvaro.client.Ui.ScreenCanvas;
import com.pelvaro.client.Ui.SessionPanel;
import com.pelvaro.client.Ui.StringLocalizer;
import com.pelvaro.client.icaprofile.IcaFileParser;
import com.pelvaro.client.icaprofile.IcaProfile2;
import com.pelvaro.client.icaprofile.IcaProfileWrapper;
import com.pelvaro.client.io.net.ip.IpHelper;
import com.pelvaro.client.io.net.ip.IpListener;
import com.pelvaro.client.module.td.TdModuleListener;
import com.pelvaro.client.session.Session2;
import com.pelvaro.client.session.SessionFactory;
import com.pelvaro.client.util.ClientException;
import com.pelvaro.client.util.TickListener;
import com.pelvaro.client.util.TimerThread;
import com.pelvaro.client.widgets.MessageDialogs;
import com.pelvaro.client.widgets.ReconnectFrame;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import netscape.security.PrivilegeManager;

/**
 * <b>This class provides the Applet implementation for the ICA client.</b><br>
 */
public abstract class IcaBaseApplet extends Applet implements DisplaySurface,
        MouseListener, TickListener, TdModuleListener, IpListener,
        ConnectCallback, StringLocalizer, MessageSink {

    private static final int DEFAULT_SIZE = 300, MAX_BORDER_WIDTH = 50;
    private static final char DOT_CHAR = '.';

    private boolean borderEnabled;
    private boolean destroyed = false, idleTimedOut = false, connecting = false;
    protected int borderWidth = 0;
    private int startMode, endMode, endSessionTimeout;
    private Dimension appletSize;
    private Session2 session;
    protected SessionPanel mainPanel;
    private ScreenCanvas displayCanvas;
    private int refreshRate;
    private URL endUrl = null;
    private TimerThread timer;
    protected IcaProfile2 profile;
    private String statusMessages[];
    public String proxyAddress; // url for proxy server from proxy.pac file
    private ProxyProperties proxyProperties = null;
    private PacScript pacScript = null;
    private String hostName;
    private String userName;
    private String password;
    private String domain;
    private String clientName;
    private String serverAddress;
    private static final String PROXY_PROVIDER_CLASS_NAME = "com.pelvaro.client.Ui.applet.f";
    private IcaProfileWrapper sessionProfile = null; //Applet specific profile used for the current connection
    private byte[] pendingData = null; //data held for the current connection
    private boolean fromSavedProfile = false; //true if this connection came from a saved profile
    private int reconnectRetries = 0; //how many times the client can try to reconnect
    /**
     * volatile because it is set through requestReconnect() and read in refresh(), which may run
     * on another thread.
     */
    private volatile boolean reconnectRequested = false; //only true if the client is reconnecting

    // End modes
    static final int END_MANUAL = 0, END_AUTO = 1, END_TERMINATE = 2,
            END_URL = 3;

    private volatile boolean connected = false;
    private DnsService dnsService = null;

    private static final String HELP_DIRECTORY = "help/";

    /**
     * This constructor sets up the container panel for the applet.
     * No action is taken until the <code>init</code> method is called by
     * the browser.
     */

    public IcaBaseApplet() {
        // Set the main layout for the applet.
        this.setLayout(new BorderLayout());

        // Holds two status-message slots, both empty at first.
        this.statusMessages = new String[] { null, null };
    }

    /**
     * Draws a simple border using a graduated colour scheme.
     *
     * @param g         The graphics object used for drawing.
     * @param outer     The dimensions of the outer rectangle; the rectangle
     *                  (including border) that is being drawn in.
     * @param inner     The dimensions of the inner rectangle.
     * @param border    The desired border width (in pixels).
     */
    private static final void drawBorder(Graphics g, Rectangle outer, Rectangle inner, int border) {
        int left, right, top, bottom, outerRight, outerBottom;

        // The outer rectangle is the client area, the window.
        left = 0; top = 0;
        outerRight = outer.width; outerBottom = outer.height;

        // The inner rectangle contains the drawn area.
        right = outerRight - border; bottom = outerBottom - border;

        // Save the current colour so we can reset it.
        Color oldColor = g.getColor();

        // The early return comes after getColor, but no colour has been changed yet, so nothing
        // needs restoring.
        if (border < 1)
            return;

        // Set the initial colour of the border to black.
        g.setColor( (border < 5) ? Color.black : Color.lightGray);

        // Draw the four border lines.
        g.fillRect(left, top, border, outerBottom);        // left
        g.fillRect(left, top, outerRight, border);         // top
        g.fillRect(right, top, border, outerBottom);       // right
        g.fillRect(left, bottom, outerRight, border);      // bottom

        if (border >= 5) {
            int d1 = border - 1;
            int d2 = border - 2;

            int ir, ib, orf, obf, orl, obl;

            // These are the x and y coordinates of the inner corners of the border.
            ir  = outerRight - border - 1;
            ib  = outerBottom - border - 1;

            // These are the corresponding x and y coordinates just outside
            // the inner edge of the border.
            orf = outerRight - border + 1;
            obf = outerBottom - border + 1;

            // These are the far edges of the right and bottom edges of the borders.
            orl = outerRight - 2;
            obl = outerBottom - 2;

            // Draw a beveled edge inside and outside the border.
            // Outside white border bevel.
            g.setColor(Color.white);

            g.drawLine(1, 1, orl, 1);
            g.drawLine(1, 1, 1, obl);

            // Outside grey border bevel.
            g.setColor(Color.gray);

            g.drawLine(1, obl, orl, obl);
            g.drawLine(orl, 1, orl, obl);

            // Inside grey border bevel.
            g.drawLine(d2, d2, orf, d2);
            g.drawLine(d2, d2, d2, obf);

            // Inside white border bevel.
            g.setColor(Color.white);

            g.drawLine(d2, obf, orf, obf);
            g.drawLine(orf, d2, orf, obf);

            g.setColor(Color.black);

            // Black outer shadow on the last row and column: orl+1 is outerRight-1 and obl+1 is
            // outerBottom-1.
            g.drawLine(0, obl+1, orl+1, obl+1);
            g.drawLine(orl+1, 0, orl+1, obl+1);

            g.drawLine(d1, d1, ir, d1);
            g.drawLine(d1, d1, d1, ib);

        }

        // Reset the colour.
        g.setColor(oldColor);
    }

    /**
     * Attempts to connect, using the session profile if one exists,
     * otherwise the applet profile.
     */
    private final void connect() {

        // Should never happen - just in case...
        if (this.session != null)
            return;

        // Update the status line.
        if (this.connecting) {
            showMessage(LocaleStrings.engineStrings.getString("ENG_CONNECTING_TO_SERVER"));
        }
        else {
            // Start to download files.
            showMessage(LocaleStrings.engineStrings.getString("ENG_LOADING_CLASS_FILES"));
            this.connecting = true;
        }

        // size and l are computed here but not used by this method.
        Dimension size = getSize();
        int l = this.borderWidth << 1;
        this.displayCanvas = mainPanel.getCanvas();

        try {
            IcaProfile2 profileToUse = sessionProfile != null ? sessionProfile : profile;
            fromSavedProfile = (sessionProfile != null);
            this.session = SessionFactory.createSession(
                    profileToUse, this, this);
            this.session.connect();
            // connected becomes true only when connect() returns without a ClientException. On
            // failure the panel is made unconnectable and session keeps whatever createSession
            // assigned.
            connected = true;
        }

        catch (ClientException ice) {
            mainPanel.setConnectable(false);
            showMessage(LocaleStrings.engineStrings.getString("ENG_CONNECTION_ERROR"));
        }

    }


    /*====================================================================*/
    // MessageSink implementation

    public final void setMessage(String message) {
        showStatus(message);
    }


    /*====================================================================*/
    // StringLocalizer implementation


    /**
     * Show a temporary on-screen message.
     *
     * @param message   the message to show.
     */
    public final void showMessage(String message) {
        mainPanel.setStatusText(message);
    }


    /*====================================================================*/
    // Private methods


    /**
     * Converts a double to a rounded integer.
     *
     * @param f     value to round.
     * @return      The rounded integer.
     */
    private static final int roundToInt(double f) {
        return (int) (f + 0.5);
    }



    /**
     * Writes a setting into the profile.
     *
     * @param key       Setting key.
     * @param value     Setting value.
     */
    private void storeSetting(String key, String value) {
        profile.setValue(key, value);
    }

    private void storeSettingWithDefault(String group, String appName, String key, String value, boolean defaultValue) {
        profile.importSetting(group, appName, key, value, defaultValue);
    }

    /**
     * Writes per-instance settings into the profile. Subclasses can override
     * this method to write settings into the profile when it loads.
     *
     * @param key       Setting key.
     * @param value     Setting value.
     */
    protected void setSetting(String key, String value) {
        storeSetting(key, value);
    }




    /**
     * Loads settings from one or more ICA files. ICA file paths are obtained
     * from the 'ICAFile' (or 'ICAFileN') parameter tags.
     */
    private void loadIcaFiles() {
        if (!(profile instanceof ConfigurableProfile)) return;
        ConfigurableProfile config = (ConfigurableProfile)profile;

        URL documentBase = getDocumentBase();
        int i = 1;
        String param = "ICAFile", cookie = null;
        // The cookie is forwarded only on Mac OS X. Elsewhere the connection gets no explicit
        // Cookie header from this code.
        if (Platform.isMacOsX()) {
            cookie = getParameter("HttpCookie");
        }
        // Reads ICAFile, then ICAFile2, ICAFile3 and so on, and stops at the first name with no
        // parameter. A gap in the numbering hides every later file. Each file is parsed into the
        // same profile, so a later file overrides earlier values for the same key.
        for(; (param = getParameter(param)) != null; param="ICAFile"+(++i)) {
            try {
                // Relative paths resolve against the page's document base, not the code base.
                URL url = new URL(documentBase, param);
                URLConnection conn = url.openConnection();
                if (cookie != null) {
                    conn.setRequestProperty("Cookie", cookie);
                }

                InputStream stream = conn.getInputStream();
                BufferedInputStream bufferedStream = new BufferedInputStream(stream);
                // The header is read and then the stream is reset, so the parser sees the file
                // from its first byte. The header must fit in the 2047-byte mark limit; if it does
                // not, reset() throws an IOException and the file is reported as a load error.
                bufferedStream.mark(2047); //for header

                String firstLine = IcaFileParser.readHeader(bufferedStream);
                bufferedStream.reset();

                IcaFileParser parser = new IcaFileParser(bufferedStream, firstLine);
                parser.parseInto(config);

                bufferedStream.close();
            }
            catch(MalformedURLException e) {
                String title = LocaleStrings.engineStrings.getString("ENG_ERROR_TITLE");
                String message = LocaleStrings.engineStrings.getString("ICAFILE_NOT_FOUND");
                MessageDialogs.showWarning(StringUtil.getFrame(this), title, message);
            }
            catch(IOException e) {
                String msg = LocaleStrings.engineStrings.getString("ENG_ERROR_TITLE");
                String message = LocaleStrings.engineStrings.getString("ICAFILE_LOAD_ERROR");
                MessageDialogs.showWarning(StringUtil.getFrame(this), msg, message);
            }
            catch(SecurityException e) {
                String title = LocaleStrings.engineStrings.getString("ENG_ERROR_TITLE");
                String message = LocaleStrings.engineStrings.getString("ICAFILE_ACCESS_DENIED");
                MessageDialogs.showWarning(StringUtil.getFrame(this), title, message);
            }
        }
    }

    /*====================================================================*/
    // Applet methods (see superclass)


    /**
     * Called by the browser to repaint an area of the applet.
     * Normally the browser may attempt to erase the applet's background
     * before calling repaint; however, by overriding this method we can
     * prevent any part of the applet from being erased when
     * super.repaint() is invoked.
     *
     * @param g     The graphics object used for drawing.
     */
    public final void update(Graphics g) {
        paint(g);
    }

    /**
     * Renders the applet.
     *
     * @param g     The graphics object used for drawing.
     */
    public final void paint(Graphics g) {
        Dimension size = getSize();
        int l = this.borderWidth << 1;
        int w = size.width - l, h = size.height - l;

        int bw = this.borderWidth;

        drawBorder(g,
                new Rectangle(0, 0, size.width, size.height),
                new Rectangle(bw-1, bw-1, w+1, h+1), this.borderWidth);
    }


    /**
     * Called by the layout manager in order to obtain the current insets of the
     * applet.  Overridden in order to take account of any border width.
     *
     * @return      The current insets of the applet.
     */
    public final Insets getInsets() {
        Insets insets = super.getInsets();
        insets.left += this.borderWidth;
        insets.right += this.borderWidth;
        insets.top += this.borderWidth;
        insets.bottom += this.borderWidth;
        return insets;
    }


    /*====================================================================*/
    /* MouseListener methods (see superclass or java.awt.MouseListener)   */



    public void onMouseAction(java.awt.event.MouseEvent mouseEvent) {
    }


    public void onMouseMove(java.awt.event.MouseEvent mouseEvent) {
    }


    public void mouseClicked(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }


    /**
     * This is called when a mouse click is received by the applet, indicating
     * that the user has requested that the session be run.
     *
     * @param e        The mouse event.
     */
    public void mouseReleased(MouseEvent e) {
        int x = e.getX(), y = e.getY();
        Dimension size = getSize();

        if ( x >= this.borderWidth && x < size.width - this.borderWidth
                && y >= this.borderWidth && y < size.height - this.borderWidth) {
            beginConnection();
        }
    }


    /**
     * Starts the connection to the server.
     * The mouse listener is removed so that further clicks are ignored.
     */
    private void beginConnection() {
        // Don't accept more mouse inputs.
        removeMouseListener(this);

        // Update the status line.
        if (this.connecting) {
            showMessage(LocaleStrings.engineStrings.getString("ENG_CONNECTING_TO_SERVER"));
        }
        else {
            // Start to download files.
            showMessage(LocaleStrings.engineStrings.getString("ENG_LOADING_CLASS_FILES"));
            this.connecting = true;
        }

        connect();
    }

    /*====================================================================*/

    /**
     * Disconnects the session; the panel stays connected if that fails.
     */
    private void notifySessionEnded() {
        if (!this.session.disconnect()) {
            mainPanel.setConnected(true);
        }
    }


    /**
     * Part of the ConnectCallback interface, notifies the applet of a change
     * in connection state, allowing the applet to act accordingly.
     *
     * @param connected     The current connected state.
     */
    public void onConnectChanged(boolean connected) {
        if (connected)
            beginConnection();
        else
            notifySessionEnded();
    }

    /*====================================================================*/


    /**
     * Gives the focus to the display canvas, if there is one.
     */
    public void onRefresh() {
        if (displayCanvas != null)  {
            displayCanvas.requestFocus();
        }
    }


    /*====================================================================*/
    // Localizer implementation


    /**
     * Shows a help page in the browser window named "ICAClientHelp".
     *
     * @param page      The (partial) URL to the help page.
     * @param locale    The locale to use.
     */
    public void localize(String page, Locale locale) {
        AppletContext ac = getAppletContext();

        // The help URL is the code base plus help/<language>/<page>. Using the fixed window name
        // means repeated help requests go to the same browser window.
        URL codeBase = getCodeBase();
        String code = LocaleStrings.normalizeLanguage(locale.getLanguage());

        try {
            ac.showDocument(new URL(
                    codeBase, HELP_DIRECTORY+code+"/"+page), "ICAClientHelp");
        }
        catch(java.net.MalformedURLException e) {
            String msg = LocaleStrings.engineStrings.getString("ENG_ERROR_TITLE");
            MessageDialogs.showWarning(StringUtil.getFrame(this), msg, "***Error in help URL***");
        }
    }


    /*====================================================================*/
    // Applet methods (see superclass)

    public void init() {

        // Don't want any action to occur until init is complete.

        try {
            Thread init = new InitThread(this, "ICAApplet init Thread");
            init.start();
            init.join();
        } catch (InterruptedException ie) {
            //ignore
        }

    }

    /**
     * Only a case-insensitive "true" counts. A missing parameter or any other value means false.
     */
    protected boolean isNonPrivilegedApplet() {
        String s = getParameter("NonPrivilegedApplet");
        return ((s != null) && (s.equalsIgnoreCase("true")));
    }


    /**
     * Performs the basic initialization of the applet.
     */
    protected void initialize() {

        // Register this applet as the IP listener.
        IpHelper.setListener(this);

        // The DNS service runs on its own thread. PacScript later receives it for host lookups.
        this.dnsService = new DnsService();
        (new Thread(dnsService)).start();

        this.session = null;
        ActiveClientTracker.register(this);

        this.appletSize = getSize();
        Dimension size = this.appletSize;
        this.repaint();

        this.profile = new ConfigurableProfile(this);

        // borderWidth is still at its field value here, because the border settings are read later
        // in this method.
        int l = this.borderWidth << 1;
        mainPanel =
                new SessionPanel( size.width-l, size.height-l, profile );
        mainPanel.setLocale( this.getLocale() );
        add("Center", mainPanel);

        mainPanel.setConnected(false);
        mainPanel.setConnectCallback(this);
        mainPanel.setMessageSink(this);

        profile.importBoolean("user", "WFClient", "ShowStatusBar", true);
        boolean bShowStatusBar = profile.getBoolean("ShowStatusBar", true);
        mainPanel.showWidget(bShowStatusBar);

        profile.importBoolean("user", "WFClient", "ShowSettingsButton", true);
        boolean bShowSettingsButton = profile.getBoolean("ShowSettingsButton", true);
        mainPanel.setSettingsEnabled( bShowSettingsButton );

        Localizer.setListener(this);

        this.loadIcaFiles();

        // Determine the start mode.
        String sMode = profile.getString("Start", "Manual");

        if ("Auto".equalsIgnoreCase(sMode)) {
            this.startMode = END_AUTO;
        }
        else {
            this.startMode = END_MANUAL;
        }

        // Determine the operating mode.
        sMode = profile.getString("End", "Manual");

        if (sMode.equalsIgnoreCase("Auto")) {
            this.endMode = END_AUTO;
        }
        else {
            if (sMode.equalsIgnoreCase("Terminate")) {
                this.endMode = END_TERMINATE;
            }
            else {
                if (sMode.equalsIgnoreCase("Manual")) {
                    this.endMode = END_MANUAL;
                }
                else {
                    // Specify URL to load when applet shuts down.
                    try {
                        this.endMode = END_URL;
                        this.endUrl = new URL(getDocumentBase(), sMode);
                    }
                    catch (MalformedURLException mue) {
                        // Invalid URL is okay, just default the mode to user end.
                        this.endMode = END_MANUAL;
                    }
                }
            }
        }

        // Auto start is not combined with auto end.
        if ( (this.startMode == END_AUTO) && (this.endMode == END_AUTO) ) {
            this.startMode = END_MANUAL;
        }

        // Set the appropriate border width.
        this.borderEnabled = profile.getBoolean("border", false);

        // The border width defaults to 6 and is capped at MAX_BORDER_WIDTH (50). It applies only
        // when "border" is true; otherwise it stays at 0.
        if (this.borderEnabled)
            this.borderWidth = Math.min(
                    profile.getInt("borderWidth", 10, 6), MAX_BORDER_WIDTH);

        // Determine applet shutdown timeout.
        this.endSessionTimeout = profile.getInt("EndSessionTimeout", 10, 300) * 1000;

        this.repaint();

        this.refreshRate = profile.getInt("RefreshRate", 10, 0);
        // The refresh rate is clamped to the range 0..150, so 200 becomes 150 and -5 becomes 0.
        // getFlags() returns this value.
        this.refreshRate = Math.max(Math.min(this.refreshRate, 150), 0);
    }




    /**
     * Called when applet starts running.
     */
    public void start() {
        Thread start = new StartThread(this, "ICAApplet start Thread");
        start.start();
    }


    /**
     * Called when applet stops running.
     */
    public void stop() {
        if (this.session != null) {
            this.timer =
                    new TimerThread(
                    this, this.endSessionTimeout, "ICAApplet.Timer");

            this.timer.start();
        }
    }


    /**
     * Called when applet is closed.
     */
    public void destroy() {
        this.destroyed = true;
        this.closeSession();
    }

    /**
     * Shuts down the session.
     */
    private void closeSession() {
        // Shut down the session.
        if (this.session != null) {
            this.session.close();
        }

        this.session = null;
    }



    /**
     * Re-decodes applet parameters on browsers that hand them over in a lossy form. On Netscape 6
     * or later each char carries one raw byte, so the low 8 bits of every char are gathered back
     * into a byte array and decoded as UTF-8. For example, "é" arrives as the two chars 0xC3 0xA9
     * and comes back as one char. With the OJI plug-in the text is first re-encoded as MacRoman
     * and then decoded as UTF-8. On other platforms, or when an encoding is unsupported, the value
     * is returned as the browser gave it. A null parameter stays null.
     */
    public String getParameter (String theParameter) {
        String param = super.getParameter(theParameter);
        if (param == null) { return null; }
        try {
            if (Platform.isNetscape6OrLater()) {
                byte[] paramBIs = new byte[param.length()];
                for (int i=0; i<paramBIs.length; i++) {
                    // The cast keeps only the low 8 bits. This is lossless only while each char
                    // stands for a single byte, which is the case this branch is for.
                    paramBIs[i] = (byte) param.charAt(i);
                }
                param = new String(paramBIs, Platform.getEncodingAlias(
                        "UTF8"));
            }
            else if (Platform.needsOjiPlugin()) {
                byte[] paramBA = param.getBytes("MacRoman");
                param = new String(paramBA, Platform.getEncodingAlias("UTF8"));
            }
        }
        catch( UnsupportedEncodingException ex ) {
            ex.printStackTrace();
        }
        return param;
    }



    /*====================================================================*/
    // TickListener implementation


    /**
     * Called by a timer thread.  When the end-session timer fires, the
     * session is shut down and the timer stopped.
     *
     * @param thread    The calling timer thread.
     */
    public void onTick(TimerThread thread) {
        if (thread == this.timer) {
            this.idleTimedOut = true;
            this.closeSession();
            this.timer.stopRunning();
            this.timer = null;
        }
    }




    // =======================================
    // DisplaySurface implementation
    // =======================================

    public void clearFrame() {
        displayCanvas.activate();
    }

    public void deactivate() {
        displayCanvas.deactivate();
    }

    public boolean isCanvasActive() {
        return displayCanvas.isActive();
    }

    public void paintRegion(Graphics g, int x, int y, int w, int h,
            int imx, int imy) {
        displayCanvas.paintRegion(g, x, y, w, h, imx, imy);
    }

    public void addKeyListener( KeyListener keyListener ) {
        if ( displayCanvas != null )
            displayCanvas.addKeyListener( keyListener );
    }

    public Image createImage( int width, int height ) {
        return displayCanvas.createImage( width, height );
    }

    public void setPaintHandler( PaintHandler paintHandler ) {
        if ( displayCanvas != null )
            displayCanvas.setPaintHandler( paintHandler );
    }

    public void addComponentListener( ComponentListener componentListener ) {
        if ( displayCanvas != null )
            displayCanvas.addComponentListener( componentListener );
    }

    public final void addMouseListener( MouseListener mouseListener ) {
        mainPanel.addMouseListener( mouseListener );
    }

    public final void addMouseMotionListener( MouseMotionListener mouseMotionListener ) {
        mainPanel.addMouseMotionListener(mouseMotionListener);
    }

    public final void removeKeyListener(KeyListener keyListener) {
        if ( displayCanvas != null )
            displayCanvas.removeKeyListener( keyListener );
    }

    public final void removeMouseListener( MouseListener mouseListener ) {
        mainPanel.removeMouseListener( mouseListener );
    }

    public final void removeMouseMotionListener( MouseMotionListener mouseMotionListener ) {
        mainPanel.removeMouseMotionListener(mouseMotionListener);
    }

    public final void removeComponentListener( ComponentListener componentListener ) {
        if ( displayCanvas != null )
            displayCanvas.removeComponentListener( componentListener );
    }

    public final Dimension getCanvasSize() {
        return displayCanvas.getCanvasSize();
    }


    /**
     * Based on the size captured in initialize(), not the current size. The border is removed from
     * both sides and the status bar from the height. For example, 300x300 with border 10 and a
     * 20-pixel status bar gives 280x260.
     */
    public final Dimension getPreferredCanvasSize() {
        int l = this.borderWidth << 1;
        Dimension c = new Dimension( this.appletSize );
        c.width -= l;
        c.height -= l;
        Dimension d = mainPanel.getStatusBarSize();
        c.height -= d.height;
        return c;
    }


    public final Dimension getMaximumCanvasSize() {
        return getPreferredCanvasSize();
    }


    public final void setCanvasSize(int w, int h) {
        // l is computed but unused; the size is passed through unchanged.
        int l = this.borderWidth << 1;
        displayCanvas.resizeCanvas(w,h);
    }


    // Marks the panel as connected and clears the status text when the
    // display canvas is showing.
    private void refreshDisplay() {
        if (displayCanvas == null || !isShowing()) {
            return;
        }

        mainPanel.setConnected(true);
        showMessage( (String)null);
    }

    /**
     * Returns null while not connected, so callers must check for null before drawing.
     */
    public final Graphics getSurfaceGraphics() {
        refreshDisplay();
        return isConnected() ? displayCanvas.getDrawGraphics() : null;
    }

    public final void setCursorIfShowing( java.awt.Cursor c ) {
        displayCanvas.setCursorIfShowing( c );
    }

    /*====================================================================*/

    public void setStatusPart(String text, boolean split, int part) {
        mainPanel.setStatusPart(text, split, part);
    }





    /*====================================================================*/
    // TdModuleListener implementation


    /**
     * Resets the connection after an ICA session has terminated.
     */
    public void refresh() {
        boolean doRefresh = true;

        if (this.displayCanvas != null) {
            mainPanel.setConnected(false);
            this.displayCanvas = null;
        }

        // If the applet has been destroyed, don't do anything else.
        if (this.destroyed)
            return;

        // If the applet has timed out then wait for a click to reconnect.
        if (this.idleTimedOut) {
            this.idleTimedOut = false;
            this.showMessage(LocaleStrings.engineStrings.getString("ENG_CLICK_HERE_TO_CONNECT"));
            addMouseListener(this);
            return;
        }

        // Put up the error message.
        String sErrMsg = LocaleStrings.engineStrings.getString("ENG_CONNECTION_TERMINATED");

        // Don't worry anymore about this session - it's been used.
        this.session = null;

        String addr =
                sessionProfile.getBaseProfile().getString("Address", null);

        //if a reconnect was requested and retries are remaining, retry connection here without ending session or resetting timer.
        if (this.reconnectRequested && this.reconnectRetries > 0) {
            this.reconnectRequested = false;
            this.reconnectRetries--;
            int countdown = profile.getInt("TransportReconnectDelay", 10, 30);
            ReconnectFrame f = new ReconnectFrame(addr, countdown, true);
            f.positionNear(this);
            f.setVisible(true);
            if (f.countdown(countdown)) {
                doRefresh = false; //we have reconnected, stop closing this session and stuff
                connect();
            }
        }

        if (doRefresh) {
            //close the session and reset the reconnect retries.
            this.pendingData = null;
            this.sessionProfile = null;

            boolean goneHa = true;
            switch (this.endMode) {
            case END_AUTO:
                // The auto-reconnect delay defaults to 5 seconds and is never less than 2.
                int countdown = Math.max(profile.getInt(
                        "ReconnectDelay", 10, 5), 2);
                ReconnectFrame f = new ReconnectFrame(addr, countdown, false);
                f.positionNear(this);
                f.setVisible(true);
                if (f.countdown(countdown)) {
                    // goneHa false means a reconnect was started, so the click prompt below is
                    // skipped.
                    goneHa = false;
                    connect();
                }
                break;
            case END_TERMINATE:
                this.connected = false;
                mainPanel.getCanvas().setCursor(Cursor.getDefaultCursor());
                mainPanel.setConnectable(false);
                showMessage(sErrMsg);
                return;

            case END_URL:
                this.connected = false;
                mainPanel.getCanvas().setCursor(new Cursor(
                        Cursor.WAIT_CURSOR));
                // The wait cursor stays up briefly before the browser leaves the page for endUrl.
                StringUtil.pause(2);
                mainPanel.getCanvas().setCursor(Cursor.getDefaultCursor());
                // Join the new HTML page.
                getAppletContext().showDocument(this.endUrl);
                return;
            }

            // If the end mode was a break out, get out of here.
            if (!goneHa) {
                return;
            }

            // Default - wait for a mouse click to restart the cycle.

            this.connected = false;
            mainPanel.getCanvas().setCursor(Cursor.getDefaultCursor());
            this.showMessage(sErrMsg
                    + "- "
                    + LocaleStrings.engineStrings.getString("ENG_CLICK_HERE_TO_CONNECT"));
            this.addMouseListener(this);
        }

    }



    private static final Object[] EMPTY_ARGS = new Object[0];
    private static final Class[] EMPTY_TYPES = new Class[0];

    /**
     * Picks a proxy source by platform. The Netscape VM loads its provider class by name through
     * reflection. Platforms with proxy-config support, or Netscape 6 and later, use
     * ProxyConfigLoader. Any other platform throws. On success the result is also kept in
     * proxyProperties.
     */
    public ProxyProperties loadProxyProperties() throws IOException {

        ProxyProperties proxyProps = null;

        if( Platform.isNetscapeVmFlag() ) {

            Method m = null;
            Class c = null;
            try {
                c = Class.forName(PROXY_PROVIDER_CLASS_NAME);
                m = c.getMethod("getProxyProperties", EMPTY_TYPES);
            }
            catch( Exception e ) {
                throw new IOException(e.getMessage());
            }

            try {
                // The method is static, so it is invoked with a null target.
                proxyProps = (ProxyProperties)m.invoke(null, EMPTY_ARGS);
                this.proxyProperties = proxyProps;
            }

            catch( InvocationTargetException ite ) {
                throw new ClientError("PROPERTY_ACCESS_ERROR", ite);
            }
            catch( IllegalAccessException e ) {
                throw new ClientError("PROPERTY_ACCESS_ERROR", e);
            }
        }
        else if( Platform.supportsProxyConfig() ||
                Platform.getNetscapeVersion() >=6.0 ) {

            proxyProps =(new ProxyConfigLoader()).loadProperties();
            this.proxyProperties = proxyProps;
        }
        else {
            throw new ClientError("PLATFORM_NOT_SUPPORTED");
        }

        return proxyProps;

    }

    /**
     * Builds one script from three parts: the PAC helper functions, the downloaded PAC file, and a
     * call that stores FindProxyForURL(parm1, parm2) in the page variable returnedAddress. That
     * variable is then read back through JSObject. The result is stored in proxyAddress only when
     * it is a String other than "undefined". Otherwise proxyAddress keeps whatever it held before,
     * and that value is what gets returned.
     */
    public String evaluateProxyScript(
        String parm1, String parm2, String scriptURL)
        throws IOException {

        String functionCall = "";

        // The applet's "name" parameter selects the index in functionCall. Without it the index is
        // [0]; with it the quoted name is used, e.g. name=app1 gives "['app1'];".
        String thisThreadNumber = getParameter("name");

        if(thisThreadNumber == null) {
            functionCall = "[0];";
        }
        else {
            functionCall = "['" + thisThreadNumber + "'];";
        }

        //try adding UniversalConnect permission if not already enabled
        if (!Environment.isPrivileged() &&
                Platform.needsLegacyWorkaround()) {
            PrivilegeManager.enablePrivilege("UniversalConnect");
        }

        InputStream stream = null;
        IOException jse = null;
        try {
            String sAddr, sFile;
            URL url = new URL(scriptURL);
            sAddr = url.getHost();
            sFile = url.getFile();
            URLConnection conn = url.openConnection();
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.connect();
            stream = conn.getInputStream();
        }
        catch (IOException ioe) {
            jse = ioe;
        }

        // A failed open and a null stream both end here, wrapped with the script URL, before any
        // evaluation is tried.
        if (stream == null) {
            throw new ClientError("INVALID_PAC_URL", jse, new Object[] {scriptURL});
        }

        // Script file successfully loaded, evaluate it.
        this.pacScript = new PacScript(functionCall, dnsService);
        StringBuffer js = new StringBuffer(this.pacScript.getHelperScript());
        js.append("\n");

        // Concatenate the script file to be evaluated in a temporary
        // StringBuffer.

        InputStreamReader in = null;
        try {
            in = new InputStreamReader(stream);
            char buf[] = new char[512];
            // read starts at 1 only so the loop runs at least once. The loop ends when read()
            // returns -1, and only positive counts are appended.
            for (int read = 1; read > -1; ) {
                read = in.read(buf, 0, buf.length);
                if (read != -1) {
                    js.append(buf, 0, read);
                }
            }
        }
        finally {
            if (in != null) {
                in.close();
            }
        }

        js.append("\n");

        // Both arguments are escaped before going into the literal; see escapeJsString.
        js.append("var  returnedAddress = FindProxyForURL('").
                append(escapeJsString(parm1)).append("' , '").append(escapeJsString(parm2)).append("');");

        try {
            // Now that we have concatenated the javascript pac file
            // together with the parsefn string. Evaluate it.
            // JSObject is called through reflection so that it need not
            // be present at compile time.

            Class c = Class.forName("netscape.javascript.JSObject");
            Method gw = c.getMethod("getWindow", appletClass == null ? (appletClass = classForName("java.applet.Applet")) : appletClass);
            Method meval = c.getMethod("eval", stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
            Method mgm = c.getMethod("getMember", stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);

            Object window = gw.invoke(null, (Object)this);
            meval.invoke( window, (Object)js.toString() );
            Object r = mgm.invoke( window, (Object)"returnedAddress" );
            if( r != null ) {
                if( r instanceof String) {
                    if (!r.equals("undefined")) {
                        // returns as String object along with actual proxy details.
                        this.proxyAddress = (String)r;
                    }
                }
            }
        }
        catch( InvocationTargetException ite ) {
            throw new ClientError("EXC_JAVASCRIPT_ERROR", ite);
        }
        catch( RuntimeException re ) {
            throw new ClientError("PAC_GENERAL_ERROR", re);
        }
        catch( Exception e ) {
            throw new ClientError("PAC_GENERAL_ERROR", e);
        }

        return this.proxyAddress;

    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
            case '\\':
                escaped.append("\\\\");
                break;
            case '\'':
                escaped.append("\\'");
                break;
            case '"':
                escaped.append("\\\"");
                break;
            case '\n':
                escaped.append("\\n");
                break;
            case '\r':
                escaped.append("\\r");
                break;
            case 0x2028:
                escaped.append("\\u2028");
                break;
            case 0x2029:
                escaped.append("\\u2029");
                break;
            default:
                escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Returns true if IP address argument is in a specific sub-net.
     *
     * @param  ipAddress input IP address
     * @param  subnetIP  sub-net IP address
     * @param  mask      net mask address
     * @return boolean return true if ipAddress is on the same sub-net
     */
    public boolean isInNet(String ipAddress, String subnetIP, String mask) {
        return pacScript.isInNet(ipAddress, subnetIP, mask);
    }

    /**
     * Check if the specified host is a plain host within a domain
     *
     * @param aHost
     *            Host name to test
     * @return <code>true</code> if the host name doesn't include a domain part.
     */
    public boolean isPlainHostName(String aHost) {
        return pacScript.isPlainHostName(aHost);
    }

    /**
     * Compare String expression to a shell regexp expression.
     *
     * @param str
     *            String expression
     * @param shexp
     *            Shell expression
     * @return <code>true</code> if shell expression matches the str.
     */
    public boolean shExpMatch(String str, String shexp) {
        return pacScript.shExpMatch(str, shexp);
    }

    /**
     * Test if specified host name can be resolved.
     *
     * @param host
     *            Host name
     * @return <code>true</code> if the passed value can be successfully
     *         resolved to an IP address.
     */
    public boolean isResolvable(String host) {
        return pacScript.isResolvable(host);
    }

    /**
     * Test if specified domain occurs in host name.
     *
     * @param host
     *            Host name
     * @param domain
     *            Domain name
     * @return <code>true</code> if the host string ends with the specified
     *         domain.
     */
    public boolean dnsDomainIs(String host, String domain) {
        return pacScript.dnsDomainIs(host, domain);
    }

    /**
     * Return true if the host string is either
     * - Exact match to the hostdom argument or
     * - The host string is unqualified, but it's also  matching
     * the first part of the hostdom argument.
     *
     * @param host
     *            Host name
     * @param hostdom
     *            Host domain name
     * @return <code>true</code>
     */
    public boolean localHostOrDomainIs(String host, String hostdom) {
        return pacScript.localHostOrDomainIs(host, hostdom);
    }

    /**
     * Return number of domain levels in the host name.
     *
     * @param host
     *            Host name
     * @return Number of domain levels in the host name.
     */
    public int dnsDomainLevels(String host) {
        return pacScript.dnsDomainLevels(host);
    }

    /**
     * Convert dns hostname to its IP representation
     * @param host as a String
     * @return IP address as a String.
     */
    public String dnsResolve(String host) {
        return pacScript.dnsResolve(host);
    }

    /**
     * Returns the IP address of this host.
     * @return IP address as a String.
     */
    public String myIPAddress() {
        return pacScript.myIPAddress();
    }

    /**
     * Returns true if the current date is within the specified date range/time range.
     * @param day  will be a date from 1-31
     */
    public boolean dateRange(int day) {
        return pacScript.dateRange(day);
    }

    /**
     * Returns true if the current date is within the specified date range/time range.
     * @param month  will be a string containing the month abbreviated by JAN, FEB, etc..
     */
    public boolean dateRange(String month) {
        return pacScript.dateRange(month);
    }

    /**
     * Returns true if the current date is within the specified date range/time range.
     * @param day1 will be a date from 1-31
     * @param day2 will be a date from 1-31
     */
    public boolean dateRange(int day1, int day2) {
        return pacScript.dateRange(day1, day2);
    }

    /**
     * Returns true if the current date is within the specified date range/time range.
     * @param month1 will be a string containing the month abbreviated by JAN, FEB, etc..
     * @param month2 will be a string containing the month abbreviated by JAN, FEB, etc..
     */
    public boolean dateRange(String month1, String month2) {
        return pacScript.dateRange(month1, month2);
    }

    /**
     * Returns true if the current date is within the specified date range/time range.
     * @param day will be a date from 1-31
     * @param month  will be a string containing the month abbreviated by JAN, FEB, etc..
     */
    public boolean dateRange(int day, String month) {
        return pacScript.dateRange(day, month);
    }

    /**
     * Returns true if the current date is within the specified date range/time range.
     * @param month1 will be a string containing the month abbreviated by JAN, FEB, etc..
     * @param month2 will be a string containing the month abbreviated by JAN, FEB, etc..
     * @param year the third argument.
     */
    public boolean dateRange(String month1, String month2, String year) {
        return pacScript.dateRange(month1, month2, year);
    }

    /**
     * Returns true if the current date is within the specified date range/time range.
     * @param day1 will be a date from 1-31
     * @param day2 will be a date from 1-31
     * @param month will be a string containing the month abbreviated by JAN, FEB, etc..
     */
    public boolean dateRange(int day1, int day2, String month) {
        return pacScript.dateRange(day1, day2, month);
    }


    /**
     * Returns true if the current date is within the specified date range/time range.
     * @param day1 will be a date from 1-31
     * @param month1  will be a string containing the month abbreviated by JAN, FEB, etc..
     * @param day2 will be a date from 1-31
     * @param month2  will be a string containing the month abbreviated by JAN, FEB, etc..
     */
    public boolean dateRange(int day1, String month1, int day2, String month2) {

        return pacScript.dateRange(day1, month1, day2, month2);
    }

    /**
     * Returns true if the current date is within the specified date range/time range.
     * @param day1 will be a date from 1-31
     * @param month1 will be a string containing the month abbreviated by JAN, FEB, etc..
     * @param day2 will be a date from 1-31
     * @param month2 will be a string containing the month abbreviated by JAN, FEB, etc..
     * @param timeType will be a string containing GMT, or nothing to signify local computer time.
     */
    public boolean dateRange(int day1, String month1, int day2, String month2, String timeType) {

        return pacScript.dateRange(day1, month1, day2, month2, timeType);
    }

    /**
     * Returns true if the current date is within the specified date range/time range.
     * @param month1 will be a string containing the month abbreviated by JAN, FEB, etc..
     */
    public boolean dateRange( String month1, int day1, String month2, int day2) {
        return pacScript.dateRange(month1, day1, month2, day2);
    }


    /**
     * Returns true if the current date is within the specified date range/time range.
     * @param month1 will be a string containing the month abbreviated by JAN, FEB, etc..
     * @param day1 will be a date from 1-31
     * @param month2 will be a string containing the month abbreviated by JAN, FEB, etc..
     * @param day2 will be a date from 1-31
     * @param timeType will be a string containing GMT, or nothing to signify local computer time.
     */
    public boolean dateRange( String month1, int day1, String month2, int day2, String timeType) {
        return pacScript.dateRange(month1, day1, month2, day2, timeType);
    }

    /**
     * Returns true if the current date is within the specified date range/time range.
     * @param day1 will be a date from 1-31
     * @param month1 will be a string containing the month abbreviated by JAN, FEB, etc..
     * @param year1 the first year of the range
     * @param day2 will be a date from 1-31
     * @param month2 will be a string containing the month abbreviated by JAN, FEB, etc..
     * @param year2 the second year of the range
     */
    public boolean dateRange( int day1, String month1, int year1, int day2, String month2, int year2 ) {
        return pacScript.dateRange(day1, month1, year1, day2, month2, year2);
    }

    /**
     * Returns true if the current date is within the specified date range/time range.
     * @param day1 will be a date from 1-31
     * @param month1 will be a string containing the month abbreviated by JAN, FEB, etc..
     * @param year1 the first year of the range
     * @param day2 will be a date from 1-31
     * @param month2 will be a string containing the month abbreviated by JAN, FEB, etc..
     * @param year2 the second year of the range
     * @param timeType will be a string containing GMT, or nothing to signify local computer time.
     */
    public boolean dateRange( int day1, String month1, int year1, int day2, String month2, int year2, String timeType ) {
        return pacScript.dateRange(day1, month1, year1, day2, month2, year2, timeType);
    }

    /**
     * Returns true if the time is within the specified time range.
     * @param hour will be a time from 00-23, such as 16, or 18, an so on.
     */
    public boolean timeRange(int hour) {
        return pacScript.timeRange(hour);
    }

    /**
     * Returns true if the time is within the specified time range.
     * @param hour will be a time from 00-23, such as 16, or 18, an so on.
     * @param timeZone will be a string containing GMT, or nothing to signify local computer time.
     */
    public boolean timeRange(int hour, String timeZone) {
        return pacScript.timeRange(hour, timeZone);
    }

    /**
     * Returns true if the current time is within the specified time range.
     * @param hour1 will be a time from 00-23, such as 16, or 18, an so on.
     * @param hour2 will be a time from 00-23, such as 16, or 18, an so on.
     */
    public boolean timeRange(int hour1, int hour2) {
        return pacScript.timeRange(hour1, hour2);
    }

    /**
     * Returns true if the current time is within the specified time range.
     * @param hour1 will be a time from 00-23, such as 16, or 18, an so on.
     * @param hour2 will be a time from 00-23, such as 16, or 18, an so on.
     * @param timeZone will be a string containing GMT, or nothing to signify local computer time.
     */
    public boolean timeRange(int hour1, int hour2, String timeZone) {
        return pacScript.timeRange(hour1, hour2, timeZone);
    }

    /**
     * Returns true if the current time is within the range of the hour:minute specified.
     * @param hour1 will be 00-23, such as 16, or 18, and so on, and it specifies the first part of the range of hours.
     * @param minute1 specifies the first part of the range of minutes.
     * @param hour2 specifies the second part of the range of hours.
     * @param minute2 specifies the second part of the range of minutes.
     */
    public boolean timeRange(int hour1, int minute1, int hour2, int minute2) {
        return pacScript.timeRange(hour1, minute1, hour2, minute2);
    }

    /**
     * Returns true if the current time is within the range of the hour:minute specified.
     * @param hour1 will be 00-23, such as 16, or 18, and so on, and it specifies the first part of the range of hours.
     * @param minute1 specifies the first part of the range of minutes.
     * @param hour2 specifies the second part of the range of hours.
     * @param minute2 specifies the second part of the range of minutes.
     * @param timeType will be a string containing GMT, or nothing to signify local computer time.
     */
    public boolean timeRange(int hour1, int minute1, int hour2, int minute2, String timeType) {
        return pacScript.timeRange(hour1, minute1, hour2, minute2, timeType);
    }

    /**
     * Returns true if the current time is within the range of the hour:minute:second specified.
     * @param hour1 will be 00-23, such as 16, or 18, and so on, and it specifies the first part of the range of hours.
     * @param minute1 specifies the first part of the range of minutes.
     * @param second1 specifies the first part of the range of seconds.
     * @param hour2 specifies the second part of the range of hours.
     * @param minute2 specifies the second part of the range of minutes.
     * @param second2 specifies the second part of the range of seconds.
     */
    public boolean timeRange(int hour1, int minute1, int second1, int hour2, int minute2, int second2) {
        return pacScript.timeRange(hour1, minute1, second1, hour2, minute2, second2);
    }

    /**
     * Returns true if the current time is within the range of the hour:minute:second specified.
     * @param hour1 will be 00-23, such as 16, or 18, and so on, and it specifies the first part of the range of hours.
     * @param minute1 specifies the first part of the range of minutes.
     * @param second1 specifies the first part of the range of seconds.
     * @param hour2 specifies the second part of the range of hours.
     * @param minute2 specifies the second part of the range of minutes.
     * @param second2 specifies the second part of the range of seconds.
     * @param timeType will be a string containing GMT, or nothing to signify local computer time.
     */
    public boolean timeRange(int hour1, int minute1, int second1, int hour2, int minute2, int second2, String timeType) {
        return pacScript.timeRange(hour1, minute1, second1, hour2, minute2, second2, timeType);
    }

    /**
     * Returns true if the current day of week is within the range of the weekday string.
     * @param weekday will be an abbreviated weekday name such as MON or TUE.
     * @return boolean true or false
     */
    public boolean weekdayRange(String weekday) {
        return pacScript.weekdayRange(weekday);
    }

    /**
     * Returns true if the current day of week is within the range of the weekday string.
     * @param weekday1 will be an abbreviated weekday name such as MON or TUE.
     * @param weekday2 will be an abbreviated weekday name such as MON or TUE.
     * @return boolean true or false
     */
    public boolean weekdayRange(String weekday1, String weekday2) {
        return pacScript.weekdayRange(weekday1, weekday2);
    }

    /**
     * Returns true if the current day of week is within the range of the weekday string.
     * @param weekday1 will be an abbreviated weekday name such as MON or TUE.
     * @param weekday2 will be an abbreviated weekday name such as MON or TUE.
     * @param timeType will be a string containing GMT, or nothing to signify local computer time.
     * @return boolean true or false
     */
    public boolean weekdayRange(String weekday1, String weekday2, String timeType) {
        return pacScript.weekdayRange(weekday1, weekday2, timeType);
    }

    /**
     * Despite the name, this disconnects the current session.
     */
    public void requestRepaint() {
        session.disconnect();
    }


    public Component getCanvas() {
            return this;
    }

    /**
     * Created lazily around the applet profile. refresh() clears it when a session really ends, so
     * each new connection gets a fresh wrapper.
     */
    public IcaProfile2 getSessionProfile() {
        if(sessionProfile == null ) {
            sessionProfile = new IcaProfileWrapper(profile);
        }
        return sessionProfile;
    }

    /**
     * Read and cleared by refresh(). It takes effect only while reconnectRetries is above zero.
     */
    public void requestReconnect() {
        reconnectRequested = true;
    }

    public byte[] getPendingData() {
        return pendingData;
    }

    public void setPendingData(byte [] data) {
        pendingData = data;
    }

    public boolean isFromSavedProfile() {
        return fromSavedProfile;
    }

    /**
     * The retry count defaults to 3. refresh() uses up one retry per requested reconnect.
     */
    public void resetReconnectRetries() {
        reconnectRetries = profile.getInt("TransportReconnectRetries", 10, 3);
    }


    public boolean isConnected() {
        return connected;
    }



    public boolean isTraversable() {
        return false;
    }
    public final void setReadyState(ReadyState rs) {
    }
    public final int getFlags() {
        return refreshRate;
    }
    /**
     * Static accessors for the init and start helper threads, which reach the applet's private
     * state through them.
     */
    static Session2 getSession(IcaBaseApplet applet) {
        return applet.session;
    }

    static int getStartMode(IcaBaseApplet applet) {
        return applet.startMode;
    }

    static void connectInstance(IcaBaseApplet applet) {
        applet.connect();
    }

    static TimerThread getTimer(IcaBaseApplet applet) {
        return applet.timer;
    }

    static TimerThread setTimer(IcaBaseApplet applet, TimerThread t) {
        applet.timer = t;
        return t;
    }

    // Cached class lookups used for the JSObject reflection calls.
    static Class appletClass;
    static Class stringClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the call can be
     * used inline in the cached lookups.
     */
    static Class classForName(String cls) {
        try {
            return Class.forName(cls);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

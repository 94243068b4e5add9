/*
 * Hosts a remote display session inside an applet: a splash MessagePanel shows progress text,
 * while a DisplayCanvas, inset by an optional bevelled border, carries the drawing once it is
 * attached. init runs initApplet on a helper thread and waits for it; initApplet reads applet
 * settings and ICAFile profiles into gProfile to fix the start mode, end mode, border width and
 * idle timeout. start then either connects automatically or cancels a pending disconnect timer,
 * and stop arms that timer. connect builds the canvas and a Session through SessionFactory with
 * this applet as its DrawContext, and the DrawContext methods attach, size and paint that canvas.
 * When a session closes, closeDisplay removes the canvas, restores the splash and acts on the end
 * mode.
 */
package com.pelvaro.client.Ui.applet;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.LifeCycleTracker;
import com.pelvaro.client.ResourceLocator;
import com.pelvaro.client.TimerThread;
import com.pelvaro.client.TimerUser;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.DrawContext;
import com.pelvaro.client.Ui.IniReader;
import com.pelvaro.client.Ui.MessagePanel;
import com.pelvaro.client.Ui.PaintListener;
import com.pelvaro.client.icaprofile.ICAProfile;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.session.FatalStackException;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionFactory;
import com.pelvaro.client.widgets.Dialogs;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

/**
 * Applet hosting the ICA display canvas.
 **/

public abstract class ICAApplet extends Applet implements DrawContext, MouseListener, TimerUser
{
  /* start and end modes */
  static final int MANUAL = 0;
  /**
   * startMode only ever holds MANUAL or AUTO; endMode may hold any of the four, and the URL mode
   * goes with endUrl.
   */
  static final int AUTO = 1;
  static final int TERMINATE = 2;
  static final int URL = 3;

  private static final int MAX_BORDER_WIDTH_LIMIT = 300;
  private static final int MAX_BORDER_WIDTH = 50;
  private static final int DEFAULT_BORDER_WIDTH = 8;
  private static final char SEPARATOR = '.';

  private static Object lock = new Object ();

  private boolean borderEnabled;
  private boolean destroyed = false;
  private boolean reconnectPending = false;
  /**
   * Chooses between the two progress messages: the first attempt shows the class-loading text, and
   * later attempts show the connecting text.
   */
  private boolean connectingStarted = false;
  /**
   * Set by reportError; closeDisplay shows errorMessage instead of the generic text only when this
   * flag is set and no session is left at that point.
   */
  private boolean errorReported = false;

  /**
   * Stays 0 unless the border setting is true; every size calculation adds or subtracts it once
   * for each side.
   */
  private int borderWidth;
  private int startMode;
  private int endMode;
  /**
   * In milliseconds; initApplet multiplies the EndSessionTimeout profile value by 1000, and stop
   * uses the result to arm the disconnect timer.
   */
  private int endSessionTimeout;

  /**
   * Size captured in initApplet; getMaximumDisplaySize and closeDisplay use this snapshot rather
   * than the current size.
   */
  private Dimension appletSize;

  private Session session;
  private DisplayCanvas display;

  private URL endUrl;

  /**
   * Non-null only between stop and either the matching tick or the next start.
   */
  private TimerThread timer;

  protected ICAProfile gProfile;
  private MessagePanel splash;
  /**
   * One slot for each status id; notifyUser grows the array as needed and joins the non-null slots
   * into the status line.
   */
  private String[] statusMessages;
  String errorMessage;

  /**
   * Runs initApplet off the calling thread; init joins it, so init still returns only after setup
   * has finished.
   */
  private final class InitThread extends Thread
  {
    private final ICAApplet applet = ICAApplet.this;

    InitThread(String threadName)
    {
      super(threadName);
    }

    public void run()
    {
      applet.initApplet();
    }
  }

  private final class StartThread extends Thread
  {
    private final ICAApplet applet = ICAApplet.this;

    StartThread(String threadName)
    {
      super(threadName);
    }

    public void run()
    {
      applet.requestFocus();
      // No session yet: connect only in AUTO start mode; in MANUAL mode nothing happens here.
      if (null == applet.session)
      {
        if (applet.startMode == AUTO)
        {
          // Detaches the applet's own click handler from the display and splash so that
          // mouseReleased does not also call connect.
          applet.removeMouseListener(applet);
          applet.connect();
        }
      }
      else
      {
        // A session kept from before stop: cancelling the idle timer keeps that session alive.
        if ((applet.timer != null) && applet.timer.isAlive())
        {
          applet.timer.stopTimer();
        }
        applet.timer = null;
      }
    }
  }


  public ICAApplet()
  {
    // null layout
    this.setLayout(null);

    // Two slots to begin with; notifyUser enlarges the array for larger status ids.
    statusMessages = new String[2];
    statusMessages[0] = null;
    statusMessages[1] = null;
  }

  /**
   * Draws on the applet's own graphics. A width below 5 gives four flat black bars; a larger width
   * gives light gray bars with a raised outer bevel and a frame near the inner edge. Example:
   * 400x300 with width 8 fills 8-pixel bars, draws the outer bevel one pixel in from the edges,
   * and draws the inner frame from 6 to 393 across and from 6 to 293 down.
   */
  private static final void drawBorder(Graphics g, Rectangle outerRect, Rectangle innerRect, int width)
  {
    int totalWidth = outerRect.width;
    int totalHeight = outerRect.height;

    if (width < 1)
    {
      return; // nothing to draw
    }

    Color origColor = g.getColor();

    if (width >= 5)
    {
      // -- draw the straight sides
      g.setColor(Color.lightGray);
    }
    else
    {
      g.setColor(Color.black);
    }
    g.fillRect(               0,                  0, width,    totalHeight);
    g.fillRect(               0,                  0,  totalWidth,  width);
    g.fillRect(totalWidth- width,                 0, width,    totalHeight);
    g.fillRect(               0, totalHeight - width,  totalWidth, width );

    if (width >= 5)
    {
      // -- draw the 3D sides
      int l0 = width - 2;
      int t0 = width - 2;
      int r0 = totalWidth - width - 1;
      int b0 = totalHeight - width - 1;
      int l1 = width - 1;
      int t1 = width - 1;
      int r1 = totalWidth - width + 1;
      int b1 = totalHeight - width + 1;
      int right = totalWidth - 1;     // right edge
      int bottom = totalHeight - 1;    // bottom edge

      // -- draw the raised frame around the rectangle
      g.setColor(Color.white);
      g.drawLine(1, 1, right - 1, 1);
      g.drawLine(1, 1, 1, bottom - 1);
      g.setColor(Color.gray);
      g.drawLine(1,  bottom - 1, right - 1, bottom - 1);
      g.drawLine( right - 1,  1,  right - 1,  bottom - 1);
      g.drawLine(l0, t0, r1, t0);
      g.drawLine(l0, t0, l0,  b1);
      g.setColor(Color.white);
      g.drawLine(l0, b1, r1, b1);
      g.drawLine(r1, t0, r1, b1);

      // -- draw the sunken frame around the rectangle
      g.setColor(Color.black);
      g.drawLine(0, bottom, right, bottom);
      g.drawLine(right, 0, right, bottom);
      g.drawLine(l1, t1, r0, t1);
      g.drawLine(l1, t1, l1, b0);
    }
    g.setColor(origColor);
  }

  /**
   * Returns at once if a session already exists. Otherwise it creates the canvas sized to the
   * applet minus the border on each side, for example 624x464 for a 640x480 applet with border 8,
   * and then creates and connects the session. The canvas is not added to the applet here;
   * attachDisplay does that on the first getDisplayGraphics.
   */
  private final void connect()
  {
    if (null != session)
    {
      return;
    }

    errorReported = false;

    if (connectingStarted)
    {
      displayMessage(ResourceLocator.engineStrings.getString("ENG_CONNECTING_TO_SERVER"));
    }
    else
    {
      displayMessage(ResourceLocator.engineStrings.getString("ENG_LOADING_CLASS_FILES"));

      connectingStarted = true;
    }

    Dimension appletSize = this.getSize();

    int borderWidthDoubled = 2 * borderWidth;
    display = new DisplayCanvas(appletSize.width - borderWidthDoubled,
                                appletSize.height - borderWidthDoubled);

    ICAProfile gprofile = gProfile;
    try
    {
      // Connect
      session = SessionFactory.createSession(gprofile, this);

      session.connect();

      // showSplash dereferences splash, so the hide is skipped when no splash was set.
      if (null == splash)
      {
        return;
      }

      // Hide the splash screen.
      showSplash(false);
    }
    catch (ModuleException me)
    {
      // Either failure only shows a message on the splash; nothing is rethrown to the caller.
      displayMessage(ResourceLocator.engineStrings.getString("ENG_CONNECTION_ERROR"));
      return;
    }
    catch (FatalStackException sse)
    {
      displayMessage(ResourceLocator.engineStrings.getString("ENG_CONNECTION_ERROR"));
      return;
    }
  }

  /**
   * Stores the message for closeDisplay, which shows it in place of the generic termination text.
   */
  public final void reportError(String message)
  {
    errorReported = true;
    errorMessage = message;
  }

  /**
   * Set the splash window.
   */
  protected final void setSplash(MessagePanel splash)
  {
    // Only one splash is kept as a child; a previous one is removed before the new one is added.
    if (null != this.splash)
    {
      remove(this.splash);
    }

    this.splash = splash;
    add(splash);
  }

  public final void setMessage(String message)
  {
    displayMessage(message);
  }

  public final void displayMessage(String msg)
  {
    if (splash != null)
    {
      splash.showMessage(msg);
    }
  }

  /**
   * Requires a splash to be set. Showing it first resets its bounds to cover the whole applet.
   */
  protected void showSplash(boolean visible)
  {
    if (visible)
    {
      Dimension appletSize = this.getSize();
      splash.setBounds(0, 0, appletSize.width, appletSize.height);
    }

    splash.setVisible(visible);
  }

  public boolean isSplashVisible()
  {
    if (splash != null)
    {
      return splash.isVisible();
    }

    return false;
  }

  private static final int roundToInt(double dVal)
  {
    return (int)(dVal + 0.5);
  }

  private void setProfileValue(String tag, String value)
  {
    gProfile.setValue(tag, value);
  }

  private void setProfileValueDetailed(String group,
                                       String protocol,
                                       String tag,
                                       String value,
                                       boolean cipherValue)
  {
    gProfile.setValue(group, protocol, tag, value, cipherValue);
  }

  /**
   * Set a profile option.
   */
  protected void setProfileOption(String key, String value)
  {
    setProfileValue(key, value);
  }

  /**
   * Read .ICA profile files from any "ICAFile" arguments supplied to the applet.
   **/
  private void loadProfileFiles()
  {
    // Only an AppletProfile is parsed into; any other profile type skips loading files.
    if (!(gProfile instanceof AppletProfile))
    {
      return;
    }

    AppletProfile profile = (AppletProfile)gProfile;

    URL url = getDocumentBase();
    final String prefix = "ICAFile";
    // Settings are read as ICAFile, ICAFile2, ICAFile3 and so on until the first missing one, so a
    // gap in the numbering ends the list.
    int n = 1;
    String paramName = prefix;

    for (;;)
    {
      String icaFileName = getParameter(paramName);
      if (icaFileName == null)
      {
        return;  // At end-of-list.
      }
      // A malformed, unreadable or forbidden file is skipped, and the loop moves on to the next
      // setting.
      try
      {
        // Relative names resolve against the page's document base.
        URL icaFileURL = new URL(url, icaFileName);

        InputStream inputStream = icaFileURL.openStream();

        // Wrap a BufferedInputStream since not all inputStreams support mark.
        BufferedInputStream bufferedStream = new BufferedInputStream (inputStream);
        final int readAheadLimit = 2047;
        // The mark lets detectEncoding read ahead up to 2047 bytes, and reset rewinds the stream
        // so IniReader parses the file from its start.
        bufferedStream.mark (readAheadLimit);
        String encoding = IniReader.detectEncoding (bufferedStream);
        bufferedStream.reset();

        IniReader iniReader = new IniReader(bufferedStream, encoding);

        iniReader.parse(profile);

        bufferedStream.close();
      }
      catch (MalformedURLException mue)
      {
        // Ignore
      }
      catch (IOException ioe)
      {
        // Ignore
      }
      catch (SecurityException mse)
      {
        // Ignore.
      }

      // Pre-increment makes the second name ICAFile2, because the first uses the bare prefix.
      paramName = prefix + ++n;
    }
  }

  /**
   * Paint the complete applet.
   **/
  public final void update(Graphics g)
  {
    // Skips the background clear of the default update, matching the canvas.
    paint(g);
  }

  /**
   * Paint the state of the whole applet: the border and the ICADisplay canvas.
   **/
  public final void paint(Graphics g)
  {
    // Draws only the border and repositions the canvas inside it; the canvas paints its own
    // contents.
    Dimension appletSize = this.getSize();
    int borderDoubled = 2 * borderWidth;
    int drawWidth = appletSize.width - borderDoubled;
    int drawHeight = appletSize.height - borderDoubled;

    ICAApplet.drawBorder(g,  // graphics context
                         new Rectangle(0, 0, appletSize.width, appletSize.height),
                         //outer rectangle
                         //client rectangle - not drawn on our graphics context
                         new Rectangle(borderWidth - 1, borderWidth - 1,
                           drawWidth + 1, drawHeight + 1),
                         borderWidth);
    //border width

    if (null != display)
    {
      // Position the ICADisplay
      display.setLocation(borderWidth, borderWidth);
    }
  }

  public void mouseMoved(MouseEvent e)
  {
  }

  public void mouseDragged(MouseEvent e)
  {
  }

  /**
   *   Derived from MouseListener
   */
  public void mouseClicked(MouseEvent theMouseEvent)
  {
  }

  /**
   *   Derived from MouseListener
   */
  public void mouseExited(MouseEvent theMouseEvent)
  {
  }

  /**
   *   Derived from MouseListener
   */
  public void mouseEntered(MouseEvent theMouseEvent)
  {
  }

  /**
   *   Derived from MouseListener
   */
  public void mousePressed(MouseEvent theMouseEvent)
  {
  }

  /**
   *   Derived from MouseListener
   */
  public void mouseReleased(MouseEvent theMouseEvent)
  {
    int x = theMouseEvent.getX();
    int y = theMouseEvent.getY();

    Dimension appletSize = this.getSize();

    // Was the mouse clicked inside the border?
    if (x < borderWidth ||
        x >= appletSize.width - borderWidth ||
        y < borderWidth ||
        y >= appletSize.height - borderWidth)
    {
      return;  // No, ignore.
    }

    // Unregistered before connecting so that further clicks do not trigger another attempt.
    removeMouseListener(this);

    if (connectingStarted)
    {
      displayMessage(ResourceLocator.engineStrings.getString("ENG_CONNECTING_TO_SERVER"));
    }
    else
    {
      displayMessage(ResourceLocator.engineStrings.getString("ENG_LOADING_CLASS_FILES"));

      connectingStarted = true;
    }

    connect();
  }

  /**
   * the applet's initialization method. Invoke the init method via another thread and wait for it
   * to finish before returning.
   */
  public void init()
  {
    try
    {
      Thread initThread = new InitThread("ICAApplet init Thread");
      initThread.start();
      // join makes init block until initApplet finishes; an interrupt returns early, and setup may
      // then be incomplete.
      initThread.join();
    }
    catch (java.lang.InterruptedException ie)
    {
      // return on interrupt
    }
  }

  protected boolean isNonPrivileged()
  {
    // Only a case-insensitive "true" counts; an absent setting gives false.
    String npaVal = getParameter("NonPrivilegedApplet");
    if ((npaVal != null) && npaVal.equalsIgnoreCase("true"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  protected void initApplet()
  {
    session = null;

    LifeCycleTracker.register(this);

    // Get parent Frame object
    AppUtil.setParentFrame(AppUtil.findFrame(this));

    appletSize = getSize();

    // splash must already be set through setSplash, because it is used here without a null check.
    splash.setBounds(0, 0, appletSize.width, appletSize.height);

    repaint();

    gProfile = new AppletProfile(this);
    // ICAFile contents are parsed into this new profile before any setting below is read from it.
    loadProfileFiles();

    startMode = MANUAL;

    String startString = gProfile.getString("start", null);

    if ("auto".equalsIgnoreCase(startString))
    {
      startMode = AUTO;
    }

    endMode = MANUAL;

    // Accepted values are "auto", "terminate", any string that parses as an absolute URL, and
    // everything else becomes MANUAL; "manual" itself has no protocol, fails URL parsing and falls
    // back.
    String entry = gProfile.getString("end", "manual");

    if (entry.equalsIgnoreCase("auto"))
    {
      endMode = AUTO;
    }
    else
    {
      if (entry.equalsIgnoreCase("terminate"))
      {
        endMode = TERMINATE;
      }
      else
      {
        // Any other value is taken as a URL
        try
        {
          endMode = URL;
          endUrl = new URL(entry);
        }
        catch (MalformedURLException mue)
        {
          endMode = MANUAL;
        }
      }
    }

    if ((startMode == AUTO) && (endMode == AUTO))
    {
      // Auto start is not combined with auto end.
      startMode = MANUAL;
    }

    borderEnabled = gProfile.getBoolean("border", false);

    if (borderEnabled)
    {
      // Sets the width of the border
      borderWidth = gProfile.getInt("borderWidth", 10, 6);

      // Capped at 50 pixels; when the border is disabled, borderWidth stays 0.
      borderWidth = Math.min(borderWidth, MAX_BORDER_WIDTH);
    }

    // Timeout before session is terminated (default is 5 minutes)
    endSessionTimeout = 1000 * gProfile.getInt("EndSessionTimeout", 10, 5 * 60);

    repaint();
  }

  /**
   * Start the connection
   **/
  public void start()
  {
    // Run on a separate thread so that start() returns quickly.
    Thread startThread = new StartThread("ICAApplet start Thread");
    // start returns at once; connecting or cancelling the timer happens on the new thread.
    startThread.start();
  }

  /**
   * Stop the connection
   **/
  public void stop()
  {
    if (session != null)
    {
      // The session is not dropped here: it lives for endSessionTimeout milliseconds, after which
      // tick disconnects it unless start cancels the timer first.
      timer = new TimerThread(this, this.endSessionTimeout, "ICAApplet.Timer");
      timer.start();
    }
  }

  /**
   * Disconnect completely.
   */
  public void destroy()
  {
    // Set before disconnecting so that closeDisplay, if it is reached, stops after restoring the
    // splash and takes no end-mode action.
    destroyed = true;

    disconnect();
  }

  private void disconnect()
  {
    if (null != session)
    {
      session.disconnect();
    }
    // Cleared even when no session existed, so connect can create a new one.
    session = null;
  }

  //---------------------------------------------------------------
  // TimerUser implementation
  //---------------------------------------------------------------
  public void tick(TimerThread timer)
  {
    // Ticks from a timer that has since been replaced or cleared are ignored.
    if (timer == this.timer)
    {
      // Set before disconnecting so closeDisplay waits for a click instead of applying the end
      // mode.
      reconnectPending = true;
      disconnect();
      this.timer.stopTimer();
      this.timer = null;
    }
  }

  public void lockDisplay()
  {
    // These display calls delegate to the canvas and need connect to have created it.
    display.lockDisplay();
  }

  public void unLockDisplay()
  {
    display.unlockDisplay();
  }

  public boolean isLocked()
  {
    return display.isLocked();
  }

  /**
   * Causes the specified region to update by calling the paint method.
   **/
  public void paint(Graphics g, int x, int y, int width, int height, int rasterWidth, int rasterHeight)
  {
    display.paintRegion(g, x, y, width, height, rasterWidth, rasterHeight);
  }

  /**
   * Forward the addition of a KeyListener to the display.
   */
  public void addKeyListener(KeyListener l)
  {
    if (display != null)
    {
      display.addKeyListener(l);
    }
  }

  /**
   * Forward the creation of an Image to the display.
   */
  public Image createImage(int w, int h)
  {
    // Images come from the canvas, so this also needs the canvas to exist.
    return display.createImage(w, h);
  }

  /**
   * Forward the setting of the PaintListener to the display.
   **/
  public void setPaintListener(PaintListener paintListener)
  {
    if (display != null)
    {
      display.setPaintListener(paintListener);
    }
  }

  /**
   * Forward the addition of a ComponentListener to the display.
   */
  public void addComponentListener(ComponentListener l)
  {
    if (display != null)
    {
      display.addComponentListener(l);
    }
  }

  /**
   * Forward the addition of a MouseListener to the display.
   */
  public final void addMouseListener(MouseListener l)
  {
    // Before connect, listeners go to the applet itself, and afterwards they go to the canvas; the
    // splash receives them in both cases, so clicks on the splash reach them too.
    if (display != null)
    {
      display.addMouseListener(l);
    }
    else
    {
      super.addMouseListener(l);
    }

    if (splash != null)
    {
      splash.addMouseListener(l);
    }
  }

  /**
   * Forward the addition of a MouseMotionListener to the display.
   */
  public final void addMouseMotionListener(MouseMotionListener l)
  {
    if (display != null)
    {
      display.addMouseMotionListener(l);
    }
    else
    {
      super.addMouseMotionListener(l);
    }

    if (splash != null)
    {
      splash.addMouseMotionListener(l);
    }
  }

  /**
   * Forward the removal of a KeyListener from the display.
   */
  public final void removeKeyListener(KeyListener l)
  {
    if (display != null)
    {
      display.removeKeyListener(l);
    }
  }

  /**
   * Forward the removal of a MouseListener from the display.
   */
  public final void removeMouseListener(MouseListener l)
  {
    if (display != null)
    {
      display.removeMouseListener(l);
    }

    if (splash != null)
    {
      splash.removeMouseListener(l);
    }
  }

  /**
   * Forward the removal of a MouseMotionListener from the display.
   */
  public final void removeMouseMotionListener(MouseMotionListener l)
  {
    if (display != null)
    {
      display.removeMouseMotionListener(l);
    }

    if (splash != null)
    {
      splash.removeMouseMotionListener(l);
    }
  }

  /**
   * Forward the removal of a ComponentListener from the display.
   */
  public final void removeComponentListener(ComponentListener l)
  {
    if (display != null)
    {
      display.removeComponentListener(l);
    }
  }

  /**
   * Gets the size of the current display.
   **/
  public final Dimension getDisplaySize()
  {
    return display.getDisplaySize();
  }

  /**
   * Get the maximum size the display can be.
   */
  public final Dimension getMaximumDisplaySize()
  {
    // Copies the size saved in initApplet and removes the border from each side, for example
    // 640x480 with border 8 gives 624x464.
    Dimension appletSize = new Dimension(this.appletSize);
    int borderDoubled = 2 * borderWidth;
    appletSize.width -= borderDoubled;
    appletSize.height -= borderDoubled;
    return appletSize;
  }

  /**
   * Get the minimum size the display can be.
   */
  public final Dimension getMinimumDisplaySize()
  {
    // Same as the maximum, so the display can take only the one size that fits inside the border.
    return getMaximumDisplaySize();
  }

  /**
   * Sets the size of the current display.
   * @param width width of the display
   * @param height height of the display
   **/
  public final void setDisplaySize(int width, int height)
  {
    int borderDoubled = 2 * borderWidth;
    display.setDisplaySize(width, height);
    // Grows the applet to hold the display plus the border on both sides, for example 624x464 with
    // border 8 resizes the applet to 640x480.
    resize(width + borderDoubled, height + borderDoubled);
  }

  private void attachDisplay()
  {
    // Adds the canvas only once the applet is on screen and while the canvas is not yet showing,
    // then gives it focus and passes null to the splash's message.
    if ((display != null) && !display.isShowing() && isShowing())
    {
      display.setLocation(borderWidth, borderWidth);
      add(display);
      display.setVisible(false);
      display.setVisible(true);
      display.requestFocus();
      displayMessage(null);
    }
  }

  /**
   * Gets an graphics context for the display canvas.
   */
  public final Graphics getDisplayGraphics()
  {
    Graphics g = null;
    if (display != null)
    {
      // The first graphics request is what puts the canvas into the applet.
      attachDisplay();
      g = display.getGraphics();
    }
    return g;
  }

  /**
   * Sets the current cursor.
   **/
  public final void setDisplayCursor(Cursor cursor)
  {
    display.setDisplayCursor(cursor);
  }

  /**
   * Gets the parent Java Frame.
   */
  public final Frame getParentFrame()
  {
    return AppUtil.findFrame(this);
  }

  /**
   * Gets the center point of the applet relative to the screen.
   */
  public final Point getDisplayCenter()
  {
    // Get the absolute screen position of the Applet.
    Dimension appletSize = this.getSize();
    Point location = getLocationOnScreen();
    // The center uses integer halves, for example an applet at (100,50) sized 641x480 gives
    // (420,290).
    return new Point(location.x + (appletSize.width / 2), location.y + (appletSize.height / 2));
  }

  /**
   * Notify the UI of a user event.
   */

  public void notifyUser(String message, boolean repaint, int statusId)
  {
    // Example: slots {"A", null} and a call with statusId 2 and repaint true grow the array to
    // three, store the message "B" and show "A; B"; with repaint false the slot is cleared
    // instead.
    int last = statusMessages.length;
    String statusLine = "";
    String add = "";

    if (statusId >= statusMessages.length)
    {
      String[] items;
      items = new String[statusId + 1];
      System.arraycopy(statusMessages, 0, items, 0, statusMessages.length);
      statusMessages = items;
      last = statusId + 1;
    }

    if (repaint)
    {
      statusMessages[statusId] = message;
    }
    else
    {
      statusMessages[statusId] = null;
    }

    for (int index = 0; index < last; index++)
    {
      if (statusMessages[index] != null)
      {
        statusLine = statusLine + add + statusMessages[index];
        add = "; ";
      }
    }
    showStatus(statusLine);
  }

  /**
   * Report status.
   */
  public void reportStatusPermanent(String message, boolean showIcon, int statusId)
  {
    // showIcon is passed as notifyUser's repaint flag, so false clears that status slot.
    notifyUser(message, showIcon, statusId);
  }

  /**
   * Close the display.
   **/
  public void closeDisplay()
  {
    if (display != null)
    {
      // The canvas is removed and dropped so the next connect builds a fresh one.
      display.setVisible(false);
      remove(display);
      display = null;
    }

    showSplash(true);

    if (destroyed)
    {
      return;
    }

    // Direct reconnect attempts to wait till the user clicks on the window.
    if (reconnectPending)
    {
      // Cleared so that only the close following an idle-timer disconnect waits for a click.
      reconnectPending = false;

      displayMessage(ResourceLocator.engineStrings.getString("ENG_CLICK_HERE_TO_CONNECT"));
      addMouseListener(this);
      return;
    }

    if (errorMessage == null)
    {
      errorMessage = ResourceLocator.engineStrings.getString("ENG_CONNECTION_ERROR");
    }

    String msg = ResourceLocator.engineStrings.getString("ENG_CONNECTION_TERMINATED");

    // A session still set here means no error is shown: errorReported is cleared and the generic
    // termination text is used.
    if (session != null)
    {
      errorReported = false;
    }

    if (errorReported)
    {
      msg = errorMessage;
    }

    session = null;

    switch (endMode)
    {
      case AUTO:
      {
        Object[] params = new Object[1];
        // Counts down from 8 to 1, calling AppUtil.sleep(1) after each message on the calling
        // thread, and then reconnects.
        for (int x = 8; x >= 1; x--)
        {
          params[0] = new Integer(x);
          displayMessage(msg + MessageFormat.format(ResourceLocator.engineStrings.getString("ENG_RECONNECTING_IN_SECONDS"), params));
          AppUtil.sleep(1);
        }
        displayMessage(ResourceLocator.engineStrings.getString("ENG_CONNECTING_TO_SERVER"));
        connect();
      }
      break;

      case TERMINATE:
      {
        displayMessage(msg);
      }
      break;

      case URL:
      {
        // endUrl is set whenever endMode is URL, because a failed parse in initApplet falls back
        // to MANUAL.
        Object[] params = {new String(endUrl.toString()), null};
        for (int x = 8; x >= 1; x--)
        {
          params[1] = new Integer(x);
          displayMessage(msg + MessageFormat.format(ResourceLocator.engineStrings.getString("ENG_MOVING_IN_SECONDS"), params));
          AppUtil.sleep(1);
        }
        // The browser is asked to load endUrl after the countdown.
        getAppletContext().showDocument(endUrl);
      }
      break;

      case MANUAL:
      default:
      {
        displayMessage(msg + "- " + ResourceLocator.engineStrings.getString("ENG_CLICK_HERE_TO_CONNECT"));
        // Re-registers the click handler; with no canvas now, it goes to the applet and the
        // splash.
        addMouseListener(this);
      }
      break;
    }

    errorReported = false;

    // Restores the size captured in initApplet, undoing any resize made through setDisplaySize.
    resize(appletSize);

    splash.invalidate();
    splash.repaint();
  }

  /**
   * Report an error to the UI.
   */
  public void reportMessage(String message)
  {
    // While the splash is visible, errors appear as its text; otherwise they appear in an error
    // dialog on the parent frame.
    if (this.isSplashVisible())
    {
      displayMessage(message);
    }
    else
    {
      String title = ResourceLocator.engineStrings.getString("ENG_ERROR_TITLE");
      Dialogs.showError(getParentFrame(), title, message);
    }
  }

  /**
   * Report status.
   */
  public void reportStatus(String message)
  {
    // Status text is dropped while the splash is hidden.
    if (this.isSplashVisible())
    {
      displayMessage(message);
    }
  }
}

package com.pelvaro.client.Ui.application;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.LocaleResources;
import com.pelvaro.client.ProxyUtils;
import com.pelvaro.client.Ui.CloseConfirmDialog;
import com.pelvaro.client.Ui.DisplayArea;
import com.pelvaro.client.Ui.MainPanel;
import com.pelvaro.client.Ui.PreferredSizeListener;
import com.pelvaro.client.Ui.StatusLogger;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.Profile;
import com.pelvaro.client.icaprofile.ProfileUtil;
import com.pelvaro.client.io.hid.HidDispatcher;
import com.pelvaro.client.session.DisplayStateEvent;
import com.pelvaro.client.session.DisplayStateListener;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.util.ConnectionException;
import com.pelvaro.client.util.ConnectionManager;
import com.pelvaro.client.util.StatusSink;
import com.pelvaro.client.util.WindowLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Locale;

/**
 * Top-level frame for one ICA session. It follows the session's display state, places itself on
 * screen, and asks for confirmation before the connection is closed.
 */
public final class SessionWindow
  extends Frame
  implements ActionListener, WindowListener, PreferredSizeListener, DisplayStateListener, StatusSink
{
  private static final int CASCADE_STEP = 20;
  /**
   * nextX/nextY are shared by every window in the process. They hold where the next window without
   * a usable saved position goes, and 0,0 means no window has been cascaded yet.
   */
  private static int nextX = 0; /* next x coord for new topleft corner */
  private static int nextY = 0; /* next y coord for new topleft corner */
  private final Dimension             workArea;
  private boolean twiMode = false;
  private Profile                     profile;
  private String                      sessionName;
  private String[]                    labels;
  private MainPanel                    displayPanel;
  private final DisplayArea               display;
  private final Session               session;
  private CloseConfirmDialog          closeDialog;

  public SessionWindow(String title, int x, int y, int width, int height,
                       IcaProfile icaProfile, Session session)
  {
    super();
    this.session = session;
    session.addDisplayStateListener(this);
    // TWI mode is read only when the client reports it as available, so the profile's TWIMode flag
    // is ignored otherwise.
    if (ClientFlags.isTwiAvailable())
      twiMode = icaProfile.resolveBoolean("TWIMode", false);

    setIconImage(ProxyUtils.getIconImage());
    setTitle(title);
    sessionName = ProfileUtil.getSessionName(icaProfile);

    labels = new String[2];
    labels[0] = null;
    labels[1] = null;

    workArea = computeWorkArea();
    // Outside TWI mode the requested size is clamped to the work area. For example, 1280x1024 on a
    // 1024x738 work area becomes 1024x738.
    if (!twiMode)
    {
      width = Math.min(width, workArea.width);
      height = Math.min(height, workArea.height);
    }
    if (icaProfile instanceof Profile)
    {
      profile = (Profile) icaProfile;
    }

    displayPanel = new MainPanel(icaProfile);
    displayPanel.setLocale(LocaleResources.resolveLocale(icaProfile, this));
    displayPanel.setSession(session);
    display = displayPanel.getDisplay();
    // The maximum display size must be set before the display size, so that the size set
    // afterwards stays within the work area.
    display.setMaximumDisplaySize(workArea.width, workArea.height);
    displayPanel.setPreferredDisplaySize(new Dimension(width, height));
    display.setDisplaySize(width, height);

    add("Center", displayPanel);
    // From here on, preferred-size changes reach fitToPreferredSize and may repack the frame.
    display.setPreferredSizeListener((PreferredSizeListener) this);

    closeDialog = new CloseConfirmDialog(session,
                                         "ENG_CLOSE_CONNECTION_CONFIRM",
                                         this,
                                         getTitle());
    
    displayPanel.setOwner(this);
    // pack() runs before placement because the cascade uses getSize() of the packed frame.
    pack();
    
    /*
     * See whether this window will fit on the screen.
     */
    Dimension desiredSize = Toolkit.getDefaultToolkit().getScreenSize();
    // A saved position counts only if some part of the window would be on screen. The
    // Integer.MAX_VALUE returned by readSavedPosition always fails this test, so such a window
    // cascades.
    if (x < desiredSize.width && y < desiredSize.height &&
        x > (-width) && y > (-height))
    {
      setLocation(x, y);
    } else
    {
      // Assign the position and cascade the window so they don't overlap.
      Dimension minSize = getSize();
      int       oldX    = nextX;
      int       oldY    = nextY;
      
      // Both nextX and nextY at zero marks the first cascaded window. It is centred, and its
      // corner becomes the cascade origin.
      if (nextX == 0 && nextY == 0)
      {
        // Only the very first window is centered on the screen; the rest
        // cascade from it.
        Point pt = placeCentered(desiredSize.width / 2,
                                 desiredSize.height / 2,
                                 minSize);
        nextX = pt.x;
        nextY = pt.y;
      } else
        setLocation(nextX, nextY);

      // The test uses the position from before this window was placed. The check is made against
      // the right edge only.
      if (oldX + CASCADE_STEP > desiredSize.width - minSize.width)
      {
        // past the right edge: start again at the left
        nextX = 0;
        // nextY is set to 1, not 0, so the next window does not read 0,0 as "first window" and get
        // centred again.
        nextY = 1;
      } else
      {
        nextX += CASCADE_STEP;
        // y is rounded down to a multiple of 10. For example, 0 -> 20, then 1 -> 21 -> 20.
        nextY = ((nextY + CASCADE_STEP) / 10) * 10;
      }
    }

    addWindowListener(this);
    HidDispatcher hid = session.getHidDispatcher();

    hid.setDisplay(this.display);
    String[] url = ProfileUtil.getKeyPair(icaProfile, 2);
    // Index 1 of the key pair is passed first, then index 0, with the close dialog as the action
    // for that shortcut.
    hid.getShortcutTable().register(url[1], url[0], closeDialog);
  }
  
   
  /**
   * Builds the title as "<session name> - <client name>". The position is looked up under the bare
   * session name, which is the same key savePosition writes under.
   */
  public static SessionWindow create(Session session,IcaProfile profile)
  {
    Dimension size = ProfileUtil.getWindowSize(profile);
    String titleString = ProfileUtil.getSessionName(profile);

    Point startXY = readSavedPosition(profile, titleString);
    titleString = titleString + " - " + LocaleResources.engineStrings.getString("ENG_CITRIX_ICA_CLIENT");
    return new SessionWindow(titleString, startXY.x, startXY.y, size.width,
                          size.height, profile, session);
  }
  
  private static Point readSavedPosition(IcaProfile profile, String hostName)
  {
    // Integer.MAX_VALUE means "no saved position" and forces cascading in the constructor.
    int x = java.lang.Integer.MAX_VALUE, y = x;
    // When DesiredWinType is 7, saved coordinates are ignored.
    if (profile.resolveInt("DesiredWinType", 10, -1) != 7) {
      x = profile.resolveIntIn("ui", hostName, "WindowXPos", 10, java.lang.Integer.MAX_VALUE);
      y = profile.resolveIntIn("ui", hostName, "WindowYPos", 10, java.lang.Integer.MAX_VALUE);
    }
    return new Point(x, y);
  }
  
  public void setLocale (Locale locale)
  {
    super.setLocale (locale);
    // display can still be null here because Frame's constructor may call setLocale before the
    // field is assigned.
    if (display != null) display.setLocale (locale);
    displayPanel.setLocale(locale);
  }
  
  public void setBounds(int x, int y, int width, int height)
  {
    if (isResizable())
    {
      super.setBounds(x, y, width, height);
    } else
    {
      // Temporarily allow resizing to set bounds on the non-resizable window
      setResizable(true);
      super.setBounds(x, y, width, height);
      setResizable(false);
    }
  }
  
  /**
   * Replacement for Frame update.
   */
  public final void update(Graphics g)
  {
    // Skips Frame's background clear before painting.
    paint(g); // no clearing of background
  }
   
  public void displayHidden (DisplayStateEvent event) 
  {
    // The position is saved only while the window is visible, because a hidden window's location
    // would overwrite the last real one.
    if (isVisible ()) savePosition ();
    setVisible(false);
  }
  
  public void displayShown (DisplayStateEvent event) 
  {
    if (!isVisible ()) 
    {
      setVisible (true);
      WindowLayout.bringToFront(this);
    }
  }
  
  public void displayClosed (DisplayStateEvent event) 
  {
    displayHidden (event);
  }
  
  private void savePosition ()
  {
    // Only a writable Profile can store the position; other IcaProfile types skip saving.
    if (profile ==null) return;
    
    String section = "ui";
    String key = "WindowXPos";
    String subKey = "WindowYPos";
    Point pt = getLocation ();
    String subSection = sessionName;
    profile.setUserValue (section, subSection, key, String.valueOf (pt.x), true);
    profile.setUserValue (section, subSection, subKey, String.valueOf (pt.y), true);
    profile.flush();
  }
  
  public void actionPerformed(ActionEvent ae)
  {
    String command = ae.getActionCommand();
    // Commands are compared with ==, so they match only when the sender uses the same interned
    // literal "a2" or "a1".
    if (command == "a2")
    {
      closeDialog.confirm();
    } else if (command == "a1")
    {
      try
      {
        session.start();
      } catch (ConnectionException e)
      {
        // A failed start is rethrown unchecked with a localised message, and the original
        // exception is not attached.
        throw new RuntimeException(LocaleResources.engineStrings.getString("ENG_CONNECTION_ERROR"));
      }
    }
  }    
  
  /** WindowListener interface. */
  public void windowActivated(WindowEvent we) { }
  
  /** WindowListener interface. */
  public void windowDeactivated(WindowEvent we) { }
  
  /** WindowListener interface. */
  public void windowIconified(WindowEvent we) { }
  
  /** WindowListener interface. */
  public void windowDeiconified(WindowEvent we) { }
  
  /** WindowListener interface. */
  public void windowOpened(WindowEvent we) 
  {
    ConnectionManager.getInstance().register (this);
  }
  
  /** WindowListener interface. */
  public void windowClosed(WindowEvent we) 
  {
    ConnectionManager.getInstance ().unregister (this);
  }
  
  /** WindowListener interface. */
  public void windowClosing(WindowEvent we)
  {
    // Closing goes through the confirmation dialog, so the window does not close at once.
    closeDialog.confirm();
  }
  
  /** Returns the size of the active region of the screen. */
  private Dimension computeWorkArea()
  {
    WindowLayout layout = WindowLayout.getInstance();

    Dimension d = layout.getSize();

    // Look up the frame insets and reduce the work area accordingly. 
    if (!twiMode)
    {
      // A temporary frame gets a native peer so its decoration insets can be read. The insets are
      // then subtracted, so a full-size window's client area fits the screen.
      Frame throwAway = new Frame();
      throwAway.addNotify();
      Insets insets = throwAway.getInsets();
      throwAway.removeNotify();
      d.width -= insets.left + insets.right;
      d.height -= insets.top + insets.bottom;
    }
    return d;
  }
  
  public StatusLogger getDisplayPanel ()
  {
    return displayPanel;
  }
  
  private Frame getShowingFrame()
  {
    if (isShowing())
    {
      return this;
    }
    return null;
  }
  
  public void setVisible(boolean visible)
  {
    super.setVisible(visible);
    if (visible)
    {
      display.requestFocus();
    }
  }
  
  /**
   * PreferredSizeListener: repacks the window when its size no longer
   * matches the preferred size.
   */
  public void fitToPreferredSize(Dimension preferredSize)
  {
    // Repacks only when the current size differs from the preferred size, which avoids a relayout
    // on every notification.
    if (!getSize().equals(getPreferredSize()))
    {
      pack();
    }
  }

  /* repaint the display even if frame not showing yet. */
  public void repaint() 
  {
    try{
      display.repaint();
    }catch(NullPointerException e)
    {
      dispose();
    }
  }

  /**
   * Trigger the thread that hides and disposes of the window in the
   * background.
   */
  public void closeInBackground()
  {
    // Hiding and disposing run on a separate thread, so the caller does not block.
    new CloseWindowThread(this, "Close ICA Display").start();
  }
  
  /**
   * Places the display with a specified center location on the screen,
   * keeping it inside the screen. Order of precedence: left over right,
   * top over bottom.
   * @param centerX The x location for the center of the display window 
   * @param centerY The y location for the center of the display window 
   * @param dim     The size of the window
   *
   * @return Point containing the actual x and y of the topleft corner.
   */ 
  private Point placeCentered(int centerX, int centerY, 
                              Dimension dim)
  {
    int width  = dim.width;
    int height = dim.height;

    // These are just for convenience
    int halfwidth  = width / 2;
    int halfheight = height / 2;

    // Center the window
    int x = centerX - halfwidth;
    int y = centerY - halfheight;

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Right and bottom overflow are corrected first and the clamps to 0 are applied last, so left
    // and top win when the window is larger than the screen.
    if (x + width > screenSize.width)
    {
        // Make left bound so right bound is in screen.
        x = screenSize.width - width;
    }
    if (y + height > screenSize.height)
    {
        // Make top bound so bottom bound is in screen.
        y = screenSize.height - height;
    }
    if (x < 0) { x = 0; }
    if (y < 0) { y = 0; }
    setLocation(x, y); 
    return new Point(x, y);
  }

  public DisplayArea getDisplay()
  {
    return display;
  }

  public Component getDisplayComponent()
  {
    return display;
  }

  public Window getWindow()
  {
    return this;
  }
}

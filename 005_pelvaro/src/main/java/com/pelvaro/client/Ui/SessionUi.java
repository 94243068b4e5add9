/*
 * Drives one client session's windows from a profile. The constructor reads the initial program,
 * client serial and keyboard settings. connect then creates or reuses a display, shows a progress
 * frame and starts a connection built by ImageLoader, with this object as its event listener.
 * Connection events arrive through onEvent and dialog results through dialogUpdate. Both work on
 * the shared display, connection and dialog fields: they dispose windows, null the fields and
 * unregister from WindowRegistry once nothing stays open.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.BuildInfo;
import com.pelvaro.client.HotkeyOptions;
import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.Strings;
import com.pelvaro.client.WindowRegistry;
import com.pelvaro.client.ModuleHost;
import com.pelvaro.client.Ui.applet.IcaApplet;
import com.pelvaro.client.Ui.application.ApplicationDialog;
import com.pelvaro.client.Ui.application.ConnectionProgressFrame;
import com.pelvaro.client.Ui.application.DialogListener;
import com.pelvaro.client.Ui.application.IcaFrame;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.module.ModuleInterface;

import java.awt.Component;
import java.awt.Frame;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SessionUi
  implements SessionEventListener, SessionInterface, CloseConfirmListener, DialogListener, ModuleInterface, HotkeyOptions
{
  private static final String       LOG_PREFIX          = "SessionUI>     ";
  private static final char SEPARATOR_DASH = '-';
  private static final char SEPARATOR_COLON = ':';
  /**
   * Read once when the class loads and returned by getCapabilityFlags.
   */
  private static final int          CAPABILITY_FLAGS    = BuildInfo.getCapabilityFlags();
  private static final int DEFAULT_WIDTH = 450;
  private static final int DEFAULT_HEIGHT = 300;
  
  private ProfileReader               profile;
  private CanvasHost                  display;
  private ModuleHost                  connection;
  private ApplicationDialog           warningDialog;
  private ApplicationDialog           errorDialog;
  private ConnectionProgressFrame connectingDialog;
  private ApplicationDialog           closeDialog;

  private String                      initialProgram;
  private String                      clientSerial;
  /**
   * Selects the major version that getVersionH reports: 1 gives 4, anything else gives 3.
   */
  private int                         encodingType        = 1;
  private int                         keyboardLayout;
  private int                         keyboardType;
  private boolean                     showWindow          = true;

  /**
   * Set from outside; closeSession notifies it first when it is present.
   */
  private SessionManager sessionManager;
  
  private static final int STYLE_INFO = 1;
  private static final int STYLE_WARNING = 3;
  private static final int STYLE_ERROR = 4;
  private static final String MODULE_NAME = "SessionUI.class";
  /**
   * Time the class was loaded, used as the fallback for getModuleDate.
   */
  private static final Date MODULE_DATE = new Date();
  private static final int FLAG_NONE = 0;

  public SessionUi(ProfileReader mProfile, String initialProgram, boolean showwindow)
  {
    this(mProfile, initialProgram, showwindow, null);
  }

  public SessionUi(ProfileReader mProfile, String initialProgram, boolean showwindow, CanvasHost display)
  {
    WindowRegistry.register(this);
    profile = mProfile;
    // A profile value wins over the argument and loses a leading '#', so "#calc" becomes "calc".
    // With no profile value the argument or "" is used, so the field is non-null after
    // construction.
    this.initialProgram = profile.getString("initialprogram", null);
    if ((this.initialProgram != null) && this.initialProgram.startsWith("#"))
      this.initialProgram = this.initialProgram.substring(1);
    if (this.initialProgram == null) {
      this.initialProgram = (initialProgram != null ? initialProgram : "");
    }
    this.showWindow = showwindow;

    clientSerial = profile.getString("clientsn", null);
    // display is still unset here, so any error goes to a dialog rather than an applet status
    // line; construction goes on after the dialog is shown.
    if (!ImageLoader.isValidClientSerial(clientSerial)){
      errorDialog = showError(Strings.bundle.getString("ENG_BAD_CLIENTSN"));
      if (errorDialog != null){
        errorDialog.setVisible(true);   
      }
    }
    // Both come from the WFClient section of the user profile, with the given text passed to the
    // parser as the default.
    keyboardLayout = ImageLoader.parseKeyboardLayout(profile.getString("user", "WFClient", "KeyboardLayout", "(Server Default)"));
    keyboardType = ImageLoader.parseKeyboardType(profile.getString("user", "WFClient", "KeyboardType", "(Default)"));
    this.display = display;
  }

  /**
   * Expects the display, given or created here, to be a Component. A frame gets this object as its
   * close handler, so closing the window goes through closeConfirm.
   */
  public void connect(){
      final SessionEventListener listener = this;
      final SessionInterface session = this;
      final CloseConfirmListener closer = this;
      
      if(display == null) {
      display = createDisplay(profile);
      }
      ((Component)display).setLocale(Locale.getDefault());
      ((Component)display).requestFocus();
      
      if ((display instanceof IcaFrame)) 
        ((IcaFrame)display).setCloseHandler(closer);
  
      String address = profile.getString("address", null);
      // Without an address no connection is attempted, and message 10 is shown instead.
      if ((address == null) || (address.length() == 0)) {
        errorDialog = showError(ImageLoader.getMessageFormatter().format(10, null));
        if (errorDialog != null)
          errorDialog.setVisible(true);
      } else {
        // The progress frame is shown before the connection starts, so that onEvent and
        // dialogUpdate can dismiss it later.
        connectingDialog = new ConnectionProgressFrame(this, getConnectingText());
        connectingDialog.show();
        try {
          connection = ImageLoader.createConnection(session, profile, display);
          connection.setEventListener(listener);
          connection.startConnection();
        } catch (InstantiationException ex) {
          connectingDialog.hide();
          closeSession();
          errorDialog = showError(ex.getMessage());
          if (errorDialog != null)
            errorDialog.setVisible(true);
        }
      }      
    }

    private String getConnectingText(){ 
        Object[] args = { initialProgram != null ? initialProgram : "Published Application" };
        return  MessageFormat.format(Strings.bundle.getString("ENG_CONNECTING_TO"), args);
    }

    public ModuleHost getConnection(){
        return connection;
    }

    /**
     * Returns null when an applet with a visible status line takes the text there, so each caller
     * checks for null before showing the dialog.
     */
    private final ApplicationDialog showError(String text){
        if (display instanceof IcaApplet) {
          IcaApplet applet = (IcaApplet) display;
          if (applet.isStatusVisible()) {
            applet.setStatusText(text);
            return null;
          }
        }
        final SessionUi session = this;
        final String title = com.pelvaro.client.Strings.bundle.getString("ENG_ERROR_TITLE");
        return new ApplicationDialog(session, ImageLoader.getParentFrame(), true, title, text, 3, 1, 1);
    }

  /**
   * Sizes the frame from the profile and titles it with the initial program, followed by the
   * client title string.
   */
  private final IcaFrame createDisplay(ProfileReader profile)
  {
   int width = ImageLoader.getWindowWidth(profile);
   int height = ImageLoader.getWindowHeight(profile);
   IcaFrame frame = new IcaFrame(new StringBuffer(String.valueOf(initialProgram)).append(" - ").append(Strings.bundle.getString("ENG_CITRIX_ICA_CLIENT")).toString(), width, height);
   getConnectingText();
   return frame;
  }

  public boolean isShowWindow() { return showWindow; }

  public void setSessionManager(SessionManager mgr)
  {
    sessionManager = mgr;
  }

  public SessionManager getSessionManager()
  {
    return sessionManager;
  }
  
  public ModuleInterface[] getSubModules()
  {
    return null;
  }

  public String getCodeBaseFile()
  {
    try {
      // Returns the file part of the code base URL, or null when that URL is malformed.
      return SessionManager.getCodeBase().getFile(); } catch (MalformedURLException e) {
    }
    return null;
  }

  public boolean isEnabled()
  {
    return true;
  }

  public int getKeyboardLayout()
  {
    return keyboardLayout;
  }

  public int getKeyboardType()
  {
    return keyboardType;
  }

  public String getSessionName()
  {
    return ImageLoader.getSessionName(profile);
  }

  public String getClientSerial() {
    return clientSerial;
  }

  public int getCapabilityFlags()
  {
    return CAPABILITY_FLAGS;
  }

  public ChannelStream createStream()
  {
    // The log is named from the initial program when it is non-null, otherwise from the profile
    // address.
    String address = initialProgram != null ? initialProgram : profile.getString("address", "NoAddress");
    return LoggingStream.openLog(profile, address, Locale.getDefault());
  }

  public MessageFormatter getErrorMessageProvider()
  {
    return null;
  }

  public void closeSession()
  {
    // The manager is told first. Then only a frame display is released, hidden and disposed, and
    // setting display to null makes later calls skip that teardown.
    if (sessionManager != null) {
      sessionManager.onSessionClosed(this);
    }
    if ((display != null) && ((display instanceof IcaFrame)))
    {
      ((IcaFrame)display).release();
      ((Component)display).setVisible(false);
      ((IcaFrame)display).dispose();
      display = null;
    }
  }

  public int getModuleClass()
  {
    return 0;
  }

  public int getVersionL()
  {
    return 1;
  }

  public int getVersionH()
  {
    return encodingType == 1 ? 4 : 3;
  }

  public String getModuleName()
  {
    return MODULE_NAME;
  }

  public String getHostModuleName()
  {
    return null;
  }

  public Date getModuleDate()
  {
    // Parses the build date in MM/dd/yyyy:HH:mm:ss form; an empty or unparsable value gives the
    // class-load time instead.
    SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");
    String d = BuildInfo.getBuildDate();
    if (d.length() != 0) {
      try {
        return fmt.parse(d);
      } catch (ParseException e) {
        return MODULE_DATE;
      }
    }
    return MODULE_DATE;
  }

  public int getModuleSize()
  {
    return 0;
  }

  public int getEncodingType()
  {
    return encodingType;
  }

  public void setEncodingType(int type)
  {
    this.encodingType = type;
  }

  public CapabilityList getCapabilityList()
  {
    return null;
  }

  public void setCapabilityList(CapabilityList cl)
  {
  }

  /**
   * Flags are SessionEventListener bits and are tested one by one in the order ready, failure or
   * abort, then reset. A combined value such as 0x6 therefore shows the error and then tears the
   * display down.
   */
  public void onEvent(int flags, Object data)
  {
    if ((flags & 0x1) != 0) {
      // Ready: the progress frame is no longer needed.
      if (connectingDialog != null) {
        connectingDialog.dispose();
        connectingDialog = null;
      }
      if (((display instanceof IcaFrame)) && (!showWindow))
      {
        ((IcaFrame)display).setVisible(true);
      }
    }

    if (((flags & 0x8) != 0) || ((flags & 0x4) != 0)) {
      // An applet shows the error text itself, or a generic unknown-error string when data is not
      // a String.
      if ((display != null) && ((display instanceof IcaApplet)))
      {
        String text = null;
        if ((data instanceof String)) {
          text = (String)data;
        } else {
          text = Strings.bundle.getString("ENG_UNKNOWN_ERROR");
        }
        ((IcaApplet)display).setErrorMessage(text);
      }
      if ((display != null) && (((Component)display).isShowing()) && ((!(display instanceof IcaApplet))))
      {
        ((Component)display).setVisible(false);
      }
      if (connectingDialog != null) {
        connectingDialog.dispose();
        connectingDialog = null;
      }
      // connection is dereferenced here, so this branch relies on connect having assigned it; data
      // must be a String or null for the cast.
      if (!connection.isErrorHandled()) {
        errorDialog = showError((String)data);
        if (errorDialog != null)
          errorDialog.setVisible(true);
      }
    }
    if ((flags & 0x2) != 0) {
      if (display != null){
        if ((display instanceof IcaApplet)) {
          ((IcaApplet)display).handleSessionEnd();
        } else if ((display instanceof IcaFrame)) {
          ((IcaFrame)display).release();
          ((Component)display).setVisible(false);
          ((IcaFrame)display).dispose();
          display = null;
        }
      }
      // While an error dialog is still open, unregistering waits until dialogUpdate sees it
      // dismissed; that path unregisters with 1 instead of 0.
      if (errorDialog == null)
        WindowRegistry.unregister(this, 0);
    }
  }

  public void closeConfirm() {
    // Only one close dialog exists at a time. Its parent is the display when that is a Frame, and
    // its title is the initial program.
    if (closeDialog == null) {
      SessionUi def = this;
      Frame parent = (display instanceof Frame) ? (Frame)display : null;
      String title = initialProgram;
      boolean modal = true;
      String message =Strings.bundle.getString("ENG_CLOSE_CONNECTION_CONFIRM");
      closeDialog = new ApplicationDialog(def, parent, modal, title, message, 1, 9, 1);
      closeDialog.setVisible(true);
    }
  }

  public void dialogUpdate(Object source, int reason){
    // Results are routed by which dialog sent them. reason is a bit mask: for example, 0x10
    // dismisses the error dialog because 0x10 & 0x11 is non-zero.
    if (source == errorDialog) {
      if ((reason & 0x11) != 0) {
        errorDialog.dispose();
        errorDialog = null;
        WindowRegistry.unregister(this, 1);
      }
    } else if (source == connectingDialog) {
      if ((reason & 0x18) != 0) {
        connectingDialog.dispose();
        connectingDialog = null;
        // Cancelling the progress frame disconnects a live connection; without one the session
        // unregisters at once.
        if (connection != null) {
          connection.disconnect();
        } else
          WindowRegistry.unregister(this, 0);
      }
    } else if (source == closeDialog) {
      // Any reason dismisses the close dialog; only bit 0x1 goes on to disconnect and hide the
      // display, or to unregister when no connection exists.
      closeDialog.dispose();
      closeDialog = null;
      if ((reason & 0x1) != 0)
      {
        if (connection != null) {
          connection.disconnect();
          if (display != null)
            ((Component)display).setVisible(false);
        }
        else {
          WindowRegistry.unregister(this, 0);
        }
      }
    } else if (source == warningDialog) {
      if ((reason & 0x11) != 0) {
        warningDialog.dispose();
        warningDialog = null;
        WindowRegistry.unregister(this, 0);
      }
    }
  }

  public boolean isAllowed()
  {
    return true;
  }
}

/*
 * Panel that puts the display canvas in a scroll pane and, when the status bar is enabled, a
 * settings widget below it, both placed by a split layout. Sizes flow one way: the layout's
 * content size becomes the canvas's active size, an override can replace either axis of its
 * preferred size, and four times the work area caps it. A settings widget class and a static
 * settings method are resolved by name once for all panels, based on the JVM. Session state
 * changes switch the canvas between the splash renderer and live output and set the status line.
 * setSession must run before a state change reaches this panel, since state 3 queries the session.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.io.hid.HidController;
import com.pelvaro.client.io.hid.HotkeyAction;
import com.pelvaro.client.session.EventHandler;
import com.pelvaro.client.session.StateChange;
import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.util.Restorable;
import com.pelvaro.client.util.ScreenBounds;

import java.awt.Dimension;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Combines user interation widgets with display output
 */
public final class DisplayPanel extends Panel implements MessageSink, EventHandler {

  private Dimension screenSize;

  private final DisplayCanvas canvas;
  private final ScrollPane scrollPane = new ScrollPane();
  private ClientWindow widget;
  private SplashPanel canvasRenderer;
  private final SplitLayout layout = new SplitLayout();
  private final Dimension overrideSize = new Dimension();
  private String[] statusParts;
  private SessionManager session;
  private StatusSink statusLine;
  IcaProfileReader profile;
  private boolean showStatusBar;
  private static final int MAX_BORDER_WIDTH = 50;
  private static Class settingsWidgetClass = null;
  static Method showInstanceMethod;
  private static boolean settingsResolved = false;
  private StatusSink statusLineOverride = null;
  private Restorable restorable;
  private static boolean settingsClassResolved = false;

  /**
   * Any failure leaves the method null, and setHidController then skips the hotkey.
   */
  private static void resolveSettingsMethod() {
    Class c = null;
    try {
      if (PlatformInfo.isMicrosoftJvm()) {
        c = Class.forName("com.pelvaro.client.Ui.settings.SettingsDialog");
      } else {
        c = Class.forName("com.pelvaro.client.Ui.j2settings.SettingsDialog");
      }
      Class w = Class.forName("java.awt.Component");
      Class p = Class.forName("com.pelvaro.client.icaprofile.IcaProfileWriter");
      // Looks up a static showInstance(Component, IcaProfileWriter); SettingsAction calls it with
      // a null receiver.
      showInstanceMethod = c.getMethod("showInstance", new Class[] { w, p });
    } catch (Exception e) {
      showInstanceMethod = null;
    } catch (ClassFormatError e2) {
      showInstanceMethod = null;
    } finally {
      // Set in finally, so a failed lookup is never retried.
      settingsResolved = true;
    }
  }

  private static Class loadSettingsWidgetClass() {
    try {
      if (PlatformInfo.isMicrosoftJvm()) {
        return Class.forName("com.pelvaro.client.Ui.settings.widgets.ConnectPanel");
      } else {
        return Class.forName("com.pelvaro.client.Ui.j2settings.widgets.SettingsPanel");
      }
    } catch (LinkageError e) {
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  public DisplayPanel(IcaProfileReader profile) {
    super(null);
    setLayout(layout);
    this.profile = profile;
    screenSize = ScreenBounds.getWorkArea().getSize();
    // The maximum canvas size becomes four times the work area in each direction; for a 1280x800
    // work area it is 5120x3200.
    screenSize.width *= 4;
    screenSize.height *= 4;
    canvas = DisplayCanvas.create(profile);
    canvasRenderer = new SplashPanel(canvas);
    canvas.setRenderer(canvasRenderer);
    scrollPane.setBackground(SystemColor.control);
    scrollPane.add(canvas);
    add("I", scrollPane);
    statusParts = new String[2];
    canvas.requestFocus();
    addComponentListener(new ResizeListener(this));

    if (profile.getBoolean("border", false)) {
      // The border width comes from the profile with a default of 10 and is capped at 50.
      setBorderWidth(Math.min(profile.getInt("borderWidth", 10, 6), MAX_BORDER_WIDTH));
    }
    // A ShowStatusBar value in this profile wins; without one, the user WFClient section decides,
    // and true is the default.
    showStatusBar =
        profile.getBoolean("ShowStatusBar", profile.getBooleanInSection("user", "WFClient",
            "ShowStatusBar", true));
    setSettingsVisible(true);
    setWidgetEnabled(IcaProfileHelper.isSettingsButtonShown(profile));
  }

  /**
   * Registers the settings hotkey with the given HID controller.
   */
  public void setHidController(HidController hid) {
    if (IcaProfileHelper.isSettingsButtonShown(profile)) {
      // Resolved lazily here, so the reflection runs only when a hotkey is actually wanted.
      if (!settingsResolved) resolveSettingsMethod();
      if (showInstanceMethod != null) {
        // Both array entries are passed to addHotkey in reverse order.
        String[] hotkey = IcaProfileHelper.getHotkey(this.profile, 11);
        hid.getHotkeys().addHotkey(hotkey[1], hotkey[0], createHidAction());
      }
    }
  }

  private HotkeyAction createHidAction() {
    return new SettingsAction(this);
  }

  public void validate() {
    // Canvas sizes are set before the layout manager runs, so the layout sees current values.
    layoutCanvas();
    super.validate();
  }

  ///////////////////////////////////////////////////////////////////
  // Component Interface
  ///////////////////////////////////////////////////////////////////

  public void setLocale(Locale l) {
    super.setLocale(l);
    if (widget != null) widget.setLocale(l);
  }

  public DisplayCanvas getDisplayCanvas() {
    return canvas;
  }

  private void setBorderWidth(int width) {
    layout.setMargin(width);
    layoutCanvas();
  }

  ///////////////////////////////////////////////////////////////////
  // Splash Panel Interface
  ///////////////////////////////////////////////////////////////////

  public void setStatusText(String text) {
    canvasRenderer.setTitle(text);
    canvas.repaint();
  }

  public void setOverrideSize(Dimension d) {
    overrideSize.setSize(d);
    layoutCanvas();
  }

  void layoutCanvas() {
    // For a content size of 800x600 and an override of (1024, 0), the active size is 800x600 and
    // the preferred size 1024x600, because a zero override axis keeps the content value.
    Dimension d = layout.getContentSize(this);
    // Here we decouple the canvas ACTUAL size from its PREFERRED size so that
    // they may be updated individually.
    canvas.setActiveSize(d.width, d.height);

    if (overrideSize.width > 0) d.width = overrideSize.width;
    if (overrideSize.height > 0) d.height = overrideSize.height;
    canvas.setPrefSize(d.width, d.height);

    Dimension bounds = getScreenSize();
    canvas.setMaxSize(bounds.width, bounds.height);
  }

  private Dimension getScreenSize() {
    return screenSize;
  }

  public void showMessage(String text, boolean show, int messageID) {
    if (statusLine == null) return;
    int end = statusParts.length;
    // An ID past the array grows it to ID + 1 slots, keeping existing parts.
    if (messageID >= end) {
      String grown[] = new String[messageID + 1];
      System.arraycopy(statusParts, 0, grown, 0, statusParts.length);
      end = messageID + 1; //index is message length
      statusParts = grown;
    }
    statusParts[messageID] = show ? text : null;

    // Non-null parts are joined in ID order with " - "; parts {"A", null, "C"} give "A - C", and
    // {null, "B"} give "B".
    String message = statusParts[0] != null ? statusParts[0] : "";
    for (int i = 1; i < end; ++i) {
      String m = statusParts[i];
      if (m != null) {
        if (message.length() > 0) message += " - " + m;
        else message += m;
      }
    }

    statusLine.showStatus2(message);
  }

  public void setSettingsVisible(boolean show) {
    if (!showStatusBar) return;
    // The widget class is loaded once for every panel through static fields, even if loading
    // failed.
    if (!settingsClassResolved) {
      settingsWidgetClass = loadSettingsWidgetClass();
      settingsClassResolved = true;
    }
    if (widget == null) {
      if (settingsWidgetClass == null) return;
      try {
        widget = (ClientWindow) settingsWidgetClass.newInstance();
        widget.setProfile(profile);
        widget.getComponent().setBackground(SystemColor.control);
      } catch (InstantiationException e) {
        widget = null;
      } catch (IllegalAccessException e1) {
        widget = null;
      } catch (SecurityException e2) {
        widget = null;
      } catch (ClassCastException c) {
        widget = null;
      }
      // A widget that is also a status sink becomes the status line.
      if (widget != null && widget instanceof StatusSink) {
        statusLine = (StatusSink) widget;
        statusLineOverride = statusLine;
      }
    }
    // The widget's status line is reapplied on every call, replacing one set through
    // setStatusLine.
    if (statusLineOverride != null) statusLine = statusLineOverride;
    if (widget == null) return;
    // The widget goes into the layout's "B" slot; the scroll pane is in "I".
    if (show) add("B", widget.getComponent());
    else remove(widget.getComponent());
  }

  private void setWidgetEnabled(boolean fullscreen) {
    if (widget == null) return;
    widget.setFullScreen(fullscreen);
  }

  public void setStatusLine(StatusSink statusLine) {
    this.statusLine = statusLine;
  }

  /**
   * The window or applet that shows this panel.
   */
  public void setRestorable(Restorable restorable) {
    this.restorable = restorable;
  }

  public void addActionListener(ActionListener listener) {
    if (widget != null) widget.addActionListener(listener);
    // The canvas keeps only the first listener it receives.
    canvas.setActionListener(listener);
  }

  public void addSessionModeListener(ActionListener listener) {
    if (widget != null) widget.addSessionModeListener(listener);
  }

  public void setMode(int state) {
    if (widget != null) widget.setState(state);
  }

  public void setSession(SessionManager session) {
    this.session = session;
    session.addEventHandler(this);
    if (widget != null) widget.setSessionListener(session);
  }

  /**
   * Entering state 0 restores the splash renderer and resizes the canvas to the content area;
   * states 1, 2 and 4 block clicks.
   */
  public void onStateChanged(StateChange e) {
    switch (e.getState()) {
      case 0:
        canvas.setRenderer(canvasRenderer);
        canvas.setSize(layout.getContentSize(this));
        canvas.setInteractive(true);
        break;
      case 1:
      case 2:
      case 4:
        canvas.setInteractive(false);
        break;
      case 3:
        // Clearing the renderer switches painting to the overlay and makes the preferred size
        // follow the base size.
        canvas.setRenderer(null);
        canvas.setInteractive(true);
        try {
          if (session.isActive()) {
            // Status slot 0 holds this message, so later messages are appended after it.
            showMessage(LocaleManager.engineStrings.getString("SSL_ON"), true, 0);
          } else if (statusLine != null) statusLine.showStatus2(" ");
        } catch (SessionException c) {
          if (statusLine != null) statusLine.showStatus2(" ");
        }
        break;
      default:
        break;
    }
  }


}

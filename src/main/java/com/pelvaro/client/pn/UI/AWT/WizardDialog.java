/*
 * Base class for modal settings dialogs and multi-page wizards built on card panels. The
 * constructor localizes and wires five shared buttons so that both clicks and key presses on them
 * reach dispatchCommand. A subclass then calls createPage for a tabbed view with OK, Cancel and
 * Help, or createWizardPage for a paged view with Back, Next, Cancel and Help. Commands go to the
 * overridable onOk, onBack, onNext and onCancel and to the abstract onHelp, and keyboard shortcuts
 * and the window close box route to the same methods.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.Ui.settings.widgets.TabbedPanel;
import com.pelvaro.client.Ui.settings.widgets.AbstractCardPanel;
import com.pelvaro.client.pn.UI.AWT.customwidgets.WizardButtonPanel;
import com.pelvaro.client.pn.UI.AWT.customwidgets.EtchedLine;
import com.pelvaro.client.Ui.settings.widgets.ChangeListener;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.widgets.StackLayout;
import com.pelvaro.client.widgets.Anchor;
import com.pelvaro.client.widgets.PaddedFlowLayout;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

public abstract class WizardDialog
  extends Dialog
  implements ActionListener, KeyListener, WindowListener
{
  /**
   * Shared by all instances and filled by the first one; later instances reuse it, along with the
   * three static labels.
   */
  protected static ResourceBundle resources;

  public static final String okCommand     = "OK";
  public static final String backCommand   = "BACK";
  public static final String nextCommand   = "NEXT";
  public static final String cancelCommand = "CANCEL";
  public static final String helpCommand   = "HELP";

  public static String backLabel;
  public static String nextLabel;
  public static String finishLabel;

  /**
   * Created once per dialog and reused by whichever bar createPage or createWizardPage builds, so
   * their listeners are attached only once.
   */
  protected final Button okButton = new Button();
  protected final Button backButton = new Button();
  protected final Button nextButton = new Button();
  protected final Button cancelButton = new Button();
  protected final Button helpButton = new Button();

  /**
   * Replaced each time a page is built and null until then, which is why getPageValue, onBack and
   * onNext check it.
   */
  protected AbstractCardPanel pageView;


  public WizardDialog(Component parent)
  {
    // StringUtils.getParentFrame supplies the owning frame; the second argument makes the dialog modal.
    super(StringUtils.getParentFrame(parent), true);

    if (resources == null) {
      resources = LocaleManager.pnStrings;

      // Back gets a leading "< " and Next a trailing " >"; Finish has no mark.
      backLabel = new StringBuffer("< ").append(resources.getString("BACK")).toString();
      nextLabel = new StringBuffer(resources.getString("NEXT")).append(" >").toString();
      finishLabel = resources.getString("FINISH");
    }

    setLocale(parent.getLocale());

    // Only these three buttons get labels here; backButton and nextButton are left unlabeled.
    okButton.setLabel(resources.getString("OK"));
    cancelButton.setLabel(resources.getString("CANCEL"));
    helpButton.setLabel(resources.getString("HELP"));

    okButton.setActionCommand(okCommand);
    okButton.addActionListener(this);
    // A key listener on each button lets Enter, Escape, Ctrl+Tab and F1 work while that button has
    // focus.
    okButton.addKeyListener(this);

    backButton.setActionCommand(backCommand);
    backButton.addActionListener(this);
    backButton.addKeyListener(this);

    nextButton.setActionCommand(nextCommand);
    nextButton.addActionListener(this);
    nextButton.addKeyListener(this);

    cancelButton.setActionCommand(cancelCommand);
    cancelButton.addActionListener(this);
    cancelButton.addKeyListener(this);

    helpButton.setActionCommand(helpCommand);
    helpButton.addActionListener(this);
    helpButton.addKeyListener(this);

    addWindowListener(this);
  }


  protected Container createPage() {
    return createPage(null);
  }

  protected Container createPage(ChangeListener callback)
  {
    // Clears any earlier page and bar, so calling this again, or calling createWizardPage,
    // replaces the view.
    removeAll();
    setLayout(new BorderLayout());

    pageView = new TabbedPanel(10);
    if (callback != null) pageView.addChangeListener(callback);

    add("Center", pageView);
    add("South", buildButtonBar());

    // Lets shortcut keys pressed on the page itself reach keyPressed.
    pageView.addKeyListener(WizardDialog.this);

    return pageView;
  }


  protected final Component buildButtonBar()
  {
    Container bar = new Panel(new PaddedFlowLayout(2));
    bar.add(okButton);
    bar.add(cancelButton);
    bar.add(helpButton);
    return bar;
  }


  protected AbstractCardPanel createWizardPage()
  {
    removeAll();
    setLayout(new BorderLayout());

    // Receives the Next and Back buttons, which also appear in the nav bar built below.
    pageView = new WizardButtonPanel(nextButton, backButton, 10);

    add("Center", pageView);
    add("South", buildNavBar());

    pageView.addKeyListener(WizardDialog.this);

    return pageView;
  }


  private Component buildNavBar()
  {
    Container bar = new Panel(new PaddedFlowLayout(2));
    bar.add(backButton);
    bar.add(nextButton);
    bar.add(cancelButton);
    bar.add(helpButton);

    // The etched line sits above the button row, and both are anchored at the bottom.
    Container panel = new Panel(new StackLayout(Anchor.FILL, Anchor.BOTTOM));
    panel.add(new EtchedLine(10, 8));
    panel.add(bar);

    return panel;
  }


  protected void centerOn(Component c)
  {
    // Climbs to the nearest showing ancestor, because getLocationOnScreen needs a component on
    // screen; if none is showing, the dialog stays where it is.
    while ((c != null) && !c.isShowing())
      c = c.getParent();

    if (c == null) return;

    Point p = c.getLocationOnScreen();
    Dimension parentSize = c.getSize();
    Dimension mySize = getSize();

    Toolkit t = Toolkit.getDefaultToolkit();
    Dimension screenSize = t.getScreenSize();

    // Each dimension larger than the screen is cut to the screen size before centering.
    if ((mySize.width > screenSize.width) || (mySize.height > screenSize.height))
    {
      mySize.width  = Math.min(mySize.width,  screenSize.width);
      mySize.height = Math.min(mySize.height, screenSize.height);
      this.setSize(mySize);
    }

    // Example: a parent at (100, 50) sized 400x300 and a dialog of 200x100 give (200, 150). A
    // negative result, as with a dialog wider than a parent near the screen's left edge, is
    // clamped to 0.
    setLocation(Math.max(0, p.x + (parentSize.width - mySize.width) / 2),
                Math.max(0, p.y + (parentSize.height - mySize.height) / 2));
  }


  protected String getPageValue()
  {
    return ((pageView != null) ? pageView.getCurrentName() : null);
  }


  protected void showMessage(String message)
  {
    showMessage(resources.getString("PN_PROGRAM_NEIGHBORHOOD"), message);
  }


  protected void showMessage(String title, String message)
  {
    MessageDialog dialog = new MessageDialog(this, title, message, 2);
    dialog.setVisible(true);
  }


  protected void onOk()
  {
    close();
  }


  protected void onBack()
  {
    if (pageView != null) {
      // The move is skipped when no page has been built; after it, focus goes to the first
      // focusable component of the new card.
      pageView.showPrevious();
      focusFirst(pageView.getCurrentComponent());
    }
  }


  protected void onNext()
  {
    if (pageView != null) {
      pageView.showNext();
      focusFirst(pageView.getCurrentComponent());
    }
  }


  protected void onCancel()
  {
    close();
  }


  protected abstract void onHelp();


  /**
   * Hides and then disposes; onOk and onCancel both end here unless they are overridden.
   */
  protected void close()
  {
    this.setVisible(false);
    this.dispose();
  }

  // dispatch action commands to appropriate methods
  public void actionPerformed(ActionEvent ev)
  {
    dispatchCommand(ev.getActionCommand());
  }

  private void dispatchCommand(String command)
  {
    // A command matching none of the five constants, null included, is ignored.
    if (WizardDialog.okCommand.equals(command)) {
      onOk();
    } else
    if (WizardDialog.backCommand.equals(command)) {
      onBack();
    } else
    if (WizardDialog.nextCommand.equals(command)) {
      onNext();
    } else
    if (WizardDialog.cancelCommand.equals(command)) {
      onCancel();
    } else
    if (WizardDialog.helpCommand.equals(command)) {
      onHelp();
    }
  }


  public void keyTyped(KeyEvent ev)
  {
  }


  public void keyReleased(KeyEvent ev)
  {
  }


  public void keyPressed(KeyEvent ev)
  {
    int code = ev.getKeyCode();
    int mods = ev.getModifiers();

    switch (code) {
      case KeyEvent.VK_TAB:
        // Only Ctrl+Tab is handled: with Shift it goes back, otherwise forward; plain Tab is left
        // unconsumed for normal focus traversal.
        if ((mods & InputEvent.CTRL_MASK) != 0) {
          if ((mods & InputEvent.SHIFT_MASK) != 0)
            onBack();
          else
            onNext();

          ev.consume();
        }
        break;

      case KeyEvent.VK_ENTER:
      {
        Object source = ev.getSource();

        // Enter on a focused button runs that button's command, so Enter on Cancel cancels;
        // elsewhere Enter means Next while the Next button is showing, and OK otherwise.
        if (source instanceof Button)
          dispatchCommand(((Button) source).getActionCommand());
        else if (nextButton.isShowing())
          dispatchCommand(nextButton.getActionCommand());
        else
          onOk();

        ev.consume();
        break;
      }

      case KeyEvent.VK_ESCAPE:
        onCancel();
        ev.consume();
        break;

      case KeyEvent.VK_F1:
        onHelp();
        ev.consume();
        break;
    }
  }


  private boolean focusFirst(Component c)
  {
    // Depth-first search: the component itself if it can take focus, otherwise its children in
    // order; returning true stops the search at the first success.
    if (c.isFocusTraversable()) {
      c.requestFocus();
      return true;
    }
    else if (c instanceof Container) {
      Component[] list = ((Container) c).getComponents();

      for (int i = 0; i < list.length; i++)
        if (focusFirst(list[i]))
          return true;
    }

    return false;
  }


  public void windowClosing(WindowEvent ev)
  {
    // Closing the window counts as Cancel, so any override of onCancel also handles the close box.
    onCancel();
  }

  public void windowOpened(WindowEvent ev) { };
  public void windowClosed(WindowEvent ev) { };
  public void windowIconified(WindowEvent ev) { };
  public void windowDeiconified(WindowEvent ev) { };
  public void windowActivated(WindowEvent ev) { };
  public void windowDeactivated(WindowEvent ev) { };
}

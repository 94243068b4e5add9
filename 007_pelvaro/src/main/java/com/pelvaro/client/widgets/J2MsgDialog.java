package com.pelvaro.client.widgets;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.ResourceLocator;
import com.pelvaro.client.util.PlatformInfo;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

/**
 * A subclass of Dialog that has an area for a message plus an OK button
 * panel. A question, warning or error icon can be selected to appear at the
 * left of the message.
 * 
 */
public final class J2MsgDialog extends Dialog implements ButtonDialog, WindowListener {
    /**
     * Icons are loaded once on first use and then shared by all dialogs of this class.
     */
    private static Image questionIcon = null;
    private static Image warningIcon = null;
    private static Image errorIcon = null;

    /**
     * Shared by every instance and filled from the engine strings on the first setup only.
     */
    protected static ResourceBundle messages; // language-sensitive resources
    protected final Button ok = new Button();
    protected Container buttonBar = new Panel(new FlowLayout(FlowLayout.CENTER));
    protected Component owner; // parent Component of this Window
    /**
     * True only after OK (accept); every cancel path, including closing the window, leaves it
     * false.
     */
    private boolean yesNoState = false; // internal state of user's answer

    /**
     * Action command of the OK button.
     */
    public static final String ACTION_OK = "OK";

    WrappedTextLabel messageArea;

    /**
     * Creates a message dialog with the given paramaters.
     * 
     * @param owner Parent component
     * @param title Dialog title
     * @param message Message to display (can be multiline)
     * @param dialogType Indicates whether icon will be displayed and if so which
     *            one. Valid values are 0 (no icon), 1 (question), 2 (warning)
     *            or 3 (error).
     */
    public J2MsgDialog(Component owner, String title, String message, int dialogType) {
        // Uses the owner's parent dialog as this dialog's owner, which may be null when there is
        // none.
        super(AppUtil.getParentDialog(owner), title, true);
        init(owner, message, dialogType);
    }

    private J2MsgDialog(Frame owner, String title, String message, int dialogType) {
        super(owner, title, true);
        init(owner, message, dialogType);
    }

    private void init(Component owner, String message, int dialogType) {
        messageArea = new WrappedTextLabel(message);
        // The message goes in the center first; the button bar goes south and the icon goes west,
        // so the order of adds does not matter for placement.
        addContent(messageArea);

        setupControls(owner);

        ImageCanvas imgCanvas = createIcon(dialogType);
        if (imgCanvas != null) {
            add(BorderLayout.WEST, imgCanvas);
        }
        // Packs before centering, because centering needs the final size.
        pack();
        centerOn(owner);
    }

    protected void setupControls(Component owner) {
        this.owner = owner; // save for later
        if (messages == null)
            messages = ResourceLocator.engineStrings;

        setBackground(SystemColor.control);

        if (owner != null) {
            setLocale(owner.getLocale());
        }

        // The bundle must hold an "OK" key, or getString throws MissingResourceException.
        ok.setLabel(messages.getString(ACTION_OK));
        ok.setActionCommand(ACTION_OK);
        ok.addActionListener(this);
        // The key listener on the button lets Enter and Esc work while it has focus.
        ok.addKeyListener(this);

        this.addWindowListener(this);

        buttonBar.add(ok);
        add(BorderLayout.SOUTH, buttonBar);
    }

    protected void addContent(Component content) {
        content.addKeyListener(this);
        add(BorderLayout.CENTER, content);
    }

    /**
     * Creates an image canvas with one of the message icons, depending on the
     * dialog type, or an empty canvas if <code>dialogType</code> is 0 (no
     * icon).
     */
    private ImageCanvas createIcon(int dialogType) {
        Image image;

        switch (dialogType) {
        case 0: // no icon
            image = null;
            break;

        case 1: // question
            if (questionIcon == null)
                questionIcon = AppUtil.loadImage(this, "com/pelvaro/client/question.gif");
            image = questionIcon;
            break;

        case 2: // warning
            if (warningIcon == null)
                warningIcon = AppUtil.loadImage(this, "com/pelvaro/client/warning.gif");
            image = warningIcon;
            break;

        case 3: // error
            if (errorIcon == null)
                errorIcon = AppUtil.loadImage(this, "com/pelvaro/client/error.gif");
            image = errorIcon;
            break;

        default:
            throw new IllegalArgumentException("J2MsgDialog - invalid dialog type " + dialogType);
        }

        // Type 0 still returns an empty canvas, so init always adds a west component and the null
        // check there never skips.
        if (image == null) {
            return new ImageCanvas(null, 0, 0, false);
        }

        // Icons are drawn in a 33x33 area; the 5 is passed straight to ImageCanvas.
        return new ImageCanvas(image, 33, 33, 5, false);
    }

    /**
     * Creates instance of <code>ButtonDialog</code>. A
     * <code>J2MsgDialog</code> is returned if the owner has a parent dialog,
     * otherwise a <code>MessageDialog</code> on the owner's frame.
     * 
     * @param owner Parent component
     * @param title Dialog title
     * @param message Message to display (can be multiline)
     * @param dialogType Indicates whether icon will be displayed and if so which
     *            one. Valid values are 0 (no icon), 1 (question), 2 (warning)
     *            or 3 (error).
     * @return an instance of <code>ButtonDialog</code>
     */
    public static ButtonDialog createMessageDialog(Component owner, String title, String message,
                                                   int dialogType) {
        // With a parent dialog the result is modal over that dialog; otherwise a MessageDialog
        // opens on the owner's frame.
        Dialog dlg = AppUtil.getParentDialog(owner);
        if (dlg != null) {
            return new J2MsgDialog(dlg, title, message, dialogType);
        }
        return new MessageDialog(AppUtil.getParentFrame(owner), title, message, dialogType);
    }

    public boolean getYesNoState() {
        return yesNoState;
    }

    public Container getButtonBar() {
        return buttonBar;
    }

    public Button getOKButton() {
        return ok;
    }

    protected void accept() {
        yesNoState = true;
        close();
    }

    protected void cancel() {
        yesNoState = false;
        close();
    }

    protected void close() {
        dispose();
    }

    /**
     * Centers this window at <i>owner</i>. The x,y location at which to
     * center is the geometric center of <i>owner</i>'s bounds, clipped to the
     * bounds required to keep this window on screen. If the size of this window
     * is larger than the screen, both this window's size and location are
     * clipped accordingly. If <i>owner</i> is <code>null</code> or not
     * showing on the screen, it is replaced by the "nearest" ancestor that is
     * showing (ultimately using the screen's size).
     * <p>
     * If called on a Mac, this method becomes no-op.
     */
    protected void centerOn(Component owner) {
        // On platforms where setting the location is not supported, the window keeps the position
        // the system gives it.
        if (PlatformInfo.isMacOsXNoSetLocation()) {
            return;
        }

        // ensure translatable component
        while ((owner != null) && !owner.isShowing()) {
            // getLocationOnScreen throws for a component that is not showing, so the search climbs
            // to the nearest showing ancestor.
            owner = owner.getParent();
        }

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Point center;

        if (owner == null) {
            // don't have a parent Component, just position at screen center
            center = new Point(screen.width / 2, screen.height / 2);
        }
        else {
            // center at the center of the parent component
            center = owner.getLocationOnScreen();
            Dimension sz = owner.getSize();
            center.translate(sz.width / 2, sz.height / 2);
        }

        // For example, a 400x300 owner at (100,100) gives a center of (300,250).
        clampAndPlace(center, screen);
    }

    /**
     * Modifies dialog bounds so that the given center point is the dialog's new
     * center point. If necessary, the new size is clipped to fit in the given
     * bounds, and the location is kept from going negative.
     * 
     * @param center the desired center point
     * @param bounds the bounds within which to place this window
     */
    private void clampAndPlace(Point center, Dimension bounds) {
        // getSize returns a copy, so changing sz only takes effect through setSize.
        Dimension sz = getSize();

        // First clip dimension to bounds
        if ((sz.width > bounds.width) || (sz.height > bounds.height)) {
            sz.width = Math.min(sz.width, bounds.width);
            sz.height = Math.min(sz.height, bounds.height);
            setSize(sz);
        }

        center.translate(-(sz.width / 2), -(sz.height / 2));
        // Only the top-left is kept non-negative; the right and bottom edges may still run past
        // the screen.
        setLocation(Math.max(0, center.x), Math.max(0, center.y));
    }

    /**
     * Sets the bounds of this dialog. If the dialog is not resizable, it is
     * made resizable for the duration of the call.
     */
    public void setBounds(int x, int y, int width, int height) {
        // If window is currently not resizable, make it so before calling
        // setBounds().
        if (isResizable()) {
            super.setBounds(x, y, width, height);
        }
        else {
            // Some platforms ignore bounds changes on a window that is not resizable, so the flag
            // is lifted around the call and then restored.
            setResizable(true);
            super.setBounds(x, y, width, height);
            setResizable(false);
        }
    }

    // ------------------------------------------------------------
    // ActionListener
    // ------------------------------------------------------------

    /**
     * Handles the events when any button is pressed.
     * 
     * @param e System-delivered event
     */
    public final void actionPerformed(ActionEvent e) {
        handleAction(e.getActionCommand());
    }

    /**
     * Performs the work associated with one of the dialog buttons.
     * 
     * @param command Action String associated with the button
     */
    protected void handleAction(String command) {
        // This class never adds a button with a "CANCEL" command, but handleAction accepts one.
        if ("CANCEL".equals(command)) {
            cancel();
        }
        else if (ACTION_OK.equals(command)) {
            accept();
        }
        else {
            // Any other command is a programming error; a subclass that adds buttons must override
            // this method.
            throw new IllegalArgumentException("Unknown action: " + command);
        }
    }

    // ------------------------------------------------------------
    // KeyListener: interface implementation
    // ------------------------------------------------------------

    public final void keyPressed(KeyEvent e) {
    }

    public final void keyTyped(KeyEvent e) {
    }

    /**
     * Handles the Enter and Esc keys. Pressing Enter causes the button
     * that was pressed to act as if it had been actually pushed. (If Enter was
     * not pressed on a button, nothing occurs.) Pressing Esc is equivalent to
     * clicking on the Cancel button.
     * 
     * @param e system-delivered event
     */
    public final void keyReleased(KeyEvent e) {
        switch (e.getKeyCode()) {

        case KeyEvent.VK_ESCAPE:
            cancel();
            e.consume();
            break;

        case KeyEvent.VK_ENTER:

            Object source = e.getSource();
            if (source instanceof Button) {
                // Enter acts on the focused button's own command; key events from the message area
                // have no button source and are only consumed.
                handleAction(((Button)source).getActionCommand());
            }

            e.consume();
            break;
        }
    }

    // ------------------------------------------------------------
    // WindowListener
    // ------------------------------------------------------------

    public final void windowClosing(WindowEvent e) {
        cancel(); // invoke "Cancel" button code
    }

    /**
     * Packs and centers again on open, because the peer's real size and insets are known only once
     * the window is shown; it is locked non-resizable afterwards.
     */
    public final void windowOpened(WindowEvent e) {
        ok.requestFocus();
        pack();
        centerOn(owner);

        setResizable(false);
        repaint();
    }

    public final void windowClosed(WindowEvent e) {
    }

    public final void windowIconified(WindowEvent e) {
    }

    public final void windowDeiconified(WindowEvent e) {
    }

    public final void windowActivated(WindowEvent e) {
    }

    public final void windowDeactivated(WindowEvent e) {
    }
}

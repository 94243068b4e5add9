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
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

/** A dialog that presents an OK button. */
public abstract class OkDialog extends Dialog implements ActionListener, KeyListener, WindowListener {
    /**
     * Shared by all dialogs and loaded by the first constructor to run.
     */
    protected static ResourceBundle resources;

    public static final String OK_COMMAND = "OK";

    protected Component parent;

    /** The standard OK button for this dialog. */
    protected final Button okButton = new Button();

    protected Container buttonBar = new Panel(new FlowLayout(FlowLayout.CENTER));

    /** Create a dialog with the given content. */
    public OkDialog(Component parent, String title, Component content) {
        this(parent, title);
        addContent(content);
    }

    /**
     * Create a new dialog with no content. You need to call addContent() before
     * showing the dialog.
     */
    protected OkDialog(Component parent, String title) {
        this(parent);
        setTitle(title);
    }

    /** Create a new dialog with no content or title. */
    protected OkDialog(Component parent) {
        // Modal, and owned by the frame that AppUtil finds for the parent.
        super(AppUtil.getFrame(parent), true);
        this.parent = parent;

        if (resources == null) {
            resources = ResourceLocator.engineStrings;
        }

        setBackground(SystemColor.control);
        if (parent != null) {
            setLocale(parent.getLocale());
        }
        okButton.setLabel(resources.getString("OK"));
        okButton.setActionCommand(OK_COMMAND);
        okButton.addActionListener(this);
        okButton.addKeyListener(this);
        addWindowListener(this);
        buttonBar.add(okButton);
        add(BorderLayout.SOUTH, buttonBar);
    }

    /**
     * Lay out the given component in the dialog. If a dialog subclass needs to
     * manually rearrange its content, for example to add a sidebar, it should
     * override this method. The KeyListener for this object will automatically
     * be added as a KeyListener to the given Component. The default
     * implementation simply adds the Component to the center.
     */
    protected void addContent(Component c) {
        c.addKeyListener(this);
        add(BorderLayout.CENTER, c);
    }

    protected void onOk() {
        close();
    }

    protected void onCancel() {
        close();
    }

    protected void close() {
        dispose();
    }

    /**
     * Center this dialog on the specified component. If comp is
     * <code>null</code>, the dialog will be centered on screen.
     */
    protected void centerOn(Component comp) {
        // On platforms where this check holds, the window keeps whatever location the system gives
        // it.
        if (PlatformInfo.isMacOsXNoSetLocation()) {
            return;
        }
        // Walks up to the first ancestor that is showing, because getLocationOnScreen needs a
        // showing component.
        while (comp != null) {
            if (comp.isShowing()) {
                break;
            }
            comp = comp.getParent();
        }
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Point p;
        if (comp == null) {
            // Just center on screen.
            p = new Point(screenSize.width / 2, screenSize.height / 2);
        } else {
            p = comp.getLocationOnScreen();
            Dimension size = comp.getSize();
            p.translate(size.width / 2, size.height / 2);
        }
        positionWindow(p, screenSize);
    }

    /**
     * Center this dialog on the specified point on the screen
     */
    private void positionWindow(Point target, Dimension screenSize) {
        Dimension win = getSize();
        // A window larger than the screen is shrunk to fit before being positioned.
        if (win.width > screenSize.width || win.height > screenSize.height) {
            win.width = Math.min(win.width, screenSize.width);
            win.height = Math.min(win.height, screenSize.height);
            setSize(win);
        }
        // Clamped at 0 so that the title bar is never placed off the top or left edge of the
        // screen.
        setLocation(Math.max(0, target.x - win.width / 2), Math.max(0, target.y - win.height / 2));
    }

    /**
     * If you need to handle additional actions, subclasses should override
     * handleAction().
     */
    public final void actionPerformed(ActionEvent e) {
        handleAction(e.getActionCommand());
    }

    /** Handle common actions. */
    protected void handleAction(String actionCommand) {
        if (OK_COMMAND.equals(actionCommand)) {
            onOk();
        } else {
            // Any command other than OK is rejected here; subclasses must handle their own
            // commands before calling super.
            throw new IllegalArgumentException("Unknown action: " + actionCommand);
        }
    }

    public final void keyPressed(KeyEvent e) {
    }

    public final void keyTyped(KeyEvent e) {
    }

    /**
     * Enter triggers the action of the button it was released on; Escape
     * cancels the dialog.
     */
    public final void keyReleased(KeyEvent e) {
        switch (e.getKeyCode()) {
        case KeyEvent.VK_ENTER:
            Object target = e.getSource();
            if (target instanceof Button) {
                // Enter triggers the command of whichever button has focus, including any buttons
                // added by subclasses.
                handleAction(((Button) target).getActionCommand());
            }
            e.consume();
            break;

        case KeyEvent.VK_ESCAPE:
            onCancel();
            e.consume();
            break;
        }
    }

    public final void windowClosing(WindowEvent e) {
        onCancel();
    }

    public final void windowOpened(WindowEvent e) {
        okButton.requestFocus();
        // Packs again, and centers again, once the dialog is open and its real sizes are known.
        pack();
        setResizable(false);
        centerOn(parent);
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

/*
 * Provides a modal AWT dialog skeleton: content sits in the center, and an OK button sits in a
 * bottom button panel. Keyboard and window events go to hooks that subclasses can override. Every
 * constructor chains to the (owner, isModal) one, which loads the shared string bundle, builds the
 * OK button and makes this dialog its own action, key and window listener. Clicks, and Enter on a
 * focused button, go through handleAction. Escape and the close box go to onCancel. onOk and
 * onCancel both end in close, which disposes the window.
 */
package com.pelvaro.client.widgets;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.util.ScreenBounds;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

/**
 * Base dialog class.
 */
public abstract class BaseDialog extends Dialog 
    implements ActionListener, KeyListener, WindowListener {

    private static final int PANEL_MIN_WIDTH = 80;
    private static final int PANEL_HGAP = 8;
    private static final int PANEL_VGAP = 8;

    /**
     * Shared by every dialog of every subclass. It is set once from the engine strings when the
     * first dialog is built, and subclass constructors then read titles and labels from it.
     */
    protected static ResourceBundle resources;
    public static final String OK_ACTION = "OK";

    protected Component owner;
    protected final Button okButton = new Button();
    protected Container buttonPanel = new Panel(new PaddedFlowLayout(FlowLayout.CENTER, PANEL_HGAP, PANEL_VGAP, PANEL_MIN_WIDTH, 0));

    public BaseDialog(Component owner, String title, Component content) {
	this(owner, title);
	addContent(content);
    }

    protected BaseDialog(Component owner, String title) {
	this(owner, true /* isModal */ );
	setTitle(title);
    }

    protected BaseDialog(Component owner) {
	this(owner, true /* isModal */ );
    }

    protected BaseDialog(Component owner, boolean isModal) {
	// The dialog is parented to the owner's frame, while owner itself is kept for setting the
	// locale and for centering.
	super(StringUtils.getParentFrame(owner), isModal);

	this.owner = owner;
	if (resources == null) {
	    resources = LocaleManager.engineStrings;
	}
	setBackground(SystemColor.control);
	if (owner != null) {
	    setLocale(owner.getLocale());
	}

	okButton.setLabel(resources.getString("OK"));
	okButton.setActionCommand(OK_ACTION);
	okButton.addActionListener(this);
	okButton.addKeyListener(this);

	addWindowListener(this);
	buttonPanel.add(okButton);
	add("South", buttonPanel);
    }

    protected void addContent(Component content) {
	content.addKeyListener(this);
	add("Center", content);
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

    protected final void centerOn(Component c) {
        ScreenBounds.centerOnComponent(this, c);
    }

    public final void actionPerformed(ActionEvent e) {
	handleAction(e.getActionCommand());
    }

    /**
     * Only the OK command is known here and any other command throws, so a subclass that adds
     * buttons must override this and pass the rest to super.
     */
    protected void handleAction(String command) {
	if ("OK".equals(command)) {
	    onOk();
	} else {
	    throw new IllegalArgumentException("Unknown action: " + command);
	}
    }

    public void keyPressed(KeyEvent e) {
	switch (e.getKeyCode()) {
	case KeyEvent.VK_ESCAPE:
	    onCancel();
	    e.consume();
	    break;
	// Enter acts only when the key came from a Button, and it runs that button's command as if
	// clicked. Enter typed in other content is left unconsumed.
	case KeyEvent.VK_ENTER:
	    {
		Object source = e.getSource();
		if (source instanceof Button) {
		    final Button button = (Button) source;
		    handleAction(button.getActionCommand());
		    e.consume();
		}
	    }
	    break;
	}
    }

    public final void keyTyped(KeyEvent e) {}
    public final void keyReleased(KeyEvent e) {}

    /**
     * The close box counts as a cancel.
     */
    public final void windowClosing(WindowEvent e) { onCancel(); }
    /**
     * The layout is also finalized before the dialog first shows, so its window maps with its
     * size and place even when the event thread is busy and windowOpened comes late.
     */
    public void show() {
        if (!isShowing()) {
            pack();
            setResizable(false);
            centerOn(owner);
        }
        super.show();
    }

    /**
     * Repeats the pack, size lock and centering once the window is open, and puts focus on OK.
     */
    public void windowOpened(WindowEvent e) {
        okButton.requestFocus();
        pack();
        setResizable(false);
        
        centerOn(owner);
        repaint();
    }    
    public final void windowClosed(WindowEvent e) { }
    public final void windowIconified(WindowEvent e) {}
    public final void windowDeiconified(WindowEvent e) {}
    public final void windowActivated(WindowEvent e) {}
    public final void windowDeactivated(WindowEvent e) {}

}

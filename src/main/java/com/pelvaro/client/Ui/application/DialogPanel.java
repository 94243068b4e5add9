/*
 * Builds a message panel with an optional icon on the left, the message in the centre and a row of
 * buttons chosen by bit flags. It reports each choice to a DialogListener as that button's flag
 * value. Mouse clicks, Enter on a focused button, and Escape or Alt+F4 all end in
 * listener.dialogUpdate. Enter is routed through actionPerformed, so one method maps commands to
 * flags. The three icons are loaded on first use of their type and kept in static fields that
 * later panels share.
 */
package com.pelvaro.client.Ui.application;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.widgets.ImageCanvas;
import com.pelvaro.client.widgets.MultiParagraphCanvas;
import com.pelvaro.client.widgets.PaddedFlowLayout;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class DialogPanel extends Panel
implements ActionListener
,KeyListener
{
    private static final String logPrefix = "CtxDialogPanel>    ";

    /**
     * component width
     */
    protected final static int WIDTH = 355;

    /**
     * component height
     */
    protected final static int HEIGHT = 100;

    /**
     * Reference to the buttons panel.
     */
    protected Panel buttonPanel;

    /**
     * Reference to listener on this component.
     */
    protected DialogListener listener;

    /**
     * The message for the panel.
     */
    protected String message;

    protected Dimension size;
    // Buttons
    private Button okButton;
    private Button yesButton;
    private Button noButton;
    private Button cancelButton;

    /**
     * Dialog Type Icon (i!?)
     */
    private static Image questionIcon = null;
    private static Image warningIcon  = null;
    private static Image errorIcon    = null;

    // Image on the left
    private ImageCanvas iconPanel;
    /**
     * constructor
     *
     * @param listener callback listener for dialog events
     * @param message the dialog message
     * @param dialogType the dialog type (0 none, 1 question, 2 warning, 3 error)
     * @param buttonConfig the button configuration for the panel (1 OK, 2 Yes, 4 No, 8 Cancel)
     */
    public DialogPanel(DialogListener listener,
           String message,
                             int dialogType,
                             int buttonConfig
                                        , int height
                                        )
    {
        // The listener is called without a null check on every button and key path, so it must be
        // non-null before the user makes a choice.
        this.listener = listener;
        this.message = message;
        setBackground(SystemColor.text);
        setLayout(new BorderLayout());
        buttonPanel = new Panel();
        buttonPanel.setLayout(new PaddedFlowLayout());

        // Each set bit adds one button, in the order OK, Yes, No, Cancel. For example,
        // buttonConfig 6 (2|4) adds Yes then No and leaves okButton and cancelButton null. The
        // action commands are fixed English names, not the localized labels, so actionPerformed
        // matches them in any locale.
        if ((buttonConfig & 1) != 0) {
        okButton = new Button(LocaleManager.pnStrings.getString("OK"));
            okButton.setActionCommand("OK");
            okButton.addActionListener(this);
            buttonPanel.add(okButton);
            okButton.addKeyListener(this);
        }
        if ((buttonConfig & 2) != 0) {
            yesButton = new Button(LocaleManager.pnStrings.getString("YES"));
            yesButton.setActionCommand("Yes");
            yesButton.addActionListener(this);
            buttonPanel.add(yesButton);
            yesButton.addKeyListener(this);
        }
        if ((buttonConfig & 4) != 0) {
            noButton = new Button(LocaleManager.pnStrings.getString("NO"));
            noButton.setActionCommand("No");
            noButton.addActionListener(this);
            buttonPanel.add(noButton);
            noButton.addKeyListener(this);
        }
        if ((buttonConfig & 8) != 0) {
            cancelButton = new Button(LocaleManager.pnStrings.getString("CANCEL"));
            cancelButton.setActionCommand("Cancel");
            cancelButton.addActionListener(this);
            buttonPanel.add(cancelButton);
            cancelButton.addKeyListener(this);
        }

    Image image;

        // Types 1 to 3 pick an icon, and type 0 shows none. Any other value throws
        // IllegalArgumentException before anything is added to the panel.
        switch (dialogType) {
        case 0:
            image = null;
            break;

        case 1:
             if (questionIcon == null)
                 questionIcon = StringUtils.loadImage("com/pelvaro/client/question.gif");
             image = questionIcon;
             break;

        case 2:
             if (warningIcon == null)
                 warningIcon = StringUtils.loadImage("com/pelvaro/client/warning.gif");
             image = warningIcon;
             break;

        case 3:
             if (errorIcon == null)
                 errorIcon = StringUtils.loadImage("com/pelvaro/client/error.gif");
             image = errorIcon;
             break;
        default:
            throw new IllegalArgumentException
        ("CtxDialogPanel - invalid dialog type " + dialogType);
        }

        // A null image, from type 0 or from a load that returned null, takes this branch, so the
        // West region still gets a canvas.
        if (image == null)
            iconPanel = new ImageCanvas(null,0,0,false);
    else {
            iconPanel = new ImageCanvas(image,33,33,5,false);
     }

        // Add components to panel
    add("West", iconPanel);
        add("South", buttonPanel);
        add("Center", new MultiParagraphCanvas(message));

    }

    /**
     * Gives keyboard focus to the given button.
     */
    public void focusButton(int button)
    {
        // Takes a single flag value, not a combination; a value such as 3 or 0 falls to the
        // default and does nothing. Asking for a button that buttonConfig did not create
        // dereferences a null field and throws NullPointerException.
        switch(button) {
        case 1:
                okButton.requestFocus();
            break;
        case 2:
                yesButton.requestFocus();
            break;
        case 4:
                noButton.requestFocus();
            break;
        case 8:
                cancelButton.requestFocus();
            break;
        default:
            break;
        }
    }


    //
    // KeyListener methods

    /**
     * Invoked when a key has been pressed.
     */
    public void keyPressed(KeyEvent key_event) {
        // Enter on a button becomes a synthetic ActionEvent carrying that button's command, so
        // keyboard and mouse share the mapping in actionPerformed. The instanceof check guards the
        // cast to Button.
        if(key_event.getKeyCode() == KeyEvent.VK_ENTER && key_event.getComponent() instanceof Button) {
            actionPerformed(new ActionEvent(key_event.getComponent(), 0,
                            ((Button)(key_event.getComponent())).getActionCommand()));
        }
        // Escape or Alt+F4 reports Cancel (8) if that button exists, otherwise No (4). With
        // neither button, as on an OK-only panel, the key is ignored.
        if(key_event.getKeyCode() == KeyEvent.VK_ESCAPE
           || ((key_event.getKeyCode() == KeyEvent.VK_F4)
                && key_event.isAltDown()))
        {
            if(cancelButton != null)
                listener.dialogUpdate(this, 8);
            else
            if(noButton != null)
                listener.dialogUpdate(this, 4);
        }
    }

    /**
     * Invoked when a key has been released.
     */
    public void keyReleased(KeyEvent key_event) {}

    /**
     * Invoked when a key has been typed.
     */
    public void keyTyped(KeyEvent key_event) {}

    /**
     * Maps command strings back to flags: OK 1, Yes 2, No 4, Cancel 8, the same values used in
     * buttonConfig. An unknown command is ignored.
     */
    public void actionPerformed(ActionEvent e) {
        if("OK".equals(e.getActionCommand())) {
            listener.dialogUpdate(this, 1);
        } else if("Yes".equals(e.getActionCommand())) {
            listener.dialogUpdate(this, 2);
        } else if("No".equals(e.getActionCommand())) {
            listener.dialogUpdate(this, 4);
        } else if("Cancel".equals(e.getActionCommand())) {
            listener.dialogUpdate(this, 8);
        }
    }
}

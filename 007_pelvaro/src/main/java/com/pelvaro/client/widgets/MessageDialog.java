package com.pelvaro.client.widgets;

import com.pelvaro.client.AppUtil;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;

/**
 * A very simple dialog for displaying messages.
 */
public final class MessageDialog extends OkDialog implements ButtonDialog {
    /**
     * Icons are loaded lazily, once per type, and shared by all instances.
     */
    private static Image questionIcon = null;
    private static Image warningIcon = null;
    private static Image errorIcon = null;

    /**
     * A spare button. It is not added to the button bar by this class.
     */
    protected final Button spareButton = new Button();

    /**
     * Set to <code>true</code> when the Yes or OK button is pressed, otherwise
     * <code>false</code>.
     */
    private boolean yesNoState = false;
    WrappedTextLabel messagePanel;

    public MessageDialog(Component parent, String title, String message, int dialogType) {
        super(parent, title);

        messagePanel = new WrappedTextLabel(message);
        addContent(messagePanel);
        ImageCanvas iconCanvas = createIconCanvas(dialogType);
        if (iconCanvas != null) {
            add(BorderLayout.WEST, iconCanvas);
        }
        // Packs and centers before the dialog is shown; OkDialog packs and centers again when the
        // window opens.
        pack();
        centerOn(parent);
    }

    private ImageCanvas createIconCanvas(int dialogType) {
        Image icon;
        switch (dialogType) {
        case 0:
            icon = null;
            break;

        case 1:
            if (questionIcon == null) {
                questionIcon = AppUtil.loadImage(this, "com/pelvaro/client/question.gif");
            }
            icon = questionIcon;
            break;

        case 2:
            if (warningIcon == null) {
                warningIcon = AppUtil.loadImage(this, "com/pelvaro/client/warning.gif");
            }
            icon = warningIcon;
            break;

        case 3:
            if (errorIcon == null) {
                errorIcon = AppUtil.loadImage(this, "com/pelvaro/client/error.gif");
            }
            icon = errorIcon;
            break;

        default:
            // Only types 0 to 3 are accepted.
            throw new IllegalArgumentException("J1MsgDialog - invalid dialog type " + dialogType);
        }

        if (icon == null) {
            // Type 0, or an icon that failed to load, gives a zero-sized canvas so the layout
            // stays uniform.
            return new ImageCanvas(null, 0, 0, false);
        }

        // A 33x33 icon with 5 pixels of padding on each side, giving a 43x43 preferred size.
        return new ImageCanvas(icon, 33, 33, 5, false);
    }

    /**
     * Create, but don't show, a new message dialog.
     * 
     * @param parent
     *            The dialog's parent. May be <code>null</code>, in which case
     *            the dialog is centered on screen.
     * @param title
     *            The dialog title.
     * @param message
     *            The message to display.
     * @param dialogType
     *            0 for no icon, 1 for a question, 2 for a warning or 3 for an
     *            error
     */
    public static ButtonDialog create(Component parent, String title, String message, int dialogType) {
        return new MessageDialog(parent, title, message, dialogType);
    }

    /** @inheritDoc */
    public boolean getYesNoState() {
        return yesNoState;
    }

    /** @inheritDoc */
    public Container getButtonBar() {
        return buttonBar;
    }

    /** @inheritDoc */
    public Button getOKButton() {
        return okButton;
    }

    protected void onOk() {
        // Set before the close in super, so the state is already true when show returns.
        yesNoState = true;
        super.onOk();
    }

    protected void onCancel() {
        yesNoState = false;
        super.onCancel();
    }

    protected void handleAction(String command) {
        // Handled here because OkDialog throws on any command other than OK.
        if ("CANCEL".equals(command)) {
            onCancel();
        } else {
            super.handleAction(command);
        }
    }
}

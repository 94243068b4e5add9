/*
 * Shows a message in a wizard dialog with a centred OK button and an optional icon on the left.
 * The type sets the icon: 0 means none, 1 question, 2 warning and 3 error; any other value throws
 * IllegalArgumentException. Each icon is loaded into a static field the first time its type is
 * used, and later dialogs reuse it. The static helpers build a dialog of a fixed type and make it
 * visible.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.widgets.ImageCanvas;
import com.pelvaro.client.widgets.MultiParagraphCanvas;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Panel;

public final class MessageDialog extends WizardDialog
{

    private ImageCanvas iconWidget;
    private static Image questionIcon = null;
    private static Image warningIcon = null;
    private static Image errorIcon = null;

    /**
     * Left empty because this dialog offers no help topic.
     */
    protected void onHelp()
    {
    }

    public MessageDialog(Component parent, String title, String message, int type)
    {
        // A null parent falls back to the shared frame from StringUtils as the dialog's owner.
        super(parent != null ? parent : StringUtils.getSharedFrame());
        setTitle(title);
        add("Center", new MultiParagraphCanvas(message));
        // FlowLayout(1) centres the bar, and only the OK button is added to it.
        Container buttonBar = new Panel(new FlowLayout(1));
        buttonBar.add(okButton);
        add("South", buttonBar);
        Image image;
        switch(type)
        {
        case 0:
            image = null;
            break;

        case 1:
            // The icon is loaded on first use, so a dialog of another type never loads this image.
            if(questionIcon == null)
                questionIcon = StringUtils.loadImage(this, "com/pelvaro/client/question.gif", 213);
            image = questionIcon;
            break;

        case 2:
            if(warningIcon == null)
                warningIcon = StringUtils.loadImage(this, "com/pelvaro/client/warning.gif", 225);
            image = warningIcon;
            break;

        case 3:
            if(errorIcon == null)
                errorIcon = StringUtils.loadImage(this, "com/pelvaro/client/error.gif", 188);
            image = errorIcon;
            break;

        default:
            // The message includes the bad type, for example "AWTMessageDialog - invalid dialog
            // type 5".
            throw new IllegalArgumentException((new StringBuffer()).append("AWTMessageDialog - invalid dialog type ").append(type).toString());
        }
        // Type 0 still adds an ImageCanvas, built with no image and zero sizes, so the West slot
        // is always filled.
        if(image == null)
            iconWidget = new ImageCanvas(null, 0, 0, false);
        else
            iconWidget = new ImageCanvas(image, 33, 33, 5, false);
        add("West", iconWidget);
        pack();
        centerOn(parent);
        setResizable(false);
    }

    public static MessageDialog create(Component parent, String title, String message, int type)
    {
        return new MessageDialog(parent, title, message, type);
    }

    /**
     * Each helper builds a new dialog and shows it at once; only create returns the dialog to the
     * caller.
     */
    public static void show(Component parent, String title, String message, int type)
    {
        create(parent, title, message, type).setVisible(true);
    }

    public static void showWarning(Component parent, String title, String message)
    {
        create(parent, title, message, 2).setVisible(true);
    }

    public static void showError(Component parent, String title, String message)
    {
        create(parent, title, message, 3).setVisible(true);
    }

    public static void showQuestion(Component parent, String title, String message)
    {
        create(parent, title, message, 1).setVisible(true);
    }
}

/*
 * Base panel with a white background and a hidden framed label that subclasses place in their own
 * layout; showMessage sets the label's text or hides it.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.widgets.LightLabel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Panel;

public abstract class MessagePanel extends Panel {
    protected LightLabel messageLabel = new FramedPanel();

    public MessagePanel() {
        setBackground(Color.white);

        messageLabel.setVisible(false);
        add(messageLabel);
    }

    public void setVisible(boolean onOrOff) {
        super.setVisible(onOrOff);

        if (onOrOff) {
            updateFont();
        }
    }

    /**
     * Null hides the label; otherwise the text is set and layout runs before the repaint, so a
     * subclass can size and place the label for the new text.
     */
    public void showMessage(String message) {
        if (message == null) {
            messageLabel.setVisible(false);
            return;
        }

        messageLabel.setText(message);
        messageLabel.setVisible(true);
        doLayout();
        messageLabel.repaint();
    }

    private void updateFont() {
        // Give messageLabel a bold, larger version of the panel font
        Font f = getFont();

        // The identity check holds only while the label has no font of its own and inherits the
        // panel's, so the enlargement happens once; fixed fonts are left as they are. Example: a
        // 10-point panel font gives a 13-point bold label.
        if (messageLabel.getFont() == f && f != null && !AppUtil.isFixedFont(f)) {
            messageLabel.setFont(new Font(f.getName(), f.getStyle() | Font.BOLD,
                                          (int)(1.3 * f.getSize()))); // getSize returns an integer...
        }
    }

    public void doLayout() {
        updateFont();
        super.doLayout();
    }
}

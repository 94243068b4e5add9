/*
 * Shows an image with a version line and a build line drawn over it, and an OK button at the
 * bottom whose press hides the parent container. The panel's preferred and minimum size are both
 * the image size read once in the constructor. The text strings, font and line height are static,
 * filled in on the first paint of any instance and reused by every instance after that.
 */
package com.pelvaro.client.help;

import com.pelvaro.client.widgets.Anchor;
import com.pelvaro.client.widgets.StackLayout;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class AboutPanel extends Panel implements ActionListener {

    private Image image;
    private Dimension size;
    private ResourceBundle bundle;

    private static final Insets margins = new Insets(5, 5, 5, 5);
    private static Font font;
    private static String buildText;
    private static String versionText;
    private static int lineHeight;
    private static final int textLeft = 20;
    private static final int textBaseline = 30;

    public AboutPanel(Image image, ResourceBundle bundle) {
        this.image = image;
        this.bundle = bundle;
        // AWT returns -1 for a dimension that is not yet known, so the size is only right if the
        // image has loaded by this point.
        this.size = new Dimension(image.getWidth(this), image.getHeight(this));
        setLayout(new StackLayout(Anchor.CENTER, Anchor.BOTTOM, 5));
        Button button = new Button(bundle.getString("OK"));
        button.addActionListener(this);
        add(button);
    }

    public void actionPerformed(ActionEvent e) {
        // Hides the parent container, not just this panel, so the enclosing window closes with it.
        getParent().setVisible(false);
    }

    public Insets getInsets() {
        return margins;
    }

    public Dimension getPreferredSize() {
        return size;
    }

    public Dimension getMinimumSize() {
        return size;
    }

    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, this);
        drawText(g);
    }

    private void drawText(Graphics g) {
        // Runs once per class, so later panels reuse the strings built from the first panel's
        // bundle.
        if (buildText == null) {
            buildText = new StringBuffer().append(bundle.getString("BUILD"))
                .append(" ").append(1079).append(".").append(4861).toString();
            versionText = new StringBuffer().append(bundle.getString("VERSION")).
            	append(" ").append("4.11").toString();
            font = new Font("Dialog", Font.BOLD, 12);
            g.setFont(font);
            // Measured on the first Graphics to paint; the build line is drawn one line height
            // below the version line.
            lineHeight = g.getFontMetrics().getHeight();
        }
        g.setFont(font);
        g.drawString(versionText, textLeft, textBaseline);
        g.drawString(buildText, textLeft, textBaseline + lineHeight);
    }
}

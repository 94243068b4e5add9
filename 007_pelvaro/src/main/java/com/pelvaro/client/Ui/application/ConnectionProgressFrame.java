/*
 * Shows a window while a connection is being set up, with an icon on each side of a stacked label,
 * progress bar, message line and Cancel button. The Cancel button sends the CANCEL command to the
 * listener given to the constructor and to any added later. Callers report progress through
 * setStatus, which lets the bar move only forward. The constructor packs the window and centers
 * it; showFrame displays it and dismiss disposes of it.
 */
package com.pelvaro.client.Ui.application;

import com.pelvaro.client.Ui.StatusSink;
import com.pelvaro.client.AppUtil;
import com.pelvaro.client.ResourceLocator;
import com.pelvaro.client.util.PlatformInfo;
import com.pelvaro.client.widgets.ImageCanvas;
import com.pelvaro.client.widgets.LightLabel;

import java.awt.Button;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class ConnectionProgressFrame
    extends Frame
    implements StatusSink
{
    /**
     * Action command on the Cancel button, so a shared listener can tell it apart from other
     * actions.
     */
    public final static String CANCEL_COMMAND = "CANCEL";

    private Label        connectingLabel = new Label();
    private ProgressBar  progressBar    = new ProgressBar();
    private LightLabel   messageLabel    = new LightLabel("****");
    private Button       cancelButton    = new Button();

    /**
     * Highest percentage shown so far; it starts at zero, so setStatus ignores any call with 0 or
     * less.
     */
    private int progressValue;

    final static private int ICON_WIDTH= 33;
    final static private int ICON_HEIGHT = 33;

    public ConnectionProgressFrame(ActionListener listener, String title)
    {
        super(title);

        Image icon = AppUtil.getIcon(this);
        setIconImage(icon);

        setBackground( SystemColor.control);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        ResourceBundle res = ResourceLocator.engineStrings;

        connectingLabel.setText(res.getString("ENG_CONNECTION_IN_PROGRESS"));
        cancelButton.setLabel(res.getString("CANCEL"));
        cancelButton.setActionCommand(CANCEL_COMMAND);
        cancelButton.addActionListener(listener);

        GridBagLayout layoutMgr = new GridBagLayout();
        setLayout(layoutMgr);

        // One constraints object serves all three children; setConstraints stores a copy, so later
        // changes to gbc do not move components already placed.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weighty = 1.0;
        gbc.weightx = 1.0;

        gbc.ipady = 5;
        gbc.ipadx = 5;
        ImageCanvas ic = new ImageCanvas(icon, ICON_WIDTH,ICON_HEIGHT,5,false);
        add(ic);
        gbc.anchor = GridBagConstraints.NORTH;
        layoutMgr.setConstraints(ic, gbc);

        GridBagLayout p2layout = new GridBagLayout();
        Panel p2 = new Panel(p2layout);
        p2.add(connectingLabel);
        p2.add(progressBar);
        p2.add(messageLabel);
        p2.add(cancelButton);

        GridBagConstraints p2gbc = new GridBagConstraints();
        p2gbc.weighty = 1.0;
        p2gbc.weightx = 1.0;
        p2gbc.ipady = 5;
        p2gbc.ipadx = 5;
        // Each child of p2 ends its own row, so the four controls stack vertically and the first
        // three stretch to the panel's width.
        p2gbc.fill = GridBagConstraints.HORIZONTAL;
        p2gbc.gridwidth = GridBagConstraints.REMAINDER;   // last in row

        p2layout.setConstraints(connectingLabel, p2gbc);
        p2layout.setConstraints(progressBar, p2gbc);
        p2layout.setConstraints(messageLabel, p2gbc);

        // The button keeps its preferred size instead of spanning the panel.
        p2gbc.fill = GridBagConstraints.NONE;
        p2layout.setConstraints(cancelButton, p2gbc);

        add(p2);
        gbc.anchor = GridBagConstraints.CENTER;
        layoutMgr.setConstraints(p2, gbc);

        ic = new ImageCanvas(icon, ICON_WIDTH,ICON_HEIGHT,5,false);
        add(ic);
        // Only the second icon ends the row, so both icons and the panel sit side by side.
        gbc.gridwidth = GridBagConstraints.REMAINDER;   // last in row
        gbc.anchor = GridBagConstraints.SOUTH;
        layoutMgr.setConstraints(ic, gbc);

        pack();
        // center the frame window on the screen ...
        Dimension d = getToolkit().getScreenSize();
        Dimension fd = getSize();
        // Centering is skipped when PlatformInfo reports that the location should not be set on
        // Mac OS X. For example, a 1024-wide screen and a 300-wide frame give x = 362.
        if ( !PlatformInfo.isMacOsXNoSetLocation() )
        {
            int xPos = (d.width - fd.width)/2;
            int yPos = (d.height - fd.height)/2;
            setLocation(xPos, yPos);
        }

        pack();
        setStatus(0, null);
    }

    public void setStatus(int percent, String message)
    {
        if (percent <= progressValue) {                                     // stop backwards movement of progress
            return;
        }
        progressValue = percent;
        progressBar.setValue(percent);
        // A null message hides the message line rather than showing empty text.
        if (message == null) {
            messageLabel.setText("");
            messageLabel.setVisible(false);
            return;
        }
        messageLabel.setText(message);
        messageLabel.setVisible(true);
        messageLabel.repaint();
    }

    public void dismiss()
    {
        dispose();
    }

    public void addActionListener(ActionListener l)
    {
        cancelButton.addActionListener(l);
    }

    public void addNotify()
    {
        // Once the peer exists, the message line gets four fifths of the frame's font size; 12
        // point becomes 9 after integer division, and a null font leaves it as it is.
        super.addNotify();
        Font font = getFont();
        if ( font != null ) {
            Font smaller = new Font(font.getName(), font.getStyle(),(font.getSize() * 4) / 5);
            messageLabel.setFont(smaller);
        }
    }

    public void showFrame()
    {
        show();
    }
}

/*
 * Shows a reconnect prompt naming the server and a countdown, with a Reconnect button and, for
 * applications only, a Cancel button. countdown blocks its caller and updates the label each step
 * until the count runs out or the cancelled flag is set, then hides the frame and returns
 * retryPending. Both flags are volatile and changed through package-level static setters, so
 * another thread can stop or change the outcome of a countdown in progress. The positioning
 * methods centre the packed frame on a point and keep it on screen.
 */
package com.pelvaro.client.widgets;

import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.StringUtil;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

public final class ReconnectFrame
    extends Frame
{
    private static final String RECONNECT_COMMAND = "RECONNECT";
    private static final String CANCEL_COMMAND = "CANCEL";
    /**
     * Extra margin that getInsets adds on the left/right and top/bottom sides.
     */
    private static final int HORIZONTAL_PADDING = 20;
    private static final int VERTICAL_PADDING = 10;
    /**
     * Passed as the horizontal gap between buttons; the vertical gap is 0.
     */
    private static final int ROW_GAP = 30;
    private LightLabel countdownLabel = null;
    /**
     * Volatile because countdown polls these flags on its own thread while the setters may run on
     * another.
     */
    private volatile boolean cancelled;
    private volatile boolean retryPending;


    /**
     * Creates a new reconnect dialog.
     */
    public ReconnectFrame(String serverName,
                          int timeout,
                          boolean isApplication)
    {
        super(LocaleStrings.engineStrings.getString(isApplication
            ? "APP_RECONNECT_TITLE"
            : "APPLET_RECONNECT_TITLE"));

        // The prefix picks application or applet wording for the message and time caption; the
        // name caption and button labels use fixed keys.
        String keyPrefix = (isApplication ? "APP_RECONNECT_" : "APPLET_RECONNECT_");

        setLayout(new StackLayout());
        setIconImage(StringUtil.getFrameIcon(this));
        setBackground(SystemColor.control);

        String message = LocaleStrings.engineStrings.getString(keyPrefix
            + "MESSAGE");

        add(new ParagraphCanvas(message));

        // = Name/Time Pane
        Container namePanel = new Panel();

        namePanel.setLayout(new GridLayout(2, 2));
        namePanel.add(new LightLabel(LocaleStrings.engineStrings
            .getString("APP_RECONNECT_NAME"), Label.RIGHT));
        namePanel.add(new LightLabel(serverName, Label.LEFT));
        namePanel.add(new LightLabel(LocaleStrings.engineStrings
            .getString(keyPrefix + "TIME"), Label.LEFT));
        // Shows the constructor's timeout until countdown starts rewriting it.
        this.countdownLabel = new LightLabel(Integer.toString(timeout),
            Label.LEFT);
        namePanel.add(this.countdownLabel);
        add(namePanel);

        // = Button Pane
        Container buttonPanel = new Panel();

        buttonPanel.setLayout(new WrapFlowLayout(FlowLayout.CENTER, ROW_GAP, 0));

        ActionListener listener = new DialogActionListener(this, null);
        Button reconnectButton = new Button(LocaleStrings.engineStrings
            .getString("APP_RECONNECT_BUTTON_CONNECT"));

        reconnectButton.setActionCommand(RECONNECT_COMMAND);
        reconnectButton.addActionListener(listener);
        buttonPanel.add(reconnectButton);
        if (isApplication)
        {
            Button cancelButton = new Button(LocaleStrings.engineStrings
                .getString("CANCEL"));

            cancelButton.setActionCommand(CANCEL_COMMAND);
            cancelButton.addActionListener(listener);
            buttonPanel.add(cancelButton);
        }
        add(buttonPanel);
        pack();
        setResizable(false);
    }

    public Insets getInsets()
    {
        // Padding every side keeps StackLayout's content off the frame border; for example, a
        // native top inset of 30 becomes 40.
        Insets insets = super.getInsets();

        return new Insets(insets.top + VERTICAL_PADDING, insets.left
            + HORIZONTAL_PADDING, insets.bottom + VERTICAL_PADDING,
            insets.right + HORIZONTAL_PADDING);
    }

    private void updateCountdown(int seconds)
    {
        this.countdownLabel.setText(Integer.toString(seconds));
        this.countdownLabel.repaint();
    }


    public void centerOnScreen()
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        setClampedLocation(new Point(screenSize.width / 2,
            screenSize.height / 2));
    }

    public void setClampedLocation(Point p)
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = getSize();

        // Centres the frame on p before clamping.
        int x = p.x - (mySize.width / 2);
        int y = p.y - (mySize.height / 2);

        // clamp to screen

        if (x + mySize.width > screenSize.width)
        {
            x = screenSize.width - mySize.width;
        }
        if (y + mySize.height > screenSize.height)
        {
            y = screenSize.height - mySize.height;
        }
        // Left and top are clamped last, so a frame larger than the screen sticks to the top-left
        // corner; with screen width 1024, width 300 and p.x 1000, x goes from 850 to 724.
        if (x < 0)
        {
            x = 0;
        }
        if (y < 0)
        {
            y = 0;
        }
        setLocation(x, y);
    }

    public void positionNear(Component suggestion)
    {
        // getLocationOnScreen throws if the component is not showing, so an invisible suggestion
        // falls back to the screen centre.
        if (suggestion.isVisible())
        {
            Point location = suggestion.getLocationOnScreen();
            Dimension suggestionSize = suggestion.getSize();

            location.translate(suggestionSize.width / 2,
                suggestionSize.height / 2);
            setClampedLocation(location);
        }
        else
        {
            centerOnScreen();
        }
    }


    /**
     * Runs the countdown until it reaches zero or is stopped, then hides the
     * frame. This method blocks the calling thread.
     */
    public boolean countdown(int timeout)
    {
        // Both flags are reset on each call, so a cancel from an earlier run does not stop this
        // one; retryPending starts true, and only a setter can make the result false.
        this.retryPending = true;
        this.cancelled = false;
        while ((timeout > 0) && !this.cancelled)
        {
            StringUtil.pause(1);
            // Each step lowers and displays the count: timeout 3 shows 2, 1, 0 and then hides the
            // frame.
            timeout -= 1;
            updateCountdown(timeout);
        }
        setVisible(false);
        return this.retryPending;
    }

    static boolean setCancelled(ReconnectFrame frame, boolean cancelled)
    {
        // Returns its argument so the call can be used inside an expression.
        frame.cancelled = cancelled;
        return cancelled;
    }

    static boolean setRetryPending(ReconnectFrame frame, boolean retryPending)
    {
        frame.retryPending = retryPending;
        return retryPending;
    }
}

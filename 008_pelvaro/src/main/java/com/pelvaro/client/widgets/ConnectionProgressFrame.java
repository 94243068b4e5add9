/*
 * Builds a frame with a status line, progress bar, optional detail line and cancel button between
 * two icon animations, then sizes it and may centre it. Callers drive it through the ProgressView
 * methods: setProgress only ever moves the bar forward and passes its text on to setMessage, which
 * shows or hides the detail line. Cancel clicks reach every listener given to the constructor or
 * to addCancelListener. The close method is synchronized and disposes the frame once, even if it
 * is called again or from several threads.
 */
package com.pelvaro.client.widgets;

import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.Platform;
import com.pelvaro.client.StringUtil;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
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

/**
 * This frame is used to display passive progress information.
 */
public final class ConnectionProgressFrame
    extends Frame
    implements ProgressView
{
    /**
     * Action command carried by events from the cancel button, so a listener shared with other
     * sources can tell these clicks apart.
     */
    public final static String CANCEL_COMMAND = "CANCEL";
    private static final int SPINNER_WIDTH = 33;
    private static final int SPINNER_HEIGHT = 33;
    /**
     * Last accepted percentage; it starts at 0, so setProgress ignores any value up to 0 and the
     * first update that moves the bar must be at least 1.
     */
    private int progressPercent = 0;
    private Label statusLabel = new Label();
    private ProgressBar progressBar = new ProgressBar();
    private LightLabel detailLabel = new LightLabel("****");
    private Button cancelButton = new Button();
    // disposed guards against repeated calls to close()
    private boolean disposed = false;
    private Object disposeLock = new Object();


    /**
     * Creates a progress frame.
     */
    public ConnectionProgressFrame(ActionListener cancelListener, String title)
    {
        super(title);
        Image icon = StringUtil.getFrameIcon(this);

        setIconImage(icon);
        setBackground(SystemColor.control);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        ResourceBundle bundle = LocaleStrings.engineStrings;
        this.statusLabel.setText(bundle
            .getString("ENG_CONNECTION_IN_PROGRESS"));
        this.cancelButton.setLabel(bundle.getString("CANCEL"));
        this.cancelButton
            .setActionCommand(ConnectionProgressFrame.CANCEL_COMMAND);
        this.cancelButton.addActionListener(cancelListener);

        GridBagLayout layout = new GridBagLayout();

        setLayout(layout);

        GridBagConstraints constraints = new GridBagConstraints();

        // Shared constraints for the three cells of the frame's single row: equal weights split
        // extra space among them, and ipadx/ipady enlarge each component by 5 pixels.
        constraints.weighty = 1;
        constraints.weightx = 1;
        constraints.ipady = 5;
        constraints.ipadx = 5;
        
        // = Left Animation        
        
        Component animation1 = new ImageCanvas(icon, SPINNER_WIDTH,
            SPINNER_HEIGHT, 5, false);

        add(animation1);
        constraints.anchor = GridBagConstraints.NORTH;
        // GridBagLayout stores a copy of the constraints, so changing anchor and gridwidth further
        // down does not affect this component.
        layout.setConstraints(animation1, constraints);

        // = Dialog Contents
        
        // = Labels, progress bar and cancel button
        GridBagLayout panelLayout = new GridBagLayout();

        Container panel = new Panel(panelLayout);
        panel.add(statusLabel);
        panel.add(progressBar);
        panel.add(detailLabel);
        panel.add(cancelButton);

        GridBagConstraints panelConstraints = new GridBagConstraints();
        
        panelConstraints.weighty = 1;
        panelConstraints.weightx = 1;
        panelConstraints.ipady = 5;
        panelConstraints.ipadx = 5;
        panelConstraints.fill = GridBagConstraints.HORIZONTAL;
        // REMAINDER puts each panel child on its own row, stacking status, bar, detail and button
        // from top to bottom.
        panelConstraints.gridwidth = GridBagConstraints.REMAINDER;
        
        panelLayout.setConstraints(statusLabel, panelConstraints);
        panelLayout.setConstraints(progressBar, panelConstraints);
        panelLayout.setConstraints(detailLabel, panelConstraints);
        
        // NONE keeps the button at its own width, centred, while the labels and bar above stretch
        // across the panel.
        panelConstraints.fill = GridBagConstraints.NONE;
        panelLayout.setConstraints(cancelButton, panelConstraints);
        
        // = Add the panel to the frame
        add(panel);
        constraints.anchor = GridBagConstraints.CENTER;
        layout.setConstraints(panel, constraints);
        
        // = Right Animation
        
        Component animation2 = new ImageCanvas(icon, SPINNER_WIDTH,
            SPINNER_HEIGHT, 5, false);

        add(animation2);
        // REMAINDER ends the row after the second animation; the two earlier cells keep the
        // default width of one cell.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.SOUTH;
        layout.setConstraints(animation2, constraints);

        // = Size the frame
        
        pack();

        // - position the dialog in the center of the screen
        Dimension screenSize = getToolkit().getScreenSize();
        Dimension mySize = getSize();

        // The frame is centred only when this check is false; on a 1024x768 screen a 300x150 frame
        // lands at (362, 309).
        if (!Platform.shouldUseSetLocation())
        {
            setLocation((screenSize.width - mySize.width) / 2,
                (screenSize.height - mySize.height) / 2);
        }
        pack();
        setProgress(0, null);
    }

    /**
     * Updates the progress status bar.
     */
    public void setProgress(int percent, String message)
    {
        // Only forward movement is accepted: with 40 stored, calls with 40 or 30 return here, and
        // their message is dropped too.
        if (percent <= this.progressPercent)
        {
            return;
        }
        this.progressPercent = percent;
        this.progressBar.setProgress(percent);
        setMessage(message);
    }
    
    /**
     * Updates the progress status text.
     */
    public void setMessage(String message)
    {
        if (message == null)
        {
            detailLabel.setText("");
            detailLabel.setVisible(false);
        }
        else
        {
            detailLabel.setText(message);
            detailLabel.setVisible(true);
            detailLabel.repaint();
        }
    }
    
    /**
     * Dispose of the frame.
     */
    public void close()
    {
        synchronized (disposeLock)
        {
            if (!disposed)
            {
                disposed = true;
                dispose();
            }
        }
    }
    
    /**
     * Register a listener for cancel events.
     */
    public void addCancelListener(ActionListener listener)
    {
        cancelButton.addActionListener(listener);
    }

    /**
     * Calls the superclass implementation and, unless the locale language is
     * Japanese, shrinks the font of the detail label.
     */
    public void addNotify()
    {
        // The locale is resolved with a null applet; Japanese text keeps the full font size.
        boolean isJapanese = LocaleStrings.resolveLocale((Applet) null).getLanguage()
            .equalsIgnoreCase("ja");

        // The font is read only after the peer exists; if getFont still returns null, the detail
        // label keeps its current font.
        super.addNotify();
        if (!isJapanese)
        {
            Font font = getFont();

            if (font == null)
            {
                return;
            }
            // Shrinks to four fifths with integer division, so size 12 becomes 48 / 5 = 9.
            Font smallFont = new Font(font.getName(), font.getStyle(),
                (font.getSize() * 4) / 5);

            this.detailLabel.setFont(smallFont);
        }
    }

    /**
     * Implements ProgressView's display call by making the frame visible with show().
     */
    public void display()
    {
        this.show();
    }
}

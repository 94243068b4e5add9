/*
 * Shows a launch in progress as a white, centred column holding a logo, a two-line notice, a
 * progress bar and a Cancel button. Its ProgressView methods hand each progress or status call
 * straight to the bar. The Cancel button starts disabled and is enabled only when a cancel
 * listener is added. onCancel disables it again and, outside restricted mode, asks the connection
 * center to cancel the launch.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.ConnectionCenter;
import com.pelvaro.client.Platform;
import com.pelvaro.client.Resources;
import com.pelvaro.client.Util;
import com.pelvaro.client.widgets.Alignment;
import com.pelvaro.client.widgets.ColumnLayout;
import com.pelvaro.client.widgets.ImageLabel;
import com.pelvaro.client.widgets.ProgressBar;
import com.pelvaro.client.widgets.ProgressView;
import com.pelvaro.client.widgets.TextLabel;

import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.ActionListener;

/**
 * LaunchProgressPanel is responsible for displaying an ICA connection
 * launch status.
 */
public class LaunchProgressPanel extends Panel implements ProgressView {

    /**
     * Shared by every instance; the first constructor call loads it and later panels reuse the
     * same image.
     */
    private static Image logo;
    /**
     * Progress bar.
     */
    ProgressBar progressBar;
    /**
     * Cancel connection button.
     */
    Button cancelButton;
    /**
     * The connection center.
     */
    ConnectionCenter connectionCenter;

    public LaunchProgressPanel(ConnectionCenter host) {
        connectionCenter = host;
        // get logo
        if (logo == null) {
            logo = Util.loadImage("com/pelvaro/client/icalogo.gif");
        }
        // create layout
        setBackground(Color.white);
        setLayout(new ColumnLayout(Alignment.CENTER, Alignment.CENTER, 8));
        // progress bar
        progressBar = new ProgressBar();
        // create logo
        ImageLabel logoLabel = new ImageLabel(logo, 310, 149, false);
        String cancelName = Resources.commonStrings.getString("CANCEL");
        cancelButton = new Button(cancelName);
        // set action
        cancelButton.setActionCommand("CANCEL");
        // add components
        add(logoLabel);
        ColumnLayout copyrightLayout = new ColumnLayout(Alignment.CENTER, Alignment.CENTER, 0);
        Container copyrightPanel = new Panel(copyrightLayout);
        copyrightPanel.add(new TextLabel("\u00a9 Copyright 1990-2003 Example Corporation.  All rights reserved.",
                1, 2));
        copyrightPanel.add(new TextLabel("Example and MetaFrame are registered trademarks of Example Corporation.",
                1, 0));
        add(copyrightPanel);
        add(progressBar);
        add(cancelButton);
        // Stays disabled until addCancelListener supplies a handler, so a press before then does
        // nothing.
        cancelButton.setEnabled(false);
    }

    public void setProgress(int percentage, String status) {
        progressBar.setProgress(percentage, status);
    }

    public void setStatus(String status) {
        progressBar.setStatus(status);
    }

    public void resetProgress() {
        progressBar.resetProgress();
    }

    public void appendStatus(String status) {
        progressBar.appendStatus(status);
    }

    /**
     * Disabling first stops a second press from reaching the listeners while the cancel runs; in
     * restricted mode the button is only disabled.
     */
    public void onCancel() {
        // prevent input events
        cancelButton.setEnabled(false);
        if (!Platform.isRestrictedMode()) {
            connectionCenter.cancelLaunch();
        }
    }

    /**
     * The button is enabled only once something can respond to it; each call adds one more
     * listener.
     */
    public void addCancelListener(ActionListener l) {
        cancelButton.addActionListener(l);
        cancelButton.setEnabled(true);
    }

    /**
     * Only the progress bar is made visible; the panel's own visibility is left unchanged.
     */
    public void showPanel() {
        progressBar.setVisible(true);
    }
}

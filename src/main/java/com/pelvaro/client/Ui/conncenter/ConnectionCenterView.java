/*
 * Progress-only page shown by a controller that is not the registered instance; it is the
 * DialogWidget that launch drives. Progress, text, reset and cancel calls pass straight to a
 * ProgressPanel. finish also closes the page unless PlatformInfo.isMacOsAndClient() is true, and
 * dispose and display do nothing.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.ConnectionCenter;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.widgets.AlignedStackLayout;
import com.pelvaro.client.widgets.DialogWidget;
import com.pelvaro.client.widgets.ProgressPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Panel;
import java.awt.event.ActionListener;

public class ConnectionCenterView extends Panel implements DialogWidget
{
    final ProgressPanel progress;
    ConnectionCenter connectionCenter;

    public ConnectionCenterView(ConnectionCenter framePtr)
    {
        connectionCenter = framePtr;
        setBackground(Color.white);
        progress = new ProgressPanel(null);
        Container panel = new PaddedPanel(this);
        setLayout(new AlignedStackLayout());
        panel.setLayout(new BorderLayout());
        add(panel, "Center");
        panel.add(progress, "Center");
    }

    /**
     * percent is passed through as given; launchSession sends 0, steps of 33 and finally 100.
     */
    public void showMessage(int percent, String text)
    {
        progress.setProgress(percent, text);
    }

    public void setText(String text)
    {
        progress.setMessage(text);
    }

    public void resetProgress()
    {
        progress.reset();
    }

    public void finish()
    {
        // Cancel is disabled first; the page then closes except on a macOS client.
        progress.setCancelEnabled(false);
        if (!PlatformInfo.isMacOsAndClient())
            connectionCenter.closePage();
    }

    public void dispose()
    {
    }

    public void addCancelListener(ActionListener listener)
    {
        progress.addCancelListener(listener);
    }

    public void display()
    {
    }

    public void setCancelEnabled(boolean b)
    {
        progress.setCancelEnabled(b);
    }

}

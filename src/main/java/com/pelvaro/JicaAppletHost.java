package com.pelvaro;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.Ui.application.ConfigStore;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

/**
 * Hosts the JICA applet in a frame, as a page would, through the stand-alone stub and context
 * that ConnectionCenter.main uses. The applet parameters are the command's -key:value arguments;
 * -width: and -height: give the applet's room, as the page's applet tag would (640x480 if unset).
 */
public class JicaAppletHost
{
    public static void main(String[] args)
    {
        PlatformInfo.detectPlatform();

        ConfigStore store = ConfigStore.fromArgs(args);
        Frame f = new Frame();
        JICA applet = new JICA();
        AppletStubImpl stub = new AppletStubImpl(store);

        applet.setPreferredSize(new Dimension(store.getInt("width", 10, 640), store.getInt("height", 10, 480)));
        applet.setStub(stub);
        f.add(BorderLayout.CENTER, applet);
        f.addWindowListener(new ExitOnCloseListener(stub, applet));

        // As on a page, the applet is shown in its room before init, which checks its size.
        f.pack();
        f.show();
        applet.init();
        f.validate();

        stub.setActive(true);
        applet.start();
    }
}

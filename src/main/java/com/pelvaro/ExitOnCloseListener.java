/*
 * Ends a standalone run when its frame closes: marks the stub inactive, calls the applet's stop
 * and then destroy, and exits the VM with status 0.
 */
package com.pelvaro;

import java.applet.Applet;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ExitOnCloseListener extends WindowAdapter
{
    private final AppletStubImpl stub;
    private final Applet center;

    ExitOnCloseListener(AppletStubImpl stub, Applet center)
    {
        super();

        this.stub = stub;
        this.center = center;
    }

    public void windowClosing(WindowEvent e)
    {
        stub.setActive(false);
        center.stop();
        center.destroy();
        System.exit(0);
    }
}

package com.pelvaro;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ExitOnCloseListener extends WindowAdapter
{
    private final AppletStubImpl stub;
    private final ConnectionCenter center;

    ExitOnCloseListener(AppletStubImpl stub, ConnectionCenter center)
    {
        super();

        this.stub = stub;
        this.center = center;
    }

    /**
     * Deactivates the stub before stop and destroy, then ends the VM, since a standalone client
     * has no browser to return to.
     */
    public void windowClosing(WindowEvent e)
    {
        stub.setActive(false);
        center.stop();
        center.destroy();
        System.exit(0);
    }
}

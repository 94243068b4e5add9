package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.module.transport.SOCKS.SocksConfig;
import com.pelvaro.client.pn.UI.AWT.customwidgets.NameChooser;

/**
 * The application set page's search: an AddressFiller that fills the server chooser with the farm
 * names the master browser at the given addresses answers.
 */
final class ConnectionTestThread extends Thread
{
    private final AddressFiller filler;

    ConnectionTestThread(NameChooser chooser, String addresses[], SocksConfig socksSettings)
    {
        super("Connection test");
        filler = new AddressFiller(chooser, chooser, addresses, 128, socksSettings);
        setDaemon(true);
    }

    public void run()
    {
        filler.run();
    }
}

/*
 * Looks up the local host address when run; getAddress returns null until run completes, or for
 * good if the lookup throws an IOException.
 */
package com.pelvaro.client.Ui.applet;

import java.io.IOException;
import java.net.InetAddress;

public class LocalHostResolver implements Runnable
{
    private volatile InetAddress address = null;
    
    public synchronized void run()
    {
        try
        {
        	address = InetAddress.getLocalHost();
        }
        catch (IOException e) {}
    }

    public InetAddress getAddress()
    {
        return address;
    }

}

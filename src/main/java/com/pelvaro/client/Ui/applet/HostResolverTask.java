/*
 * Resolves one host name to an address when run, so a slow lookup can happen on another thread;
 * getAddress then reads the result.
 */
package com.pelvaro.client.Ui.applet;

import java.io.IOException;
import java.net.InetAddress;

public class HostResolverTask implements Runnable
{
    private volatile String hostName = null;
    private volatile InetAddress address = null;
    
    public HostResolverTask(String host)
    {
        hostName = host;
    }
    
    public synchronized void run()
    {
        try
        {
        	// If resolution throws, address stays null.
        	address = InetAddress.getByName(hostName);
        }
        catch (IOException e) {}
    }

    public InetAddress getAddress()
    {
        return address;
    }
}

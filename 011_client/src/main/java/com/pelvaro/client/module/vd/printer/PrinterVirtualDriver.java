/*
 * Printer virtual channel: reads window sizes from the profile, picks a command handler and
 * delegates incoming channel data to it. loadSettings must run before sendPending, since it
 * creates the handler. writeSettings reports capability flags that depend on that handler.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.icaprofile.ProfileSettings;
import com.pelvaro.client.module.vd.ChannelDescriptor;
import com.pelvaro.client.module.vd.DriverConfigListener;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.session.SessionContext;
import com.pelvaro.client.util.ByteUtil;
import com.pelvaro.client.util.ClientEvent;

import java.io.IOException;

public final class PrinterVirtualDriver extends VirtualDriver implements DriverConfigListener
{
    private PrinterHandler handler;
    private int windowSize;
    private int maxWindowSize;
    private int windowSize2;
    private int maxWindowSize2;
    /**
     * Channel description handed to the base virtual driver.
     */
    private static final ChannelDescriptor DRIVER_INFO = new ChannelDescriptor("Printing", 4, 7, "CTXCPM ", 32768, 1, 0);


    public PrinterVirtualDriver()
    {
        super(DRIVER_INFO);
    }

    protected void sendPending()
        throws IOException
    {
        // Passes the channel stream to the handler; fails if loadSettings has not set up a
        // handler.
        handler.handleCommand(channelStream);
    }

    
    public void loadSettings(ProfileSettings profilesettings)
    {
        // Defaults are 1024, 2048, 4102 and 62500 when the profile omits a value.
        windowSize = profilesettings.getInt("global", "ClientPrinter", "WindowSize", 10, 1024);
        maxWindowSize = profilesettings.getInt("global", "ClientPrinter", "MaxWindowSize", 10, 2048);
        windowSize2 = profilesettings.getInt("global", "ClientPrinter", "WindowSize2", 10, 4102);
        maxWindowSize2 = profilesettings.getInt("global", "ClientPrinter", "MaxWindowSize2", 10, 0xf424);
        
        // A maximum never ends below its window. WindowSize 4096 with MaxWindowSize 2048 gives a
        // maximum of 4096.
        maxWindowSize = Math.max(windowSize, maxWindowSize);
        maxWindowSize2 = Math.max(windowSize2, maxWindowSize2);
        initHandler(profilesettings);
    }

    private void initHandler(ProfileSettings profilesettings)
    {
        if (ClientConfig.isExtendedHandlerSupported())
        {
            try
            {
            	// Loaded by reflection; any of the caught failures leaves handler null.
            	handler = (PrinterHandler)Class.forName("com.pelvaro.client.module.vd.printer.k").newInstance();
            }
            catch(ClassFormatError classformaterror)
            {
            }
            catch(ClassNotFoundException classnotfoundexception)
            {
            }
            catch(InstantiationException instantiationexception)
            {
            }
            catch(IllegalAccessException illegalaccessexception)
            {
            }
                
        }
        
        // Fall back to the default handler when the extended one is unavailable
        if (handler == null)
            handler = new PrinterHandler();
        
        // Runs after the fallback, so init always gets a non-null handler.
        handler.init(profilesettings, this);
    }

    
    public void writeSettings(ClientEvent clientevent)
    {
        clientevent.write(0); 
        clientevent.write(0);
        ByteUtil.writeShort(clientevent, 1); 
        ByteUtil.writeShort(clientevent, 0); 
        // Flag bit 2 is always sent; bit 4 is added when the handler supports updates, giving 6.
        int i = 2;      
        
        if (handler.supportsUpdate())
            i |= 4;
        
        ByteUtil.writeInt(clientevent, i);
    }

    
    public int getMaxWindowSize()
    {
        return maxWindowSize;
    }

    
    public int getWindowSize()
    {
        return windowSize;
    }

    
    public int getMaxWindowSize2()
    {
        return maxWindowSize2;
    }

    
    public int getWindowSize2()
    {
        return windowSize2;
    }

    
    /**
     * Lets package classes reach the inherited session.
     */
    SessionContext getSession()
    {
        return session;
    }
    
    
}

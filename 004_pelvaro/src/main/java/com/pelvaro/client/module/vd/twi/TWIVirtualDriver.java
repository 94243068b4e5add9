package com.pelvaro.client.module.vd.twi;

import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.capability.TwiCapability;
import com.pelvaro.client.gui.DisplayContext;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.io.hid.HidDevice;
import com.pelvaro.client.module.vd.ConfigurableDriver;
import com.pelvaro.client.module.vd.ControllableDriver;
import com.pelvaro.client.module.vd.DriverDescriptor;
import com.pelvaro.client.module.vd.SeamlessDriver;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.WindowDriver;
import com.pelvaro.client.module.wd.DomainInfo;
import com.pelvaro.client.session.AuthHandler;
import com.pelvaro.client.session.MouseHandler;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionListener;
import com.pelvaro.client.util.Configuration;

import java.awt.Rectangle;
import java.io.IOException;

public final class TWIVirtualDriver extends VirtualDriver implements ConfigurableDriver, SeamlessDriver, ControllableDriver, WindowDriver 
{
    Session session;
    private TwiImplementation implementation;

    private static DriverDescriptor info = new DriverDescriptor("Transparent Windowing", 1, 1,
            "CTXTWI\u0000", 8192, 1, 0);

    protected final void updateState() 
    {
        implementation.updateState();
        if (isSessionOwner()) 
        {
            // End the session once it is halting.
            if (session.getState() == 2) 
            {
                session.terminate();
            }
        }
    }

    DomainInfo getChannel() 
    {
        return channel;
    }

    protected void sendFrame() throws IOException 
    {
        byte info = channel.readByte();
        int data = channel.readInt();
        implementation.processPacket(info, data);
    }

    public void writeInput(byte abyte0[], int i, int j) 
    {
        channel.write(abyte0, i, j);
        channel.flush();
    }

    public void setCallback(WindowCallback a) 
    {
        implementation.setCallback(a);
    }

    public Rectangle getRegion(int window) 
    {
        return implementation.getRegion(window);
    }

    DisplayContext getDisplay() 
    {
        return sessionContext.display;
    }

    public void setSessionListener(SessionListener listener) 
    {
        implementation.setSessionListener(listener);
    }

    public void setMouseHandler(MouseHandler handler) 
    {
        implementation.setMouseHandler(handler);
    }

    public boolean authenticate(String hostname, String serialNo, AuthHandler handler) 
    {
        return implementation.authenticate(hostname, serialNo, handler);
    }

    public int getChannelCount() 
    {
        return 0;
    }

    @Override
    public void onInit(Configuration config) { /* ignore */
    }

    @Override
    public void setHidDevice(HidDevice hidDevice) 
    {
        super.setHidDevice(hidDevice);
        implementation.setHidDevice(hidDevice);
    }

    @Override
    public void setSession(Session session) 
    {
        super.setSession(session);
        this.session = session;
        implementation.setSession(session);
    }

    @Override
    public void pause() 
    {
        implementation.pause();
    }

    @Override
    public void resume() 
    {
        implementation.resume();
    }

    public void close() 
    {
        implementation.close();
    }

    public TWIVirtualDriver() 
    {
        super(info);
    }

    public void initialize(IcaProfile properties) 
    {
        try 
        {
            implementation = (TwiImplementation) Class.forName(
                    "com.pelvaro.client.module.vd.twi.impl.cb").newInstance();
        } catch (ClassNotFoundException e) {
        } catch (ClassFormatError e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        if (implementation == null) 
        {
            implementation = new TwiImplementation();
        }

        implementation.initialize(this, properties);
    }

    public CapabilityList createCapabilities() 
    {
        CapabilityList entries = new CapabilityList();
        entries.add(new TwiCapability(-1));
        return entries;
    }

    public void applyCapabilities(CapabilityList entries) 
    {
        TwiCapability entry = (TwiCapability)
                entries.get(3);
        // currently nothing to do
    }
}

package com.pelvaro.client.module.virtualdriver;

import com.pelvaro.client.OffsetOutputStream;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.Module;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.ModuleHandle;
import com.pelvaro.client.module.framing.RingBuffer;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.VdFactory;

import java.util.Date;

/**
 * Base class for a virtual driver. Each one runs as its own thread and is bound to a single
 * channel.
 */
public abstract class VirtualDriver extends Thread implements ModuleHandle
{
    public static class ModuleConfig extends Module.ModuleDescriptor
    {
        public final String    channelName;
        public final int       channelId;

        /**
         * @param moduleName The name of the VD
         * @param channelName The symbolic channel name.
         */
        public ModuleConfig(String moduleName, int version, int pad, String channelName, int channelId)
        {
            // The module class is always 3 and the host module name is always "ICA". The date is
            // the default and the size is 0.
            super(moduleName, 3, version, pad, null, "ICA", Module.ModuleDescriptor.defaultModuleDate(), 0);
            this.channelId = channelId;
            this.channelName = channelName;
        }
    };

    /**
     * Describes the message encoding type the virtual driver uses.
     */
    public final static int ENCODING_NONE       = 0;
    public final static int ENCODING_ONE        = 1;
    public final static int ENCODING_TWO        = 2;
    public final static int ENCODING_THREE      = 3;

    protected ModuleConfig config;
    protected Session      session;
    protected RingBuffer   channel;
    protected int          encodingType   = ENCODING_NONE;

    protected VirtualDriver(String name, ModuleConfig config)
    {
        super("Virtual Driver - " + name);
        this.config = config;
    }

    public void createChannel(VdFactory factory)
    {
        // Must run before getChannelMask can return a mask other than 0.
        channel = factory.createChannel(config.channelName, config.channelId);
        if (channel == null)
        {
            throw new IllegalStateException("Stack couldn't create a VD for: "+getModuleName());
        }
    }

    public void setSession(Session session)
    {
        this.session = session;
    }

    /**
     * Retrieves the user readable name of this module.
     *
     * @return The log name for this module.
     */
    public String getDisplayName()
    {
        return config.displayName;
    }

    /**
     * Retrieves the name of this module.
     *
     * @return The name for this module.
     */
    public String getModuleName()
    {
        // Returns the short class name plus ".class", not config's module name.
        return getSimpleClassName();
    }

    public String getHostModuleName()
    {
        return config.hostModuleName;
    }

    public final int getModuleClass()
    {
        return config.moduleClass;
    }

    public final int getVersionL()
    {
        return config.versionL;
    }

    public final int getVersionH()
    {
        return config.versionH;
    }

    public final Date getModuleDate()
    {
        return config.moduleDate;
    }

    public final int getModuleSize()
    {
        return config.moduleSize;
    }

    public CapabilityList getCapabilityList()
    {
        // The default is not to implement a capability list
        return null;
    }

    public void setCapabilityList(CapabilityList capabilities)
    {
    }

    /**
     * Message encoding type the virtual driver uses. One of the
     * <code>ENCODING_</code> constants.
     */
    public final int getEncodingType()
    {
        return encodingType;
    }

    public final void setEncodingType(int encodingType)
    {
        this.encodingType = encodingType;
    }

    /**
     * @return The bit mask of this driver's channel, or 0 if there is no channel.
     */
    public final int getChannelMask()
    {
        if (channel != null)
        {
            // One bit per channel id. For example, id 5 gives 0x20. Ids of 32 or more wrap around,
            // because Java masks the shift count to 5 bits.
            return 1 << channel.getChannelId();
        }
        return 0;
    }

    public final int getReserved()
    {
        return 0x00000000;
    }

    public abstract void initialize(IcaProfile profile) throws ModuleException;

    /**
     * Invoked by the client to process an incoming packet
     *
     * @param om    The packet received from the host.
     */
    public abstract void processPacket(OffsetOutputStream om);

    /**
     * @return  A list of dependencies for this module, as shortnames
     */
    public String[] getDependencies()
    {
        // A new empty array each call, so callers may change it.
        return new String[]  {};
    }

    public void setParent(VirtualDriver parent)
    {
    }

    protected final String getSimpleClassName()
    {
        String className = getClass().getName();
        int lastdot = className.lastIndexOf('.');
        // A class in the default package keeps its full name.
        if (lastdot > 0)
        {
            className = className.substring(lastdot + 1);
        }
        return className + ".class";

    }
}

/*
 * Adapts a VirtualChannel to the VirtualDriver base class. The constructor builds the driver
 * configuration from the channel's parameters, and the lifecycle methods pass straight through to
 * the channel. start must run before processCommands, because start creates the stream over the
 * inherited ringBuffer that each processCommand call is handed. The static testCanLoad gives a
 * three-way answer for a candidate driver object.
 */
package com.pelvaro.client.sdkimpl;

import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverConfig;
import com.pelvaro.client.sdk.BaseCanLoad;
import com.pelvaro.client.sdk.VirtualChannel;
import com.pelvaro.client.sdk.VirtualChannelParameters;
import com.pelvaro.client.sdk.VirtualChannelStream;
import com.pelvaro.client.util.DriverInfo;

public final class VirtualChannelDriver extends VirtualDriver {
    /**
     * 8*1024 = 8192 bytes, the buffer size in every configuration built here.
     */
    private static final int BUFFER_SIZE = 8*1024;
    private final VirtualChannel channel;
    private VirtualChannelStream stream;

    public VirtualChannelDriver(final VirtualChannel channel) {
        super(createDriverConfig(channel.getVCParams()));
        this.channel = channel;
    }

    public void initialize(final IcaProfile _profile) throws ModuleException {
        channel.driverInitialize(new ProfileAdapter(_profile));
    }

    public void reportDriverInfo(final DriverInfo _driverInfo) {
        channel.driverInfo(_driverInfo);
    }

    protected void start() {
        // Kept in a field so that processCommands gives the channel the same adapter that
        // driverStart received. Before start runs, the field is null.
        stream = new VirtualChannelStreamAdapter(ringBuffer);
        channel.driverStart(stream);
    }

    protected void processCommands() throws Exception {
        channel.processCommand(stream);
    }

    protected void shutdown() {
        channel.driverShutdown();
    }

    private static VirtualDriverConfig createDriverConfig(final VirtualChannelParameters _virtualChannelParameters) {
        return new VirtualDriverConfig(_virtualChannelParameters.displayName,
                                       _virtualChannelParameters.minVersion,
                                       _virtualChannelParameters.maxVersion,
                                       _virtualChannelParameters.streamName,
                                       BUFFER_SIZE,
                                       1,
                                       0);
    }

    /**
     * Returns FALSE when the object is not a BaseCanLoad. Returns null when shouldLoad rejects the
     * profile, and canLoad is then never asked. Otherwise it returns canLoad's answer as TRUE or
     * FALSE.
     */
    public static Boolean testCanLoad(final Object driver,
                                      final IcaProfile _profile) {
        if (!(driver instanceof BaseCanLoad))
            return Boolean.FALSE;
        final BaseCanLoad baseCanLoad = (BaseCanLoad) driver;
        if (!baseCanLoad.shouldLoad(new ProfileAdapter(_profile)))
            return null;
        return baseCanLoad.canLoad() ? Boolean.TRUE : Boolean.FALSE;
    }
}

/*
 * Contract for a virtual driver module: attached to a WinStation, it reports a channel mask and
 * bandwidth quota and writes its own data into the init response stream.
 */
package com.pelvaro.client.module.virtualdriver;

import com.pelvaro.client.OffsetableOutputStream;
import com.pelvaro.client.module.ModuleInstance;
import com.pelvaro.client.module.winstation.WinStation;

public interface VirtualDriver extends ModuleInstance {
    int STATE_0 = 0;
    int STATE_1 = 1;
    int STATE_2 = 2;
    int STATE_3 = 3;

    boolean setWinstationDriver(WinStation winStation);

    int getChannelMask();

    int getBandwidthQuota();

    void addInitResponseData(OffsetableOutputStream stream);
}

/*
 * Defines a protocol driver: a module that consumes incoming bytes and produces them for a
 * consumer above, and that acts as an output channel while writing to another below, so drivers
 * can be stacked. Beyond the combined interfaces it adds enabling, reset, a protocol class number
 * and a hook into the init response.
 */
package com.pelvaro.client.module.protocoldriver;

import com.pelvaro.client.OffsetableOutputStream;
import com.pelvaro.client.module.DataProducer;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.OutputChannel;
import com.pelvaro.client.module.OutputChannelClient;
import com.pelvaro.client.module.Module;

public interface ProtocolDriver extends Module, DataConsumer, DataProducer,
        OutputChannel, OutputChannelClient {
	
    public static final int OPTION_0    = 0;
    public static final int OPTION_1    = 1;
    public static final int OPTION_2    = 2;
    public static final int OPTION_3    = 3;
    public static final int OPTION_4    = 4;
    public static final int OPTION_5    = 5;
    public static final int OPTION_6    = 6;
    public static final int OPTION_7    = 7;
    public static final int OPTION_8    = 8;
    public static final int OPTION_9    = 9;
    public static final int OPTION_10   = 10;
    public static final int OPTION_11   = 11;
    public static final int OPTION_12   = 12;
    public static final int OPTION_13   = 13;
    public static final int OPTION_14   = 14;
    public static final int OPTION_15   = 15;
    public static final int OPTION_16   = 16;

    /**
     * The encryption and frame drivers pass data through unchanged while disabled.
     */
    void setEnabled(boolean flag);

    /**
     * Both drivers clear enabled; the encryption driver also returns to its command phase.
     */
    void reset();

    /**
     * The encryption driver returns 11 and the frame driver returns 9.
     */
    int getProtocolClass();

    /**
     * Lets a driver append bytes to the init response; the encryption driver writes one byte and
     * the frame driver writes none.
     */
    void addInitResponseData(OffsetableOutputStream offsetableoutputstream);
}

/*
 * Implements VirtualChannelStream by forwarding each read, skip and write to one RingBuffer, with
 * no buffering or state of its own. Reads use the buffer's read methods, while writeBytes goes out
 * through sendToDriver.
 */
package com.pelvaro.client.sdkimpl;

import com.pelvaro.client.module.wd.RingBuffer;
import com.pelvaro.client.sdk.VirtualChannelStream;

import java.io.EOFException;

public class VirtualChannelStreamAdapter implements VirtualChannelStream {
    private final RingBuffer driver;

    /**
     * Package-private, so only this package can create it, as VirtualChannelDriver.start does.
     */
    VirtualChannelStreamAdapter(final RingBuffer _driver) {
        driver = _driver;
    }

    public byte readByte() throws EOFException {
        return driver.readByte();
    }

    public void readBytes(final byte[] _data, final int _off, final int _len) throws EOFException {
        driver.readFully(_data, _off, _len);
    }

    public void skipBytes(final int _len) throws EOFException {
        driver.skip(_len);
    }

    public int readUInt1() throws EOFException {
        return driver.readUnsignedByte();
    }

    public int readInt2() throws EOFException {
        return driver.readInt16();
    }

    public int readUInt2() throws EOFException {
        return driver.readUInt16();
    }

    public int readInt4() throws EOFException {
        return driver.readInt32();
    }

    public void writeBytes(final byte[] _data, final int _off, final int _len) {
        driver.sendToDriver(_data, _off, _len);
    }
}

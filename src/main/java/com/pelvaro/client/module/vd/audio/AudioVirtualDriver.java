/*
 * Runs the client side of an audio virtual channel. Each process() call reads one command byte,
 * and the matching handler reads that command's fields from channel, passes the format or sound
 * bytes to the backend and writes any replies as chunks followed by finish.
 * process(IcaProfileReader) picks the backend from platform checks and must run before any command
 * or onStart, because the handlers and onStart use it. onStart and onStop keep a static count and
 * a static list of backends shared by all instances; the listed backends are stopped only when the
 * count drops to zero.
 */
package com.pelvaro.client.module.vd.audio;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverInfo;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * Client side of the audio virtual channel: reads one server command per process call and
 * hands sound data to an AudioBackend chosen at load time.
 */
public class AudioVirtualDriver extends VirtualDriver
{
    /**
     * Channel descriptor passed to the VirtualDriver constructor, which consumes its fields.
     */
    private static final VirtualDriverInfo CHANNEL_DESCRIPTOR = new VirtualDriverInfo(
            "Audio", 1, 1, "CTXCAM ", 4096, 0, 0
    );

    /**
     * onSettings writes these two values into the settings header.
     */
    private static final int INIT_FLAGS = 2047;
    private static final int PROTOCOL_VERSION = 1;

    // Server to client commands
    private static final byte CMD_SETUP = 0, CMD_OPEN = 1, CMD_CLOSE = 2,
            CMD_WRITE = 3, CMD_SYNC = 4, CMD_QUERY = 5;
    
    /**
     * First byte of every reply built by sendChannelConfig.
     */
    private static final int REPLY_FLAG = 0x80; // high bit set
    /**
     * First byte of the reply to a query command.
     */
    private static final int REPLY_QUERY = 130;

    /**
     * Type codes that sendChannelConfig writes ahead of each count.
     */
    private static final int TYPE_PLAYBACK = 1, TYPE_RECORD = 2;

    /**
     * Assigned in process(IcaProfileReader); the command handlers, getBackendName and onStart all
     * use it.
     */
    private AudioBackend backend;

    public AudioVirtualDriver()
    {
        super(CHANNEL_DESCRIPTOR);
    }

    @Override
    public void onSettings(PatchableByteArrayOutputStream header) {
        // The header gets a two-byte INIT_FLAGS followed by a single version byte, in that order.
        PacketWriter.writeShort(header, INIT_FLAGS);
        header.write(PROTOCOL_VERSION);
    }

    @Override
    public void process(IcaProfileReader reader)
    {
        // A null result means neither sound API is usable or its class could not be loaded, and
        // the thrown NoClassDefFoundError passes that to the caller.
        backend = createBackend();
        if (backend == null)
        {
            throw new NoClassDefFoundError();
        }
    }

    // Number of active driver instances; the backend is stopped when the last one is released.
    private static int activeCount = 0;
    // Backends of the instances started so far, all stopped together with the last release.
    private static final java.util.Vector activeBackends = new java.util.Vector();

    private static synchronized void retain()
    {
        activeCount++;
    }

    private static synchronized boolean release()
    {
        // Returns true only when this call brings the count to exactly zero.
        activeCount--;
        return (activeCount == 0);
    }

    public String getBackendName()
    {
        return backend.getName();
    }

    @Override
    protected final void onStart()
    {
        synchronized (AudioVirtualDriver.class) {
            retain();
            // A backend shared by several instances is listed only once, so it is stopped once.
            if (!activeBackends.contains(backend)) activeBackends.addElement(backend);
        }
    }

    @Override
    protected final void onStop()
    {
        // The backend may be shared across instances, so the backends are stopped only when the
        // last retained driver is released.
        synchronized (AudioVirtualDriver.class) {
            if (release()) {
                // Stops every collected backend and then empties the list, so the next start
                // builds it again.
                for (int i = 0; i < activeBackends.size(); i++)
                    ((AudioBackend) activeBackends.elementAt(i)).stop();
                activeBackends.removeAllElements();
            }
        }
    }

    /**
     * Each positive count becomes its own 5-byte reply (flag byte, two-byte type, two-byte count)
     * sent as a separate finished chunk; sendChannelConfig(1, 2) sends a playback reply with 1,
     * then a record reply with 2.
     */
    private final void sendChannelConfig(int playbackCount, int recordCount) throws IOException
    {
        if (playbackCount > 0)
        {
            PatchableByteArrayOutputStream buf = new PatchableByteArrayOutputStream();
            buf.write(REPLY_FLAG);
            PacketWriter.writeShort(buf, TYPE_PLAYBACK);
            PacketWriter.writeShort(buf, playbackCount);
            byte[] data = buf.toByteArray();
            channel.writeChunk(data, 0, data.length);
            channel.finish();
        }
        if (recordCount > 0)
        {
            PatchableByteArrayOutputStream buf = new PatchableByteArrayOutputStream();
            buf.write(REPLY_FLAG);
            PacketWriter.writeShort(buf, TYPE_RECORD);
            PacketWriter.writeShort(buf, recordCount);
            byte[] data = buf.toByteArray();
            channel.writeChunk(data, 0, data.length);
            channel.finish();
        }
    }

    /**
     * Reads and discards two bytes, then replies with the fixed counts below.
     */
    private final void handleSetup() throws IOException
    {
        channel.readUnsignedByte();
        channel.readUnsignedByte();

        int ioChannelsOpen = 64;
        int ioChannelsClose = 32;

        sendChannelConfig(ioChannelsOpen, ioChannelsClose);
    }

    /**
     * Reads one byte, the type and flags ints and four more discarded bytes, and sends the reply
     * before configuring the backend, so it goes out even when the backend cannot open a line.
     */
    private void handleOpen() throws IOException
    {
        channel.readUnsignedByte();
        int type = channel.readInt();
        int flags = channel.readInt();
        channel.readUnsignedByte();
        channel.readUnsignedByte();
        channel.readUnsignedByte();
        channel.readUnsignedByte();

        sendChannelConfig(1, 0);
        backend.configure(type, flags);

    }

    private final void handleClose() throws IOException {
        channel.readUnsignedByte();
        backend.flush();
    }

    /**
     * leftToRead gives the header length; anything beyond 8 bytes is skipped, so 12 skips 4 more,
     * and then size bytes of sound follow.
     */
    private void handleWrite() throws IOException {
        channel.readUnsignedByte();
        int leftToRead = channel.readInt();
        int size = channel.readInt();
        channel.skip(2);
        // Skip header bytes beyond the 8 already read
        if (leftToRead > 8)
        {
            leftToRead -= 8;
            channel.skip(leftToRead);
        }
        // size comes straight from the stream, so a negative value throws
        // NegativeArraySizeException here.
        byte[] data = new byte[size];
        channel.readBytes(data, 0, size);
        backend.write(data, 0, size);
        sendChannelConfig(1, 2);
    }

    /**
     * The first byte is echoed back in the reply, and size is the number of (type, flags) int
     * pairs that follow the header. The reply is byte 130, the echoed byte, a short 6, the number
     * of supported pairs, then each supported pair as two shorts, followed by a config reply (1,
     * 1).
     */
    private void handleQuery() throws IOException
    {
        int neverAlarm = channel.readUnsignedByte();
        int leftToRead = channel.readInt();
        int size = channel.readInt();
        int validScripts = 0;
        // Skip header bytes beyond the 6 already read
        if (leftToRead > 6)
        {
            leftToRead -= 6;
            channel.skip(leftToRead);
        }
        // The pairs are kept so that the supported ones can be written after their count, which
        // must come first in the reply.
        int[] typearray = new int[size];
        int[] flagarray = new int[size];
        for (int i = 0; i < size; i++)
        {
            typearray[i] = channel.readInt();
            flagarray[i] = channel.readInt();
            if (backend.supports(typearray[i], flagarray[i]))
            {
                validScripts++;
            }
        }

        PatchableByteArrayOutputStream buf = new PatchableByteArrayOutputStream();
        buf.write(REPLY_QUERY);
        buf.write(neverAlarm);
        PacketWriter.writeShort(buf, 6);
        PacketWriter.writeShort(buf, validScripts);
        for (int i = 0; i < size; i++)
        {
            // supports is asked again here, so it must answer the same as in the counting pass or
            // the count and the list disagree.
            if (backend.supports(typearray[i], flagarray[i]))
            {
                PacketWriter.writeShort(buf, typearray[i]);
                PacketWriter.writeShort(buf, flagarray[i]);
            }
        }

        byte[] data = buf.toByteArray();
        channel.writeChunk(data, 0, data.length);
        channel.finish();
        sendChannelConfig(1, 1);
    }

    private final void handleSync() throws IOException
    {
        // A sync command carries one byte and gets no reply.
        channel.readUnsignedByte();
    }

    @Override
    protected final void process() throws IOException
    {
        // One command per call; an unknown byte ends with a ProtocolException showing it in hex.
        byte command = channel.readByte();
        switch(command)
        {
            case CMD_SETUP:
                handleSetup();
                break;

            case CMD_OPEN:
                handleOpen();
                break;

            case CMD_CLOSE:
                handleClose();
                break;

            case CMD_WRITE:
                handleWrite();
                break;

            case CMD_SYNC:
                handleSync();
                break;

            case CMD_QUERY:
                handleQuery();
                break;

            default:
                throw new ProtocolException ("Audio unknown command: " + StringUtils.toHexByte ( command));
        }
    }
    public void onUnload()
    {
    }

    private static AudioBackend createBackend()
    {
        try
        {
            // JavaSound is tried first unless isLinuxUpTo14 is true; Sun audio is the fallback.
            boolean hasJavaSound = !PlatformInfo.isLinuxUpTo14() && PlatformInfo.hasJavaSound();
            if (hasJavaSound)
            {
                return loadJavaSoundBackend();
            }
            if (PlatformInfo.hasSunAudioSupport())
            {
                return loadSunBackend();
            }
            return null;
        }
        catch (ClassCastException cce) {}
        catch (IllegalAccessException ex) {}
        catch (InstantiationException ex) {}
        return null;
    }

    private static AudioBackend loadJavaSoundBackend() throws InstantiationException, IllegalAccessException
    {
        Class cls;
        try
        {
            // Any Exception or ClassFormatError from the lookup returns null; errors from
            // newInstance go on to createBackend.
            cls = Class.forName("com.pelvaro.client.module.vd.audio.f");
        }
        catch (Exception e)
        {
            return null;
        }
        catch (ClassFormatError cfe)
        {
            return null;
        }
        return (AudioBackend) cls.newInstance();
    }

    private static AudioBackend loadSunBackend() throws InstantiationException, IllegalAccessException
    {
        Class cls;
        try
        {
            cls = Class.forName("com.pelvaro.client.module.vd.audio.e");
        }
        catch (Exception e)
        {
            // Unlike the JavaSound loader, this one prints the stack trace of a failed lookup.
            e.printStackTrace();
            return null;
        }
        catch (ClassFormatError cfe)
        {
            return null;
        }
        return (AudioBackend) cls.newInstance();
    }

}

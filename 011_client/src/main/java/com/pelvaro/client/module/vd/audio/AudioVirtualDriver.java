/*
 * Handles the audio virtual channel. handleCommand reads one opcode byte from the channel, and
 * each handler reads the rest of its command, acts on an AudioOutput and answers with short
 * 0x80-class messages built by sendRateAndChannels. initOutput must run before commands or
 * getDriverName, since output is only set there. While polling is active, a daemon timer calls
 * reportPlayed every 100 ms to send the count from getPlayedFrames. Channel writes can therefore
 * come from the timer thread as well as from the command handler.
 */
package com.pelvaro.client.module.vd.audio;

import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.ClientStrings;
import com.pelvaro.client.icaprofile.ProfileSettings;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.ChannelDescriptor;
import com.pelvaro.client.util.ByteUtil;
import com.pelvaro.client.util.ClientEvent;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Timer;

public class AudioVirtualDriver extends VirtualDriver
{
    // static ----------------------------------------------------------------

    private static final ChannelDescriptor channelInfo = 
        new ChannelDescriptor("Audio", 
                                  1, 
                                  1, 
                                  "CTXCAM ", 
                                  4096, 
                                  0, 0);

    // command set
    private static final int OP_OPEN =          0x00;
    private static final int OP_SETFORMAT =     0x01;
    private static final int OP_CLOSE =         0x02;
    private static final int OP_WRITE =         0x03;
    private static final int OP_STOP =          0x04;
    private static final int OP_QUERYFORMATS =  0x05;

    // audio format
    static final int AUDIO_FORMAT_LPCM = 0x01;

    // members ---------------------------------------------------------------

    private Timer pollTimer;
    private AudioOutput output;

    // construction ----------------------------------------------------------

    public AudioVirtualDriver()
    {
        super(channelInfo);
    }

    /**
     * Writes the capability block of this driver.
     */
    public void writeCapabilities(ClientEvent event)
    {
        ByteUtil.writeShort(event, 2047);
        event.write(1);
    }

    public void initOutput(ProfileSettings sessionProfile)
    {
        // A null output means the configuration marks audio unavailable, and it is reported as a
        // NoClassDefFoundError.
        output = createOutput(); 

        if (output == null) {
            throw new NoClassDefFoundError();
        }
    }

    public String getDriverName()
    {
        return output.getDriverName();
    }


    // polling ---------------------------------------------------------------    

    protected final void startPolling()
    {
        DriverPollTask task = new DriverPollTask(this);

        // Daemon timer, so it does not keep the JVM running; the first report comes after 50 ms,
        // then one every 100 ms.
        pollTimer = new Timer(true);
        pollTimer.schedule(task, 50, 100);
    }

    protected final void stopPolling()
    {
        // Requires an earlier startPolling, since pollTimer is only assigned there. Stopping the
        // output drains any queued audio before closing the line.
        pollTimer.cancel();

        output.stop();
    }


    // command handling ------------------------------------------------------

    private final void sendRateAndChannels(int requiredInThousands, int numberToAck) 
    throws IOException 
    {
        ClientEvent event;
        byte[] data;

        // Sends up to two messages, each a 0x80 class byte, a short subtype and a short value.
        // Subtype 1 carries requiredInThousands and subtype 2 carries numberToAck. A value of zero
        // or less skips that message, so (0, 0) sends nothing.
        if (requiredInThousands > 0) {
            event = new ClientEvent();
            event.write(0x80); // message class
            ByteUtil.writeShort(event, 0x01);
            ByteUtil.writeShort(event, requiredInThousands);

            data = event.toByteArray();
            channel.write(data, 0, data.length);
            channel.flush();
        }

        if (numberToAck > 0) {
            event = new ClientEvent();
            event.write(0x80); // message class
            ByteUtil.writeShort(event, 0x02);
            ByteUtil.writeShort(event, numberToAck);

            data = event.toByteArray();
            channel.write(data, 0, data.length);        
            channel.flush();
        }
    }

    private final void handleOpen() 
    throws IOException
    {
        // Two control bytes are read and discarded; the reply always carries 64 and 8.
        int control = channel.readUnsignedByte();
        control = channel.readUnsignedByte();

        sendRateAndChannels(64, 8);
    }

    private void handleSetFormat()
    throws IOException
    {
        int control, format, numChannels, sampleSize, sampleRate, bytesPerSecond, blockSize;

        control = channel.readUnsignedByte(); 

        format = channel.readUnsignedShort();
        numChannels = channel.readUnsignedShort();
        // These four bytes are consumed to keep the stream aligned; only format and numChannels
        // reach the output.
        sampleRate = channel.readUnsignedByte();
        bytesPerSecond = channel.readUnsignedByte();
        blockSize = channel.readUnsignedByte();
        sampleSize = channel.readUnsignedByte();

        // configure closes and reopens the line, draining audio already queued.
        output.configure(format, numChannels);

        sendRateAndChannels(1, 0);
    }

    private final void handleClose()
    throws IOException
    {
        int control;

        control = channel.readUnsignedByte();

        output.close();

        sendRateAndChannels(1, 0);
    }

    private void handleWrite()
    throws IOException
    {
        int control, tmstamp, size;

        control = channel.readUnsignedByte();

        tmstamp = channel.readUnsignedShort();
        size = channel.readUnsignedShort();

        // skip the next two bytes
        channel.skip(0x02);

        // The first short acts as a header length. Eight header bytes (opcode, control, two shorts
        // and two skipped bytes) are already read, and any beyond that are skipped, so 12 skips 4.
        if (tmstamp > 8) { 
            tmstamp -= 8;
            channel.skip(tmstamp);
        }

        // size comes from an unsigned short, so at most 65535 bytes are buffered per write.
        byte[] data = new byte[size];
        channel.readFully(data, 0, data.length);

        output.write(data, 0, data.length);

        sendRateAndChannels(1, 0);
    }

    private void handleQueryFormats()
    throws IOException
    {
        int control, tmstamp, formats;

        int[] samples;
        int[] channels;
        int nsamples;

        control = channel.readUnsignedByte();

        tmstamp = channel.readUnsignedShort();
        formats = channel.readUnsignedShort();

        // Same header rule as in handleWrite, but with six bytes already read: opcode, control and
        // two shorts.
        if (tmstamp > 6) {
            tmstamp -= 6;
            channel.skip(tmstamp);
        }

        samples = new int[formats];
        channels = new int[formats];
        nsamples = 0;

        for (int i = 0; i < formats; i++) {
            samples[i] = channel.readUnsignedShort();
            channels[i] = channel.readUnsignedShort();

            // Supported pairs are counted first because the count precedes the pairs in the reply.
            // The second loop must make the same choices as this one.
            if (output.isFormatSupported(samples[i], channels[i])) {
                nsamples++;
            }
        }

        ClientEvent event = new ClientEvent();

        // Reply layout: class 0x82, the request's control byte echoed back, a short 6, the
        // supported count, then each supported format and channel pair in request order.
        event.write(0x82); // message class
        event.write(control);
        ByteUtil.writeShort(event, 0x06);
        ByteUtil.writeShort(event, nsamples);

        for (int i = 0; i < formats; i++) {
            if (output.isFormatSupported(samples[i], channels[i])) {
                ByteUtil.writeShort(event, samples[i]);
                ByteUtil.writeShort(event, channels[i]);
            }
        }

        byte[] data = event.toByteArray();
        channel.write(data, 0, data.length);
        channel.flush();

        sendRateAndChannels(1, 1);
    }
    
    private final void handleReset()
    throws IOException
    {
        channel.readUnsignedByte(); // flags
        
        sendRateAndChannels(1, 0);
    }
    
    protected final void handleCommand()
    throws IOException
    {
        // readByte is signed, so opcodes above 0x7F arrive negative and fall to the default case.
        byte c = channel.readByte();

        switch (c)
        {
        case OP_OPEN:
            handleOpen();
            break;
        case OP_SETFORMAT:
            handleSetFormat();
            break;
        case OP_CLOSE:
            handleClose();
            break;
        case OP_WRITE:
            handleWrite();
            break;
        case OP_QUERYFORMATS:
            handleQueryFormats();
            break;
        // handleReset only consumes its flag byte and replies, leaving the output untouched.
        case OP_STOP:
            handleReset();
            break;
        default:
            throw new ProtocolException("Audio unknown command: " + ClientStrings.toHex(c));
        }
    }

    // output utility methods ------------------------------------------------

    private static AudioOutput createOutput()
    {
        // No output where audio is unavailable
        if (ClientConfig.isAudioUnavailable()) {
            return null;
        }
        return new AudioOutput();
    }

    void reportPlayed()
    {
        // Runs on the timer thread; a zero count sends no message.
        int frames = output.getPlayedFrames();
        try {
            // Send failures are swallowed so they do not escape into the timer thread, where an
            // uncaught exception would end the Timer.
            sendRateAndChannels(0, frames);
        } catch(Exception x) {
            // discarding
        }
    }
}

/*
 * Implements an audio virtual channel. It advertises a buffer size and a version in its header,
 * then reads one command byte per dispatch and routes it to a handler. Each handler consumes the
 * rest of that command from the channel and forwards opens, closes, sample data and parameter
 * queries to an AudioBackend chosen by loadBackend. Replies are written and flushed on the same
 * channel. A class-wide open count and backend list are shared by all instances, so backends are
 * disposed only after the last channel close.
 */
package com.pelvaro.client.module.vd.audio;

import com.pelvaro.client.ByteFormatter;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverInfo;
import com.pelvaro.client.util.Marshal;
import com.pelvaro.client.util.ByteStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;

public class AudioVirtualDriver extends VirtualDriver
{
    /**
     * Caps the play payload length and the byte size of the set-params pair list, and is
     * advertised as the first word of the header.
     */
    private static final int MAX_BUFFER_SIZE = 2047;
    private static final int VERSION = 1;
    private static final byte CMD_NEGOTIATE = 0;
    private static final byte CMD_OPEN = 1;
    private static final byte CMD_CLOSE = 2;
    private static final byte CMD_PLAY = 3;
    private static final byte CMD_NOP = 4;
    private static final byte CMD_SET_PARAMS = 5;
    /**
     * Prefixes each format or volume record, while RESPONSE_ACK prefixes the set-params reply.
     */
    private static final int RESPONSE_FLAG = 128;
    private static final int SUBTYPE_FORMAT = 1;
    private static final int SUBTYPE_VOLUME = 2;
    private static final int RESPONSE_ACK = 130;
    private AudioBackend backend;
    /**
     * Counts opens across every instance and is changed only under the class lock, through acquire
     * and release.
     */
    private static int openCount = 0;
    /**
     * Backends of every driver instance that opened a channel, disposed together on the last close.
     */
    private static final java.util.Vector openBackends = new java.util.Vector();

    public AudioVirtualDriver()
    {
        super(descriptor);
    }

    @Override
    public void writeHeader(ByteStream out)
    {
        // The header is one word carrying the buffer limit, followed by a single version byte.
        Marshal.writeWord(out, MAX_BUFFER_SIZE);
        ((ByteArrayOutputStream) out).write(VERSION);
    }

    public void loadBackend(final IcaProfile icaProfile)
    {
        // A null backend becomes a NoClassDefFoundError, so the driver fails at load time rather
        // than on the first command that uses the backend.
        backend = createBackend();
        if (backend == null) {
            throw new NoClassDefFoundError();
        }
    }

    private static synchronized void acquire() {
        openCount++;
    }

    private static synchronized boolean release() {
        openCount--;
        return openCount == 0;
    }

    @Override
    public String getDriverName() {
        return backend.getName();
    }

    protected final void onChannelOpen() {
        // The outer lock keeps the count increment and the list insert atomic against
        // onChannelClose. A backend is listed only once, but the count rises on every open.
        synchronized (AudioVirtualDriver.class) {
            acquire();
            if (!openBackends.contains(backend)) {
                openBackends.addElement(backend);
            }
        }
    }

    protected final void onChannelClose() {
        // Only the last close across all instances disposes, and it disposes the backend of
        // every instance that opened a channel.
        synchronized (AudioVirtualDriver.class) {
            if (release()) {
                for (int i = 0; i < openBackends.size(); ++i) {
                    ((AudioBackend) openBackends.elementAt(i)).dispose();
                }
                openBackends.removeAllElements();
            }
        }
    }

    /**
     * Each positive argument sends its own five-byte record: the flag byte, a subtype word and a
     * value word. A zero or negative argument sends nothing, so handleOpen's (1, 0) sends only a
     * format record whose value is 1.
     */
    private final void sendFormatAndVolume(final int format, final int volume) throws IOException {
        byte[] response;
        if (format > 0) {
            final ByteStream out = new ByteStream();
            ((ByteArrayOutputStream) out).write(RESPONSE_FLAG);
            Marshal.writeWord(out, SUBTYPE_FORMAT);
            Marshal.writeWord(out, format);
            response = out.toByteArray();
            super.channel.writeBytes(response, 0, response.length);
            super.channel.flush();
        }
        if (volume > 0) {
            final ByteStream out = new ByteStream();
            ((ByteArrayOutputStream) out).write(RESPONSE_FLAG);
            Marshal.writeWord(out, SUBTYPE_VOLUME);
            Marshal.writeWord(out, volume);
            response = out.toByteArray();
            super.channel.writeBytes(response, 0, response.length);
            super.channel.flush();
        }
    }

    private final void handleNegotiate() throws IOException {
        super.channel.readUByte();
        super.channel.readUByte();
        // Discards two bytes, then replies with a format record of 64 and a volume record of 32.
        sendFormatAndVolume(32 + 32, 32);
    }

    private void handleOpen() throws IOException {
        super.channel.readUByte();
        // Reads the layout one byte, format word, volume word and four discarded bytes. The format
        // reply is sent before the backend is opened.
        final int format = super.channel.readWord();
        final int volume = super.channel.readWord();
        super.channel.readUByte();
        super.channel.readUByte();
        super.channel.readUByte();
        super.channel.readUByte();
        sendFormatAndVolume(SUBTYPE_FORMAT, 0);
        backend.open(format, volume);
    }

    private final void handleClose() throws IOException {
        super.channel.readUByte();
        backend.close();
    }

    private void handlePlay() throws IOException {
        super.channel.readUByte();
        // The header is one byte, actualSize, dataLength and two skipped bytes. Any size beyond 8
        // is skipped before the samples, so an actualSize of 12 skips 4 bytes.
        int actualSize = super.channel.readWord();
        final int dataLength = super.channel.readWord();
        // The check runs before the array allocation, so a bad length never allocates.
        if (dataLength < 0 || dataLength > MAX_BUFFER_SIZE) {
            throw new ProtocolException("Audio invalid data length: " + dataLength);
        }
        super.channel.skip(2);
        // skip whatever lies beyond the 8-byte header
        if (actualSize > 8) {
            actualSize -= 8;
            super.channel.skip(actualSize);
        }
        final byte[] data = new byte[dataLength];
        super.channel.readBytes(data, 0, dataLength);
        backend.write(data, 0, dataLength);
        // After every write, a format record with value 1 and a volume record with value 2 are
        // sent.
        sendFormatAndVolume(SUBTYPE_FORMAT, SUBTYPE_VOLUME);
    }

    private void handleSetParams() throws IOException {
        final int answer = super.channel.readUByte();
        final int numPairs = super.channel.readWord();
        final int actualPairs = super.channel.readWord();
        // Each pair takes four bytes, so at most 511 pairs pass, because 511 * 4 = 2044 and 512 *
        // 4 exceeds 2047.
        if (actualPairs < 0 || actualPairs * 4 > MAX_BUFFER_SIZE) {
            throw new ProtocolException("Audio invalid parameter count: " + actualPairs);
        }
        int acceptedPairs = 0;

        // A declared count above 6 skips the excess as bytes, so a count of 10 skips 4 bytes
        // before the pairs are read.
        if (numPairs > 6) {
            super.channel.skip(numPairs - 6);
        }

        final int[] type = new int[actualPairs];
        final int[] value = new int[actualPairs];

        // supports is queried once here to count and again when writing. The acceptedPairs word
        // matches the written pairs only if the backend answers the same both times.
        for (int i = 0; i < actualPairs; ++i) {
            type[i] = super.channel.readWord();
            value[i] = super.channel.readWord();

            if (backend.supports(type[i], value[i]))
                acceptedPairs++;
        }

        // The reply is the ack byte, the echoed first byte, the word 6, the accepted count and
        // then each accepted type and value pair. Format and volume records of 1 follow it.
        final ByteStream out = new ByteStream();
        ((ByteArrayOutputStream) out).write(RESPONSE_ACK);
        ((ByteArrayOutputStream) out).write(answer);
        Marshal.writeWord(out, 6);
        Marshal.writeWord(out, acceptedPairs); 
        for (int i = 0; i < actualPairs; ++i) {
            if (backend.supports(type[i], value[i])) {
                Marshal.writeWord(out, type[i]);
                Marshal.writeWord(out, value[i]);
            }
        }

        final byte[] response = out.toByteArray();
        super.channel.writeBytes(response, 0, response.length);
        super.channel.flush();
        sendFormatAndVolume(SUBTYPE_FORMAT, 1);
    }

    private final void handleNop() throws IOException
    {
        super.channel.readUByte();
    }

    protected final void dispatchCommand() throws IOException
    {
        // The byte is read signed, so only values 0 to 5 reach a handler and anything else raises
        // ProtocolException.
        byte cmd = super.channel.readByte();
        switch (cmd)
        {
            case CMD_NEGOTIATE:
                handleNegotiate();
                break;

            case CMD_OPEN:
                handleOpen();
                break;

            case CMD_CLOSE:
                handleClose();
                break;

            case CMD_PLAY:
                handlePlay();
                break;

            case CMD_NOP:
                handleNop();
                break;

            case CMD_SET_PARAMS:
                handleSetParams();
                break;

            default:
                throw new ProtocolException("Audio unknown command: " + ByteFormatter.format(cmd));
        }
    }

    public void reset() {
        // nothing to do
    }

    /**
     * A sound-card backend is preferred when it is not disabled and is supported, otherwise the
     * fallback is used if supported. Any other case, and any cast, access or instantiation
     * failure, yields null.
     */
    private static AudioBackend createBackend() {
        try
        {
            if (!com.pelvaro.client.ClientEnvironment.isSoundCardDisabled()
                    && com.pelvaro.client.ClientEnvironment.hasSoundCardSupport()) {
                return loadSoundCardBackend();
            }
            if (!com.pelvaro.client.ClientEnvironment.hasFallbackAudioSupport()) {
                return null;
            }
            return loadFallbackBackend();
        }
        catch (ClassCastException cce)
        {
        }
        catch (IllegalAccessException iae)
        {
        }
        catch (InstantiationException ie)
        {
        }

        return null;
    }

    private static AudioBackend loadSoundCardBackend() throws InstantiationException, IllegalAccessException {
        Class c = null;
        try
        {
            // A lookup or class-format failure returns null instead of propagating.
            c = Class.forName("com.pelvaro.client.module.vd.audio.f");
        }
        catch (Exception e)
        {
            return null;
        }
        catch (ClassFormatError e)
        {
            return null;
        }
        return (AudioBackend) c.newInstance();
    }

    private static AudioBackend loadFallbackBackend() throws InstantiationException, IllegalAccessException {
        Class c = null;
        try
        {
            c = Class.forName("com.pelvaro.client.module.vd.audio.e");
        }
        catch (Exception e)
        {
            // Only the fallback loader prints the lookup failure before returning null.
            e.printStackTrace();
            return null;
        }
        catch (ClassFormatError e)
        {
            return null;
        }
        return (AudioBackend) c.newInstance();
    }

    /**
     * This driver info is passed to the superclass by the constructor.
     */
    private static final VirtualDriverInfo descriptor = new VirtualDriverInfo(
        "Audio", 
        0x01,
        0x01,
        "CTXCAM ",
        0x1000,
        0,
        0
    );
}

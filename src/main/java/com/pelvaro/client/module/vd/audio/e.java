/*
 * Plays sound through sun.audio AudioPlayer from a single static AudioRingBuffer, which is created
 * and started when the class loads and is shared by every instance. write mu-law encodes the bytes
 * and pushes them with a blocking write; stop closes, unregisters and drops the buffer, and
 * configure creates a new one if it is gone. Only type 1 with options 0 is reported as supported.
 */
package com.pelvaro.client.module.vd.audio;

import sun.audio.AudioPlayer;

public class e implements AudioBackend {
    
    private static final String NAME_TAG = "J1AudioVirtualDriver.class";
    private static AudioRingBuffer buffer = null;

    static
    {
        buffer = new AudioRingBuffer();
        AudioPlayer.player.start(buffer);
    }
    
    public final void configure(int mode, int options)
    {
        if (buffer == null)
        {
            buffer = new AudioRingBuffer();
            AudioPlayer.player.start(buffer);
        }
        // Drops any bytes still queued from before.
        buffer.reset();
    }
    
    public final void write (byte[] data, int offset, int length)
    {
        buffer.writeBlocking ( MuLawEncoder.encodeMuLaw(data, offset, offset + length), offset, length);
    }
    
    public final void flush()
    {
    }

    public final void stop()
    {
        if (buffer != null)
        {
            buffer.close();
            AudioPlayer.player.stop(buffer);
            buffer = null;
        }
    }

    public final boolean supports(int type, int options)
    {
        return type == 1 && options == 0;
    }

    public final String getName()
    {
        return NAME_TAG;
    }
}

package com.pelvaro.client.module.vd.audio;

/**
 * A player which writes audio data in PCM format.
 */

public interface AudioBackend
{
    /**
     * type and options carry the format codes sent by the server with the open command.
     */
    public void configure(int type, int options);

    public void write(byte[] data, int offset, int length);

    public void flush();

    public void stop();

    public boolean supports(int type, int options);

    public String getName();
}

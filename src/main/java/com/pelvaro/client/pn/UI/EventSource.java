package com.pelvaro.client.pn.UI;

/**
 * The flags are single bits so they can be combined with bitwise OR.
 */
public interface EventSource
{
    public final static int FLAG_1 = 1;
    public final static int FLAG_2 = 2;
    public final static int FLAG_4 = 4;
    public final static int FLAG_8 = 8;
    public final static int FLAG_16 = 16;
    public final static int FLAG_32 = 32;
    public final static int FLAG_64 = 64;
    public final static int FLAG_128 = 128;
    public final static int FLAG_256 = 256;
    public final static int FLAG_512 = 512;
    public final static int FLAG_1024 = 1024;
    public final static int FLAG_2048 = 2048;

    void addListener(IndexListener listener);
    void removeListener(IndexListener listener);

    void setEnabled(boolean state);
}

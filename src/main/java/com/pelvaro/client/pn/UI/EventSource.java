/*
 * Contract for a UI source that can be enabled or disabled and reports index changes to registered
 * IndexListener callbacks.
 */
package com.pelvaro.client.pn.UI;

public interface EventSource
{
    /**
     * Each constant is a distinct power of two, so several can be combined with bitwise OR and
     * tested with AND.
     */
    public final static int FLAG_1 = 1;
    public final static int COMMAND_UP = 2;
    public final static int COMMAND_REFRESH = 4;
    public final static int COMMAND_PROPERTIES = 8;
    public final static int FLAG_16 = 16;
    public final static int COMMAND_OPEN = 32;
    public final static int COMMAND_CLOSE = 64;
    public final static int FLAG_128 = 128;
    public final static int COMMAND_DELETE = 256;
    public final static int COMMAND_VIEW = 512;
    public final static int COMMAND_SETTINGS = 1024;
    public final static int COMMAND_HELP = 2048;

    void addListener(IndexListener listener);
    void removeListener(IndexListener listener);

    void setEnabled(boolean state);
}

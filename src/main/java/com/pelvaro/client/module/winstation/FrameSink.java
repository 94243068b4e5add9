/*
 * Holds four volatile flags (partial, virtual pending, high throughput, marked) so that a write
 * from one thread is seen by reads on another, and reports a size by asking the WinstationDriver
 * for its width parameter.
 */
package com.pelvaro.client.module.winstation;

// Referenced classes of package com.pelvaro.client.module.wd:
//            WinstationDriver
public class FrameSink
{

    public FrameSink(WinstationDriver winstationDriver)
    {
        partial = false;
        virtualPending = false;
        highThroughput = false;
        marked = false;
        driver = winstationDriver;
    }

    public boolean isPartial()
    {
        return partial;
    }

    public boolean isVirtualPending()
    {
        return virtualPending;
    }

    public boolean isHighThroughput()
    {
        return highThroughput;
    }

    public boolean isMarked()
    {
        return marked;
    }

    public void setPartial(boolean flag)
    {
        partial = flag;
    }

    public void setVirtualPending(boolean flag)
    {
        virtualPending = flag;
    }

    public void setHighThroughputFlag(boolean flag)
    {
        highThroughput = flag;
    }

    public void setMarked(boolean flag)
    {
        marked = flag;
    }

    /**
     * Not cached: each call asks the driver again, so it reflects the driver's current value.
     */
    public int getSize()
    {
        return driver.getWidthParam();
    }

    private WinstationDriver driver;
    private volatile boolean partial;
    private volatile boolean virtualPending;
    private volatile boolean highThroughput;
    private volatile boolean marked;
}

package com.pelvaro.client.module.winstation;

// Referenced classes of package com.pelvaro.client.module.wd:
//            WinstationDriver
public class FrameSink
{

    public FrameSink(WinstationDriver winstationdriver)
    {
        active = false;
        busy = false;
        ended = false;
        stalled = false;
        driver = winstationdriver;
    }

    public boolean isPartial()
    {
        return active;
    }

    public boolean isVirtualPending()
    {
        return busy;
    }

    public boolean isFinished()
    {
        return ended;
    }

    public boolean isMarked()
    {
        return stalled;
    }

    public void setPartial(boolean flag)
    {
        active = flag;
    }

    public void setVirtualPending(boolean flag)
    {
        busy = flag;
    }

    public void setHighThroughputFlag(boolean flag)
    {
        ended = flag;
    }

    public void setMarked(boolean flag)
    {
        stalled = flag;
    }

    public int getSize()
    {
        return driver.getWidthParam();
    }

    private WinstationDriver driver;
    private volatile boolean active;
    private volatile boolean busy;
    private volatile boolean ended;
    private volatile boolean stalled;
}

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

    public boolean isActive()
    {
        return active;
    }

    public boolean isBusy()
    {
        return busy;
    }

    public boolean isEnded()
    {
        return ended;
    }

    public boolean isStalled()
    {
        return stalled;
    }

    public void setActive(boolean flag)
    {
        active = flag;
    }

    public void setBusy(boolean flag)
    {
        busy = flag;
    }

    public void setEnded(boolean flag)
    {
        ended = flag;
    }

    public void setStalled(boolean flag)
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

/*
 * Timer task that makes each timer tick call the driver's reportPlayed on the timer thread.
 */
package com.pelvaro.client.module.vd.audio;

import java.util.TimerTask;

class DriverPollTask extends TimerTask
{
    private final AudioVirtualDriver driver;

    DriverPollTask(AudioVirtualDriver driver)
    {
        this.driver = driver;
    }
    
    public void run()
    {
        driver.reportPlayed();
    }
}

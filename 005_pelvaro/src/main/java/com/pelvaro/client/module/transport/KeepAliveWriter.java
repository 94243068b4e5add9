package com.pelvaro.client.module.transport;

import java.io.IOException;
import java.io.OutputStream;

//this class is the one that writes keep alives out to the servers
class KeepAliveWriter extends Thread
    {
    OutputStream out;
    boolean stopped;


    KeepAliveWriter(OutputStream out)
        {
        this.out = out;
        this.stopped = false;
        }

    /**
     * runs the keep alive writer thread.
     * this thread runs the following loop until stopWriting is called:
     * - write keep alive sequence to the server
     * - wait for 5 seconds
     */
    public void run()
        {
        writeKeepAliveLoop();
        }

    private void writeKeepAliveLoop()
        {
        // stopWriting takes effect only when this check runs again, after the current write and
        // the 5 second sleep.
        while (!stopped)
            {
            try
                {
                // A failed write does not end the loop; the next attempt follows the next sleep.
                out.write(TransportDriver.KEEP_ALIVE_SEQUENCE);
                }
            catch (IOException e)
                {
                /*
                 * do nothing, will try again
                 */
                }

            try
                {
                // An interrupt only cuts this wait short; the loop still goes on until
                // stopWriting.
                sleep(5000); // 5 sec
                }
            catch (InterruptedException e)
                {
                /*
                 * do nothing
                 */
                }
            }
        }

    public final void stopWriting()
        {
        this.stopped = true;
        }
    }

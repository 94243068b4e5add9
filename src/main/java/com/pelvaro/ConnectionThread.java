package com.pelvaro;

/**
 * The connector activation thread. This thread is used for performing asynchronous
 * tasks from outside the connection center.
 *
 */
class ConnectionThread extends Thread
{
    // The connection center required to perform the requested activity
    private final ConnectionCenter connectionCenter;

    /**
     * Construct the connector activation thread.
     *
     * @param center the connection center
     */
    ConnectionThread(ConnectionCenter center)
    {
        // Held so run() can reach the connector; the activation then happens off the caller's
        // thread.
        connectionCenter = center;
    }


    /**
     * Run the connector as a separate thread
     */
    public void run()
    {
        // Activation may block, which is why it runs on this separate thread instead of the
        // caller's.
        ConnectionCenter.getConnector(connectionCenter).activate();
    }
}

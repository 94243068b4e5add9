package com.pelvaro.client.module.vd.printer.lpr;

import java.io.IOException;

/**
 * Interface for simple LPR connections.
 */

public interface LprConnection {


    /**
     * Prepare the connection and start a print job.
     * @throws IOException if an error occurs
     */

    void start() throws IOException;


    /**
     * Send the data in the passed buffer to the LPR server.
     * @throws IOException if an error occurs
     */

    void writeData(byte [] data, int data_length) throws IOException;


    /**
     * Close the connection to the LPR server.
     * @throws IOException if an error occurs
     */


    void finish() throws IOException;


} // end of interface LprConnection

package com.pelvaro.client.module.vd.printer.LprStream;

import com.pelvaro.client.module.vd.printer.lpr.LprClient;
import com.pelvaro.client.module.vd.printer.lpr.LprConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * LprOutputStream is a ByteArrayOutputStream which writes a print file to an
 * Lpr print server when it is closed.
 */


public final class LprOutputStream extends ByteArrayOutputStream {
    private LprConnection connection;


    /**
     * Create an LPR output stream, connected to port 515 on the given server,
     * and prepare to send the given queue and name the job.
     * @param server the server to which to connect
     * @param job the name of the queue to use on the server
     * @throws IOException if a connection error occurs
     */

    public LprOutputStream(String server, String job) throws IOException {
        // The constructor opens the socket, so a connection failure surfaces here rather than at
        // close; nothing is sent until close.
        this.connection = new LprClient(server, job);

    }


    /**
     * Send the file and close the connection to the printer server.
     * @throws IOException if an error occurs during sending the data
     */

    public void close() throws IOException {
        // Order matters: the queue command and control file must be accepted before the data file,
        // and finish closes the socket, so writeData cannot follow it.
        connection.start();
        connection.writeData(buf, count);
        connection.finish();
        // Reset only runs if every step succeeded; on an exception the buffered bytes stay in
        // place.
        reset();
    }


} // end of class

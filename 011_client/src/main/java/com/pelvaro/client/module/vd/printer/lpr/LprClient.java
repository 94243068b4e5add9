package com.pelvaro.client.module.vd.printer.lpr;

import com.pelvaro.client.ClientStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;

/**
 * A socket-based "client" which connects to a single LPR print server. Other
 * methods on this object will transmit a file to the server.
 */

public final class LprClient implements LprConnection {
    private Socket socket;
    private OutputStream output;
    private InputStream input;
    private String host;
    private String queue;
    private String userName;
    private String dataFileName;
    private String controlText = "";
    private String jobId;
    private String hostName;
    private String printClass;
    private String indent;
    private String jobTitle;
    private String watchFile;
    private String linkDevice;
    private String linkFile;
    private int timeout;
    /**
     * Shared by all instances and not synchronized; starts at a random value from 100 to 998.
     */
    private static int nextJobNumber = (int) (Math.random() * 899 + 100);


    /**
     * Create a simple LprClient with default control file information, and
     * connect to port 515 on the given server.
     * @param server the server to which to connect
     * @param job the name of the queue to use on the server
     * @throws IOException if a connection error occurs
     */

    public LprClient(String server, String job) throws IOException {
        // Each letter names one control-file line, sent in this order: H host, P user, l data
        // file, U unlink data file, N data file name.
        this(server, job, "HPlUN");
    }


    /**
     * Create a simple LprClient with the given control file information, and
     * connect to port 515 on the given server.
     * @param server the server to which to connect
     * @param job the name of the queue to use on the server
     * @param format the format of the control data to send to the server
     * @throws IOException if a connection error occurs
     */

    public LprClient(String server, String job, String format) throws IOException {

        host = server;
        queue = job;

        InetAddress local;
        socket = null;
        local = InetAddress.getLocalHost();

        // Set a small timeout for replies
        timeout = 1000;

        // Get our host name from InetAddress
        // If for some reason we don't have the full name, use Anonymous
        hostName = resolveHost(local);

        // Try to connect from local ports 721-731 first. If none of them
        // can be bound, fall back to any local port.
        int port = 721;
        // Bind and security failures move on to the next local port; connect and other socket
        // errors abort at once, since a retry from another port would not help.
        while (port <= 731) {
            try {
                socket = new Socket(host, 515, local, port);
            } catch (BindException be) {
                port += 1;
                continue;
            } catch (ConnectException ce) {
                // No reason to keep trying if no one's home.
                throw ce;
            } catch (SocketException se) {
                // Something else is wrong. Again, no reason to keep
                // trying.
                throw se;
            } catch (SecurityException se) {
                // Not allowed to use this local port; try the next one.
                port += 1;
                continue;
            }
            break;
        }
        // Still null only when all eleven ports 721-731 failed to bind or were refused by the
        // security manager.
        if (socket == null) {
            try {
                socket = new Socket(host, 515);
            } catch (BindException e) {
                throw e;
            } catch (SocketException e) {
                throw e;
            } catch (SecurityException e) {
                throw e;
            }
        }
        // Option failures are ignored; the job still proceeds with the socket defaults.
        try {
            socket.setSoTimeout(timeout);
            socket.setTcpNoDelay(true);
            socket.setSoLinger(false, 0);
        } catch (SocketException ignore) {
        } catch (SecurityException ignore) {
        }

        input = socket.getInputStream();
        output = socket.getOutputStream();

        // Initialize jobID, username, datafile name, and controlText.
        // The jobID is a three-digit number from 100 to 999.
        // It wraps to 100 after reaching 999.
        jobId = String.valueOf(nextJobNumber++);
        // After using 999 the counter wraps, so job ids stay three digits: 998, 999, 100, 101.
        if (nextJobNumber >= 1000) nextJobNumber = 100;

        // Fixed user name for the control file.
        userName = "Anonymous";

        // Data file name: dfA + job number + host name.
        dataFileName = "dfA" + jobId + hostName;

        // Text to use to build the control file, including 1 letter keys
        // for contents of control-file lines
        controlText = format;
    }


    /**
     * Utility function to map from InetAddress to host name. If no name
     * can be found for an address, "Anonymous" will be returned.
     * @param address the address whose host name should be found
     * @return the host name
     */

    private String resolveHost(InetAddress address) {
        // The name is limited to 31 characters; it goes into the H line and the cfA/dfA file
        // names.
        String result = ClientStrings.getHostName(address, 31);
        if (result == null) result = "Anonymous";
        return result;
    }


    /**
     * Send a string on the socket output stream.
     * @param s string to send
     * @exception IOException if an I/O error occurs writing to the socket.
     */

    private void sendString(String s) throws IOException {
        sendBytes(s.getBytes());
    }


    /**
     * Send an array of bytes on the socket output stream.
     * @param bytes array of bytes
     * @exception IOException if an I/O error occurs writing to the socket.
     */

    private void sendBytes(byte [] bytes) throws IOException {
        output.write(bytes);
        output.flush();
    }


    /**
     * Check the reply from the server.
     * @throws IOException if disconnected or server error, specifying where.
     */
    
    private void checkReply(int where) throws IOException {
        // A zero byte means acknowledged; any other byte, or -1 at end of stream, fails the job,
        // as does a read timeout after one second.
        int c = input.read();
        if (c != 0) {
            String m = "Print server " + queue + "@" + host + " refused LPR job at stage " + where;
            throw new ProtocolException(m);
        }
    }

    /**
     * Prepare the connection and start a print job.
     * @throws IOException if an error occurs sending the queue name, or if the connection dies.
     */

    public void start() throws IOException {
        // Command 2: receive a print job on the given queue
        sendString("\002" + queue + '\n');
        checkReply(1);
        sendControlFile();
    }


    /**
     * Build a line of the LPR control output.
     */

    private String controlLine(char id) {
        // Letters not listed yield an empty string, so unknown format characters are silently
        // dropped. Fields never assigned here, such as printClass or jobTitle, appear as "null".
        switch (id) {
            case 'C': return id + printClass + '\n';
            case 'I': return id + indent + '\n';
            case 'J': return id + jobId + '\n';
            case 'L': return id + userName + '\n';
            case 'P': return id + userName + '\n';
            case 'M': return id + userName + '\n';
            case 'T': return id + jobTitle + '\n';
            case 'H': return id + hostName + '\n';
            case 'W': return id + watchFile + '\n';
            case 'S': return id + linkDevice + " " + linkFile + '\n';

            case 'f': return id + dataFileName + '\n';
            case 'l': return id + dataFileName + '\n';
            case 'p': return id + dataFileName + '\n';
            case 'd': return id + dataFileName + '\n';
            case 'n': return id + dataFileName + '\n';
            case 'N': return id + dataFileName + '\n';
            case 'U': return id + dataFileName + '\n';
            case 'c': return id + dataFileName + '\n';
            case 'o': return id + dataFileName + '\n';
            case 'r': return id + dataFileName + '\n';
            case 'g': return id + dataFileName + '\n';
            case 't': return id + dataFileName + '\n';
            case 'v': return id + dataFileName + '\n';

            default: return "";
        }
    }


    /**
     * Send a constructed LPR control file to the server. Note that entries within
     * the control file have one-character identifiers; the lines are sent in the
     * order given by the control text.
     * @throws IOException if any communication error occurs.
     */

    private void sendControlFile() throws IOException {
        // Build control filename from job number, and send filesize and name
        String name = "cfA" + jobId + hostName;
        // Size of the control file
        int byte_count = 0;

        // Build contents of control file from requested output format
        StringBuffer buffer = new StringBuffer();
        int index = 0;
        int length = controlText.length();
        while (index < length) {
            // One line per format character, so a repeated letter produces a repeated line.
            buffer.append(controlLine(controlText.charAt(index)));
            index++;
        }

        // The size is taken as the number of characters in the control file
        byte_count = buffer.length();

        // send byte count and filename
        sendString("\002" + byte_count + " " + name + '\n');
        checkReply(2);

        // send file
        sendString(buffer + "\000");
        // The trailing zero byte ends the control file and is not included in byte_count.
        checkReply(3);
    }


    /**
     * Send the data in the passed buffer to the LPR server.
     * @param data bytes to send to the printer
     * @param data_length number of bytes to actually send (may be less than data.length)
     * @throws IOException if an error occurs during send
     */

    public void writeData(byte [] data, int data_length) throws IOException {
        // Send the name and size of the data file
        sendString("\003" + String.valueOf(data_length) + " " + dataFileName + '\n');
        // The announced length is data_length, not data.length, so only the filled part of a
        // larger buffer is sent.
        checkReply(4);

        // Send the data buffer containing the data file
        output.write(data, 0, data_length);

        // Terminate the data file with a zero byte
        output.write(0);
        output.flush();
        checkReply(5);
    }


    /**
     * Close the connection to the LPR server.
     * @throws IOException if an error occurs sending to the printer server.
     */

    public void finish() throws IOException {
        // Close this job.
        input.close();
        // No reply is read after the streams are closed; the job counts as submitted once stage 5
        // is acknowledged.
        output.close();
        socket.close();

        socket = null;
        input = null;
        output = null;
    }


} // end of class LprClient

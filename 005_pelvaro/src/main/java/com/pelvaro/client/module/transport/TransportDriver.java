/*
 * Base for transport drivers. open() starts a thread that keeps pulling raw bytes through the
 * subclass's readRaw and hands each chunk to the data consumer, reporting failures to the module
 * host stored by initialize. During setup a subclass can call awaitHandshake, which reads until
 * the keep-alive byte sequence arrives and then starts a KeepAliveWriter that resends that
 * sequence every 5 seconds. close() stops the reader thread unless it is called from that thread,
 * then releases subclass resources and drops the host and consumer references. The order the code
 * relies on is initialize, setDataConsumer, open, and finally close.
 */
package com.pelvaro.client.module.transport;

import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.module.DataConsumerSettable;
import com.pelvaro.client.module.OutputChannel;
import com.pelvaro.client.module.ModuleInstance;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.ProtocolException;
import com.pelvaro.client.ModuleHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * low-level protocol support
 */
public abstract class TransportDriver implements ModuleInstance, DataConsumerSettable, OutputChannel, Runnable
    {
    private static final String logPrefix = "TransportDriver>    ";

    private final static int KEEPALIVE1 = 127;
    private final static int KEEPALIVE2 = 127;
    private final static int KEEPALIVEI = 'I';
    private final static int KEEPALIVEC = 'C';
    private final static int KEEPALIVEA = 'A';
    /**
     * Six bytes, written by KeepAliveWriter and matched by awaitHandshake; its length also sizes
     * the handshake window.
     */
    public static final byte[] KEEP_ALIVE_SEQUENCE = { (byte)KEEPALIVE1, (byte)KEEPALIVE2, (byte)KEEPALIVEI, (byte)KEEPALIVEC, (byte)KEEPALIVEA, 0 };

    /**
     * Each readRaw call asks for at most this many bytes, so one consumeData call never gets more
     * than 4240 bytes.
     */
    private static final int BUFFER_SIZE = 4240;
    private KeepAliveWriter keepAliveWriter;

    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    /**
     * CODE_6B and CODE_7B have the same values as CODE_6 and CODE_7, so a pair cannot both be case
     * labels in one switch.
     */
    public static final int CODE_6B = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_7B = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 9;
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;
    public static final int CODE_12 = 12;
    public static final int CODE_13 = 13;
    public static final int CODE_14 = 14;
    public static final int CODE_15 = 15;
    public static final int CODE_16 = 16;
    public static final int CODE_17 = 17;

    protected ModuleHost errorContext;

    private Thread driverThread;

    private DataConsumer dataConsumer;


    /**
     * Must be set before open(): run() copies the consumer once when it starts and does not see
     * later changes.
     */
    public final void setDataConsumer(DataConsumer consumer)
        {
        this.dataConsumer = consumer;
        }

    public void initialize(ModuleHost moduleHost, ProfileReader profileReader) throws ProtocolException
        {
         // used by run() to report read errors
        errorContext = moduleHost;
        }

    public final void open()
        {
        // run() executes on this new thread, so open returns at once.
        this.driverThread = new Thread(this, "TransportDriver.open");
        driverThread.start();
        }

    public final void close()
        {
        Thread me = Thread.currentThread();
        try
            {
            // Skipped when close runs on the reader thread itself, for example from inside a
            // consumer callback, so the thread is never stopped by its own call.
            if (driverThread != me && driverThread != null && driverThread.isAlive())
                {
                driverThread.stop();
                driverThread = null;
                }
            }
        catch (NullPointerException e)
            {
            }

        // Runs even when no reader thread was started, so close also works after a failed setup.
        releaseResources();
        errorContext = null;
        dataConsumer = null;
        }

    /**
     * reads data from the transport and passes it to the data consumer
     * reports an error to the module host if reading fails
     */
    public final void run()
        {
        // The local copy keeps the loop working after close() clears the field.
        DataConsumer dataConsumer = this.dataConsumer;
        byte[] buffer = new byte[BUFFER_SIZE];
        try
            {
            for (;;)
                {
                int bytes = readRaw(buffer, 0, BUFFER_SIZE);

                // -1: connection dropped, -2: stop reading
                switch (bytes)
                    {
                    case -1:
                        // Turned into an exception so that it takes the same abort path as a read
                        // failure.
                        throw new IOException("Server dropped connection");

                    case -2:
                        // Ends the thread quietly, without calling abort.
                        return;

                    default:
                        // Any other value is taken as the count read; the same buffer is reused on
                        // the next pass, so the consumer has to finish with the data before it
                        // returns.
                        dataConsumer.consumeData(buffer, 0, bytes);
                    }
                }
            }
        catch (IOException e)
            {
            // A dropped connection and any IOException thrown inside the loop both end the thread
            // here.
            errorContext.abort(16, e);
            }
        }

    /**
     * Reads raw data into the buffer. Returns the number of bytes read,
     * -1 if the server dropped the connection or -2 to stop reading.
     */
    protected abstract int readRaw(byte[] buffer, int start, int length) throws IOException;

    public abstract void connect() throws ProtocolException;

    /**
     * Releases the driver's resources; called by close().
     */
    public abstract void releaseResources();

    public abstract int getConnectionState();

    public abstract int getLastErrorCode();

    public abstract byte[] getDriverHeader();

    /**
     * Starts keep alives using the class KeepAliveWriter on the specified
     * output stream.
     */
    public final void startKeepAlive(OutputStream out)
        {
        // The writer runs on its own thread until stopKeepAlive; write failures are ignored and
        // retried on the next 5-second pass.
        keepAliveWriter = new KeepAliveWriter(out);
        keepAliveWriter.start();
        }

    /**
     * Stops the keep alive writer thread by calling stopWriting on it.
     */
    public final void stopKeepAlive()
        {
        // stopWriting only sets a flag, so the writer leaves its loop at the next check, which can
        // be up to 5 seconds later while it sleeps. Clearing the field turns a repeated call into
        // a no-op.
        if (keepAliveWriter != null)
            keepAliveWriter.stopWriting();
        keepAliveWriter = null;
        }


    protected final void awaitHandshake(InputStream in, OutputStream out) throws ProtocolException
        {
        // Sliding window holding the last six bytes read; it starts as zeros, which cannot match
        // because the sequence starts with 127.
        byte[] buffer = new byte[KEEP_ALIVE_SEQUENCE.length];
        try
            {
            for (;;)
                {
                int b = in.read();
                if (b == -1)
                    throw new IOException("end of stream");
                // Shift left one place and append the new byte: after 127, 127, 'I', 'C', 'A', 0
                // arrive in a row the window equals the sequence, and any bytes read before them
                // have been shifted out.
                System.arraycopy(buffer, 1, buffer, 0, buffer.length - 1);
                buffer[buffer.length - 1] = (byte)b;

                if (matchesKeepAlive(buffer))
                    break;
                }

            // Keep-alives start only after the handshake bytes were seen, and they go to the
            // stream given for output.
            startKeepAlive(out);
            }
        catch (IOException e)
            {
            // End of stream and any read or write error are all reported with the same
            // ProtocolException code.
            throw new ProtocolException(13);
            }
        }

    /**
     * Compares position by position and stops at the first difference; the buffer must be at least
     * as long as the sequence.
     */
    private static final boolean matchesKeepAlive(byte[] buffer)
        {
        boolean result = true;
        for (int i = 0; i < KEEP_ALIVE_SEQUENCE.length; ++i)
            {
            if (buffer[i] != KEEP_ALIVE_SEQUENCE[i])
                {
                result = false;
                break;
                }
            }

        return result;
        }


    public abstract int getModuleClass();
    public abstract int getVersionL();
    public abstract int getVersionH();
    public abstract String getModuleName();
    public abstract String getHostModuleName();
    public abstract Date getModuleDate();
    public abstract int getModuleSize();
    public abstract int getEncodingType();
    public abstract void setEncodingType(int encodingType);
    public abstract CapabilityList getCapabilityList();
    public abstract void setCapabilityList(CapabilityList capabilityList);

    public abstract void writeBytes(byte[] buffer, int position, int length) throws IOException;
    public abstract void flush() throws IOException;
    }

package com.pelvaro.client.module.td;

import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.Platform;
import com.pelvaro.client.capability.CapabilitySet;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.io.net.ip.ProxyContext;
import com.pelvaro.client.io.net.ip.ProxyDialogs;
import com.pelvaro.client.module.Configurable;
import com.pelvaro.client.module.DataSink;
import com.pelvaro.client.module.ErrorHandler;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.ModuleHandler;
import com.pelvaro.client.widgets.ProgressView;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Abstract Transport Driver -- Manages stream connection and maintains
 * control of I/O.
 */
public abstract class TransportDriver extends Thread
        implements ModuleHandler, Configurable, ErrorHandler
{
    // BUFFER_SIZE is the maximum size of data that can be
    // read at a time.
    private static final int BUFFER_SIZE = 4240;

    // ICAStatus indicates the current transport state
    public final static int STATUS_DONE = 0;    // Disconnected (user-initiated)
    public final static int STATUS_FAILED = 1;    // Disconnected (unexpected)
    public final static int STATUS_CODE_2 = 2;    // Internal error
    public final static int STATUS_CODE_3 = 3;
    public final static int STATUS_CODE_4 = 4;
    public final static int STATUS_CODE_5 = 5;
    public final static int STATUS_CODE_6 = 6;
    /**
     * Same value as STATUS_CODE_6, so the two names cannot be told apart by value.
     */
    public final static int STATUS_CODE_6_ALT = 6;
    public final static int STATUS_CODE_7 = 7;
    public final static int STATUS_CODE_7_ALT = 7;
    public final static int STATUS_CODE_8 = 8;
    public final static int STATUS_CODE_9 = 9;
    public final static int STATUS_CODE_10 = 10;
    public final static int STATUS_CODE_11 = 11;
    public final static int STATUS_CODE_12 = 12;
    public final static int STATUS_CODE_13 = 13;
    public final static int STATUS_CODE_14 = 14;
    public final static int STATUS_CODE_15 = 15;
    public final static int STATUS_CODE_16 = 16;
    public final static int STATUS_CODE_17 = 17;

    /** Destination for input bytes */
    private volatile DataSink listener;
    /**
     * Assigned when the connection opens; readInput() and negotiateHandshake() rely on it being
     * set.
     */
    protected volatile InputStream inputStream;
    /**
     * onFailure() swaps this for a DiscardingOutputStream, so writes after a failure never reach
     * the failed stream.
     */
    protected volatile OutputStream outputStream;

    /** True if {@link #shutdown(Throwable)} has been called */
    private volatile boolean closed = false;
    /** Exception that resulted in shutdown */
    private volatile Throwable failure;

    protected ProxyDialogs connectionSettings;
    protected ProgressView progressMonitor;

    /** External source of connection information */
    protected TdModuleListener profileProvider = null;

    /** Per-ICA Proxy/Security Parameter Object */
    protected ProxyContext ipSession;

    /** The local port that the TCP/IP socket is bound to */
    protected int localPort;

    /** Set by shutdown() to stop the read loop in run() */
    private boolean stopRequested = false;

    public TransportDriver()
    {
        this("ICA Transport Driver");
    }

    public TransportDriver(String name)
    {
        super(name);
    }

    public void setConnectionSettings(ProxyDialogs newSettings)
    {
        connectionSettings = newSettings;
    }

    protected ProxyDialogs getConnectionSettings()
    {
        return connectionSettings;
    }

    public ProxyContext getIpSession()
    {
        return ipSession;
    }

    public void setProgressMonitor(ProgressView monitor)
    {
        // Only allowed before start(), because the running thread reports to the monitor and
        // releases it.
        if(isAlive())
        {
            throw new IllegalThreadStateException("Attempting to set progress monitor on running TransportDriver");
        }

        progressMonitor = monitor;
    }

    public final void setListener(DataSink newListener)
    {
        this.listener = newListener;
    }

    /**
     * Establish the connection and listen for server messages.
     * All data delivered by the server is handed off to the DataSink.
     * <p/>
     * When the connection ends, the listener's
     * {@link DataSink#onClosed(int, Throwable) onClosed} method receives the
     * status and the cause. Runtime exceptions and errors are rethrown after
     * the listener has been told. Driver lifetime can be influenced from the
     * listener thread by calling {@link #shutdown(Throwable)}.
     */
    public final void run()
    {
        // Read once, because closeAndNotify() clears the field. The local copy keeps every
        // delivery going to the same sink.
        DataSink client = this.listener;
        // Reconnect is allowed when the provider enables it, or when the profile enables it after
        // connecting (see below).
        boolean allowRetransmission = (profileProvider == null) ? false : profileProvider.isReconnectEnabled();

        // The sink must be set before start(); without it the thread fails at once.
        if(client == null)
        {
            throw new IllegalStateException("Attempting to connect in uninitialized state");
        }

        try
        {
            ResourceBundle engineStrings = LocaleStrings.engineStrings;

            //
            // Connect to the server and handshake
            //

            reportProgress(10, engineStrings.getString("ENG_PROGRESS_CONNECTING"));

            openConnection();

            // One buffer is reused for the handshake and every read, so each read overwrites what
            // the sink was handed before.
            byte[] buffer = new byte[BUFFER_SIZE];

            reportProgress(50, engineStrings.getString("ENG_PROGRESS_CONTACTED_WAITING"));
            negotiateHandshake(buffer);
            reportProgress(99, engineStrings.getString("ENG_PROGRESS_ESTABLISHED"));
            // The 99% and 100% states stay on screen for 800 ms and 200 ms before the monitor
            // closes.
            Thread.sleep(800);
            reportProgress(100, engineStrings.getString("ENG_PROGRESS_ESTABLISHED"));
            Thread.sleep(200);
            releaseProgressMonitor();

            //
            // Read data from server
            //

            if(profileProvider != null)
            {
                profileProvider.onConnected();
                IcaProfile profile = profileProvider.getProfile();

                // TransportReconnectEnabled defaults to true. A false value never clears a
                // reconnect the provider already allowed.
                if(profile != null && profile.getBoolean("TransportReconnectEnabled", true))
                {
                    allowRetransmission = true;
                }
            }

            // Stops on a thread interrupt or after shutdown(); both paths end in the
            // InterruptedException handler.
            while(!interrupted() && !stopRequested)
            {
                int n = readInput(buffer, 0, BUFFER_SIZE);

                // End of stream after shutdown() counts as a normal close. Before shutdown it
                // means the server dropped the link.
                if(n < 0)
                {
                    if(closed)
                    {
                        throw new EOFException("Connection ended");
                    }
                    else
                    {
                        throw new IOException("Server dropped connection");
                    }
                }

                client.receiveData(buffer, 0, n);
            }
            // Leaving the loop is treated as a stop, so the InterruptedException branch reports
            // it.
            throw new InterruptedException();
        }
        catch(RuntimeException trouble) // Surface internal errors
        {
            // The listener gets onClosed before the rethrow, so internal errors also end the
            // session for the sink.
            closeAndNotify(STATUS_CODE_2, trouble);
            throw trouble;
        }
        catch(Error disaster) // Surface internal errors
        {
            closeAndNotify(STATUS_CODE_2, disaster);
            throw disaster;
        }
        catch(InterruptedException stopping)
        {
            // after an explicit shutdown, report the cause recorded there
            closeAndNotify(STATUS_DONE, closed ? failure : stopping);
        }
        catch(EOFException normal)
        {
            // proper shutdown if connect ends
            closeAndNotify(STATUS_DONE, (Throwable) null);
        }
        catch(IOException trouble)
        {
            // A cause recorded by shutdown() takes precedence over the I/O error it led to. A null
            // cause is reported as STATUS_DONE.
            Throwable error;

            if(closed)
            {
                error = failure;
            }
            else
            {
                // Retried only if reconnect is enabled and the subclass accepts this error in
                // shouldRetry().
                boolean doRetry = allowRetransmission && shouldRetry(trouble);

                if(doRetry)
                {
                    releaseProgressMonitor();
                    // The listener then receives a ReconnectException wrapping the original error,
                    // with STATUS_FAILED.
                    error = new ReconnectException(trouble);
                }
                else
                {
                    error = trouble;
                }
            }
            closeAndNotify((error == null) ? STATUS_DONE : STATUS_FAILED, error);
        }
        catch(Exception problem)
        {
            // Anything else is bad!
            closeAndNotify(STATUS_FAILED, problem);
        }
        finally
        {
            // Runs on every path, so the progress view is closed even when connecting or the
            // handshake fails.
            releaseProgressMonitor();
        }

    } // run()

    //-------------------------------------------------------------------------
    // Connection Progress Reporting
    //-------------------------------------------------------------------------

    /**
     * Reports connection progress and a message to the progress monitor, if any.
     */
    protected void reportProgress(int amount, String message)
    {
        // After releaseProgressMonitor() the field is null and further reports are dropped.
        if(progressMonitor == null)
        {
            return;
        }

        progressMonitor.setProgress(amount, message);
    }

    /**
     * Reports a status message to the progress monitor, if any.
     */
    protected void reportStatus(String message)
    {
        if(progressMonitor == null)
        {
            return;
        }

        progressMonitor.setMessage(message);
    }

    private void releaseProgressMonitor()
    {
        if(progressMonitor == null)
        {
            return;
        }

        progressMonitor.close();
        // Cleared after close, so a second release, as in run()'s finally block, does nothing.
        progressMonitor = null;
    }

    //-------------------------------------------------------------------------
    // Subclass Extension
    //-------------------------------------------------------------------------

    /** Whether a failed connection is worth a reconnect attempt */
    protected abstract boolean shouldRetry(Throwable error);

    /** Open and prepare to send and receive data */
    protected abstract void openConnection() throws IOException;

    public abstract int getOutBufferLength();

    public abstract int getMaxPacketSize();

    public abstract byte[] getAddressHeader();

    public abstract boolean isSecure();

    public abstract void applyOutBufferLength();

    public int getLocalPort()
    {
        return localPort;
    }

    public abstract void configure(IcaProfile profile) throws ModuleException;

    public abstract void setCapability(CapabilitySet capability);

    public abstract CapabilitySet getCapability();

    public abstract void setStatus(int status);

    public abstract int getStatus();

    public abstract int getModuleState();

    public abstract Date getTimestamp();

    public abstract String getHelpText();

    public abstract String getFileName();

    public abstract String getModuleName();

    public abstract int getFlags();

    public abstract int getModulePriority();

    public abstract int getKind();

    //-------------------------------------------------------------------------
    // Data Handling
    //-------------------------------------------------------------------------

    /**
     * Reads from the input stream. Where the platform needs it, polls first
     * until data is available and reads no more than that.
     *
     * @return number of bytes read, or -1 at end of stream
     * @throws IOException
     */
    protected final int readInput(byte[] buffer, int position, int maxLength) throws IOException, InterruptedException
    {
        int size;

        // On such platforms the read never blocks. It polls every 20 ms and reads at most what
        // available() reports; shutdown()'s interrupt ends the wait with InterruptedException.
        if(Platform.needsPlatformWorkaround())
        {
            while((size = inputStream.available()) <= 0)
            {
                synchronized(this)
                {
                    wait(20);
                }
            }

            maxLength = Math.min(size, maxLength);
        }

        // Returns -1 at end of stream, which run() turns into EOFException or IOException.
        return(inputStream.read(buffer, position, maxLength));
    }

    /**
     * Writes data to the server
     *
     * @param buffer - the bytes to send
     * @param offset - the starting offset in the buffer
     * @param length - the number of bytes to send
     */
    public final synchronized void writeData(byte buffer[], int offset, int length)
    {
        try
        {
            // Shares the object lock with onFailure(), so the stream cannot be swapped in the
            // middle of a write.
            outputStream.write(buffer, offset, length);
        }
        catch(IOException error)
        {
            // Write errors are not thrown to the caller; they shut the driver down instead.
            onFailure(error);
        }
    }

    public final void flush()
    {
        try
        {
            outputStream.flush();
        }
        catch(IOException error)
        {
            onFailure(error);
        }
    }

    /**
     * Order matters. The discarding stream goes in first so later writes skip the failed stream.
     * shutdown() then records the cause before the old stream is flushed and closed, and errors
     * from the flush or close are ignored.
     */
    public synchronized void onFailure(Throwable trouble)
    {
        OutputStream oldOutput = this.outputStream;

        this.outputStream = new DiscardingOutputStream();

        shutdown(trouble);

        if(oldOutput != null)
        {
            try
            {
                oldOutput.flush();
            }
            catch(IOException ignored)
            {
            } // ignored

            try
            {
                oldOutput.close();
            }
            catch(IOException ignored)
            {
            } // ignored
        }
    }

    /**
     * The listener is cleared first, so reportError() stops reaching it and a second call notifies
     * nobody.
     */
    private synchronized void closeAndNotify(int status, Throwable trouble)
    {
        DataSink client = this.listener;
        InputStream streamBeingClosed = inputStream;
        listener = null;

        try
        {
            if(streamBeingClosed != null)
            {
                streamBeingClosed.close();
            }
        }
        catch(IOException tooLate)
        {
            // A close failure reaches the listener through onError before onClosed.
            if(client != null)
            {
                client.onError(tooLate);
            }
        }

        if(client != null)
        {
            client.onClosed(status, trouble);
        }
    }

    //-------------------------------------------------------------------------
    // Error Handling
    //-------------------------------------------------------------------------

    /**
     * Passes an error to the listener, if any.
     */
    protected synchronized void reportError(Throwable trouble)
    {
        if(listener != null)
        {
            listener.onError(trouble);
        }
    }

    /**
     * Marks the driver closed, records the cause and, if the reading thread
     * is running, interrupts it.
     */
    public void shutdown(Throwable trouble)
    {
        // Only the first call counts, so its cause is the one run() reports.
        if(closed)
        {
            return;
        }

        closed = true;
        failure = trouble;

        //---------------------------------------------------------------------
        // If we are running, interrupt so that we break out of the read loop.
        //---------------------------------------------------------------------

        if(isAlive())
        {
            // The interrupt wakes a wait() or sleep() in the reading thread, and the flag stops
            // the read loop even if the interrupt status is cleared.
            interrupt();

            stopRequested = true;
        }
    }

    //-------------------------------------------------------------------------
    // Setup
    //-------------------------------------------------------------------------

    /**
     * Exchanges the ICA detect string with the server and hands the first
     * reply that is not the detect string to the listener.
     */
    private void negotiateHandshake(byte[] buffer) throws Exception
    {
        int n = detectSignature.length;
        DataSink client = this.listener;

        // The server speaks first, and its opening bytes must match the detect string.
        if(readInput(buffer, 0, n) < 0)
        {
            throw new EOFException();
        }

        if(!isDetectString(buffer))
        {
            throw new ProtocolException("Server did not send ICA detect string");
        }

        String note = LocaleStrings.engineStrings.getString("ENG_PROGRESS_CONTACTED");
        reportProgress(60, note);

        while(true)
        {
            // Send the detect string, then wait up to 10 half-second intervals
            // for a reply before sending it again
            writeData(detectSignature, 0, n);

            // i counts only polls that found too little data. Reads that return the detect string
            // again do not advance it, so repeated echoes keep this loop reading.
            for(int i = 0; i < MAX_RETRY_COUNT; )
            {
                int size = inputStream.available();

                if(size < n)
                {
                    Thread.sleep(RETRY_DELAY_MS);
                    i++;

                    continue;
                }

                int count = readInput(buffer, 0, n);

                if(count < 0)
                {
                    throw new EOFException();
                }

                reportProgress(65, note);

                if(!isDetectString(buffer))
                {
                    reportProgress(70, note);
                    // The first reply that is not the detect string is protocol data, so it goes
                    // to the listener instead of being dropped.
                    client.receiveData(buffer, 0, count);

                    return;
                }
            }
        }
    }

    private static final int DETECT_POLL_LIMIT = 20;
    /**
     * Sent to the server and expected back byte for byte; isDetectString() compares every byte.
     */
    private static final byte detectSignature[] =
            {
                    (byte) 0x7f, (byte) 0x7f,
                    (byte) 0x49, (byte) 0x43,
                    (byte) 0x41, (byte) 0x00
            };

    /**
     * The buffer must hold at least detectSignature.length bytes.
     */
    private static boolean isDetectString(byte[] buffer)
    {
        int i = 0;

        for(; i < detectSignature.length; i++)
        {
            if(buffer[i] != detectSignature[i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * With MAX_RETRY_COUNT of 10, the handshake waits up to 5000 ms before resending the detect
     * string.
     */
    private static final int RETRY_DELAY_MS = 500;
    private static final int MAX_RETRY_COUNT = 10;

    public void setProfileProvider(TdModuleListener provider)
    {
        profileProvider = provider;
    }
}

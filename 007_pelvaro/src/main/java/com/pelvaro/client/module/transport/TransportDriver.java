package com.pelvaro.client.module.transport;

import com.pelvaro.client.ResourceLocator;
import com.pelvaro.client.Ui.StatusSink;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.ByteStream;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.ModuleHandle;
import com.pelvaro.client.module.WriteStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * A transport driver manages the byte-level connection with a server.  It
 * owns its input and output streams and runs as its own thread, reading the
 * input stream and passing the data to its data consumer.
 */
public abstract class TransportDriver extends Thread
    implements ModuleHandle, ByteStream, WriteStream
{
    /* === Result codes for purposes of this interface === */

    public static final int CODE_0 = 0;

    public static final int CODE_1 = 1;

    public static final int CODE_2 = 2;

    public static final int CODE_3 = 3;

    public static final int CODE_4 = 4;

    public static final int CODE_5 = 5;

    public static final int CODE_6     = 6;

    /** Alternate name for result code 6. */
    public static final int CODE_6_ALT = 6;

    public static final int CODE_7     = 7;

    /** Alternate name for result code 7. */
    public static final int CODE_7_ALT = 7;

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

    /* === Members === */

    /** Stream for reading inbound data. */
    protected volatile InputStream  inputStream;

    /** Stream for writing outbound data. */
    protected volatile OutputStream outputStream;

    /** Target for data consumed from the input stream. */
    private volatile DataConsumer   dataConsumer;

    /** True once the connection has been marked ended, false otherwise. */
    private volatile boolean        ended = false;

    /** Describes exception that killed communications, or null if none (or indeterminate). */
    private volatile Throwable      failure;

    /**
     * Cleared once dismissed; setProgressMonitor refuses changes while the thread is alive.
     */
    protected StatusSink statusSink;

    /* === Constants === */

    /** Size of transport read buffer. */
    private final static int BUFFER_SIZE = 4240;

    /** Number of milliseconds to wait for data on a fruitless polling attempt. */
    private final static int POLL_MILLIS = 500;

    /** Number of polling attempts to be made before resending the detect string. */
    private final static int MAX_POLLS = 10;

    /*
     * Must be constructed as a name-specifying runnable thread instance.
     */
    public TransportDriver() {
        this("ICA Transport Driver");
    }

    public TransportDriver(final String threadRepresentation) {
        super(threadRepresentation);
    }

    /*
     * Need to be able to set this prior to transport driver running (and
     * dismiss it when this happens, as well as if the transport driver
     * terminates prematurely).
     */
    public void setProgressMonitor(final StatusSink statusSink) {
        // The monitor may only be set before the thread starts, since run reads and releases it on
        // the thread itself.
        if (isAlive()) {
            throw new IllegalThreadStateException("Attempting to set progress monitor on running TransportDriver");
        }
        this.statusSink = statusSink;
    }

    /**
     * Sets the input data consumer.
     */
    public final void setDataConsumer(final DataConsumer consumer) {
        this.dataConsumer = consumer;
    }

    /**
     * Opens the connection, performs the handshake and then reads the input
     * stream in a loop, passing the data to the data consumer.  Returns upon
     * end of stream, or upon encountering a read error.
     */
    public final void run() {
        // The consumer is read once; closeAndNotify later sets the field to null, so the loop
        // keeps using this copy.
        final DataConsumer consumer = dataConsumer;
        if (consumer == null) {
            throw new IllegalStateException("Attempting to connect in uninitialized state");
        }
        try {
            final ResourceBundle strings = ResourceLocator.engineStrings;
            reportProgress(10, strings.getString("ENG_PROGRESS_CONNECTING"));
            openConnection();
            final byte[] buffer = new byte[BUFFER_SIZE];
            reportProgress(50, strings.getString("ENG_PROGRESS_CONTACTED_WAITING"));
            performHandshake(buffer);
            reportProgress(99, strings.getString("ENG_PROGRESS_ESTABLISHED"));
            // These pauses keep the 99 and 100 percent progress messages visible briefly before
            // the monitor is dismissed.
            sleep(800);
            reportProgress(100, strings.getString("ENG_PROGRESS_ESTABLISHED"));
            sleep(200);
            releaseProgressMonitor();             // no-op if already released
            while (true) {
                // markEnded interrupts this thread; checking here stops the loop even when a read
                // returns data promptly.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                final int nread = readAvailable(buffer, 0, BUFFER_SIZE);
                if (nread < 0) {
                    // A closed stream after markEnded counts as an orderly end, reported with
                    // CODE_0 by the EOFException branch.
                    if (ended) {
                        throw new java.io.EOFException("Connection ended");
                    }
                    throw new IOException("Server dropped connection");
                }
                consumer.consumeData(buffer, 0, nread);
            }
    	} catch (RuntimeException ex) {
    		ex.printStackTrace();
    		closeAndNotify(CODE_2, ex);
    		// Runtime exceptions and errors are reported to the consumer as CODE_2 and then
    		// rethrown so the thread still dies with them.
    		throw ex;
    	} catch (Error ex) {
    		ex.printStackTrace();
    		closeAndNotify(CODE_2, ex);
    		throw ex;
        } catch (InterruptedException ex) {
            // When the interrupt came from markEnded, the recorded failure, possibly null, is
            // reported instead of the interrupt itself.
            closeAndNotify(CODE_0, ended ? failure : ex);
        } catch (java.io.EOFException ex) {
            closeAndNotify(CODE_0, null);
        } catch (IOException ex) {
            // After markEnded, a read error is the expected result of closing, so the recorded
            // failure decides between CODE_0 and CODE_1.
            final Throwable error = ended ? failure : ex;
            closeAndNotify(error == null ? CODE_0 : CODE_1, error);
        } catch (Exception ex) {
            closeAndNotify(CODE_1, ex);
        } finally {
            releaseProgressMonitor();             // no-op if already released
        }
    }

    protected void reportProgress(final int percent, final String message) {
        if (statusSink == null) return;
        statusSink.setStatus(percent, message);
    }

    private synchronized void releaseProgressMonitor() {
        if (statusSink == null) return;
        statusSink.dismiss();
        statusSink = null;
    }

    /**
     * Reads from the input stream.  On some platforms this first waits until
     * data is available and then reads no more than what is available.
     */
    protected final int readAvailable(final byte[] dst, final int offset,
                                      int bytesWanted)
        throws IOException, InterruptedException
    {
        // Some platforms need polling until data is available
        if (com.pelvaro.client.util.PlatformInfo.isLegacyWindowsOrHpUx()) {
            int bytesAvailable;
            // Waits in 1000 ms steps until bytes are available, then reads at most that many, so
            // the read will not block on these platforms.
            while ((bytesAvailable = inputStream.available()) <= 0) {
                synchronized (this) {
                    wait(WAIT_MILLIS);
                }
            }
            // readAvailable() must never return > bytesWanted
            bytesWanted = Math.min(bytesAvailable, bytesWanted);
        }
        return inputStream.read(dst, offset, bytesWanted);
    }

    /**
     * Writes data to the remote party.
     */
    public final synchronized void writeBytes(final byte[] data, final int offset, final int length)
    {
        try {
            outputStream.write(data, offset, length);
        } catch (IOException e) {
            // A failed write shuts down the output side and marks the connection ended instead of
            // throwing to the caller.
            endWriting(e);
        }
    }

    /**
     * Flushes the output side of the connection.
     */
    public final void flush() {
        try {
            outputStream.flush();
        } catch (IOException e) {
            endWriting(e);
        }
    }

    /**
     * Stops the writing to the connection.
     */
    public synchronized void endWriting(final Throwable error) {
        // The old stream is replaced first so writers arriving later reach the null stream, not
        // the one being closed.
        final OutputStream targetOrNull = outputStream;
        outputStream = new NullOutputStream();
        markEnded(error);
        if (targetOrNull != null) {
            try { targetOrNull.flush(); } catch (IOException e) { }
            try { targetOrNull.close(); } catch (IOException e) { }
        }
    }

    /**
     * Closes the connection and notifies the upper layer before returning.
     */
    private synchronized void closeAndNotify(final int resultCode, final Throwable error) {
        // Clearing the consumer before notifying means endConsuming is delivered at most once even
        // if this runs again.
        final DataConsumer consumerOrNull = dataConsumer;
        final InputStream  inputOrNull    = inputStream;
        dataConsumer = null;
        try { if (inputOrNull != null) inputOrNull.close(); } catch (IOException e) { }
        if (consumerOrNull != null) {
            consumerOrNull.endConsuming(resultCode, error);
        }
    }

    /**
     * Marks the connection as ended, records the error (which may be null)
     * and interrupts the reading thread.
     */
    public void markEnded(final Throwable error) {
        // Only the first call records the failure; later calls, including those with a different
        // error, are ignored.
        if (ended) return;
        ended = true;
        failure = error;
        // Interrupting wakes the reader from wait or sleep so run can exit.
        if (isAlive()) { interrupt(); }
    }

    /**
     * Performs a handshake such that the server has confidence it's
     * talking to this client, and visa versa.
     */
    private void performHandshake(final byte[] buffer) throws Exception {
        final int detectStringLen = DETECT_STRING.length;
        final DataConsumer consumer = dataConsumer;
        // The server must speak first with the detect string; anything else is a protocol error.
        if (readAvailable(buffer, 0, detectStringLen) < 0) {
            throw new java.io.EOFException();
        }
        if (!matchesDetectString(buffer)) {
            throw new java.net.ProtocolException("Server did not send ICA detect string");
        }
        final String contactedMessage = ResourceLocator.engineStrings.getString("ENG_PROGRESS_CONTACTED");
        reportProgress(60, contactedMessage);
        while (true) {
            // The client answers with the same string and repeats it after every 10 polls of 500
            // ms, about 5 seconds, without data.
            writeBytes(DETECT_STRING, 0, detectStringLen);
            for (int pollCount = 0; pollCount < MAX_POLLS; ) {
                // Replies that still match the detect string are read and dropped; the first other
                // block of detect-string length is the start of real data.
                if (inputStream.available() >= detectStringLen) {
                    final int nread = readAvailable(buffer, 0, detectStringLen);
                    if (nread < 0) {
                        throw new java.io.EOFException();
                    }
                    reportProgress(65, contactedMessage);
                    if (!matchesDetectString(buffer)) {
                        reportProgress(70, contactedMessage);
                        // The non-matching block is already session data, so it is passed to the
                        // consumer rather than lost.
                        consumer.consumeData(buffer, 0, nread);
                        return;
                    }
                } else {
                    Thread.sleep(POLL_MILLIS);
                    pollCount++;
                }
            }
        }
    }

    /**
     * Compares only the first six bytes; the buffer must hold at least that many.
     */
    private static boolean matchesDetectString(final byte[] buffer) {
        for (int i = 0; i < DETECT_STRING.length; i++) {
            if (buffer[i] != DETECT_STRING[i]) {
                return false;
            }
        }
        return true;
    }

    /** ICA client detect string constant. */
    private static final byte[] DETECT_STRING = { (byte) 0x7F, (byte) 0x7F,
                                                  (byte) 0x49, (byte) 0x43,
                                                  (byte) 0x41, (byte) 0x00 };

    private final static int WAIT_MILLIS = 1000;

    /**
     * Opens connection for reading and writing.  After successful completion,
     * the data streams have been initialized.
     */
    protected abstract void openConnection() throws IOException;

    /**
     * Returns the priority of this transport driver.
     */
    public abstract int getTransportPriority();

    /**
     * Returns the flags of this transport driver.
     */
    public abstract int getFlags();

    /**
     * Returns the address of the connection.
     */
    public abstract byte[] getAddress();

    /**
     * Returns true if connection has been established, false otherwise.
     */
    public abstract boolean isConnected();

    /**
     * Closes connection without notifying upper layer.
     */
    public abstract void close();

    public abstract void initialize(final IcaProfile icaProfile) throws ModuleException;

    public abstract int getModuleClass();

    public abstract int getVersionL();

    public abstract int getVersionH();

    public abstract String getDisplayName();

    public abstract String getModuleName();

    public abstract String getHostModuleName();

    public abstract Date getModuleDate();

    public abstract int getModuleSize();

    public abstract int getEncodingType();

    public abstract void setEncodingType(final int encodingType);

    public abstract CapabilityList getCapabilityList();

    public abstract void setCapabilityList(final CapabilityList capabilityList);

}

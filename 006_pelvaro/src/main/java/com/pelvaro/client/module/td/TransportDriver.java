/*
 * Base transport that runs on its own thread: run() calls the subclass's connect(), exchanges a
 * detect string with the server, then loops reading inputStream and handing each block to the
 * TransportListener. setListener must be called before run(), and the progress monitor must be set
 * before the driver is running. Every way out of run() goes through notifyClosed, which closes the
 * input stream, reports a reason and an error to the listener, and sends a session state event.
 * Write errors do not propagate to the caller; abortWith and markFailed record the failure in
 * closed and failure, so run() reports that failure instead of the I/O error it causes.
 */
package com.pelvaro.client.module.td;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.LocaleResources;
import com.pelvaro.client.browse.BrowseException;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.io.net.ip.ProxyConfiguration;
import com.pelvaro.client.io.net.ip.ProxyDialogs;
import com.pelvaro.client.module.BaseModule;
import com.pelvaro.client.module.ConnectionModule;
import com.pelvaro.client.module.ModuleInfo;
import com.pelvaro.client.module.SettingsWriter;
import com.pelvaro.client.module.TransportListener;
import com.pelvaro.client.session.SessionState;
import com.pelvaro.client.session.SessionStateListener;
import com.pelvaro.client.widgets.CancelableWindow;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.util.ResourceBundle;

public abstract class TransportDriver extends BaseModule implements
		SettingsWriter, ConnectionModule {

	private static final int BUFFER_SIZE = 4240;

	public static final int STATE_0 = 0;
	public static final int STATE_1 = 1;
	public static final int STATE_2 = 2;
	public static final int STATE_3 = 3;
	public static final int STATE_4 = 4;
	public static final int STATE_5 = 5;

	public static final int STATE_6 = 6;
	public static final int STATE_6_ALT = 6;
	public static final int STATE_7 = 7;
	public static final int STATE_7_ALT = 7;

	public static final int STATE_8 = 8;
	public static final int STATE_9 = 9;
	public static final int STATE_10 = 10;
	public static final int STATE_11 = 11;
	public static final int STATE_12 = 12;
	public static final int STATE_13 = 13;
	public static final int STATE_14 = 14;
	public static final int STATE_15 = 15;
	public static final int STATE_16 = 16;
	public static final int STATE_17 = 17;

	/**
	 * volatile, so run() sees a listener set from another thread; run() reads it into a local
	 * variable once at the start.
	 */
	private volatile TransportListener listener;

	protected volatile InputStream inputStream;
	protected volatile OutputStream outputStream;

	/**
	 * Set together with failure by the first markFailed call only; once it is set, run() reports
	 * the recorded failure instead of the read error.
	 */
	private volatile boolean closed = false;
	private volatile Throwable failure;

	protected ProxyDialogs connection;
	protected SessionStateListener stateListener;
	protected CancelableWindow progressMonitor;
	protected InputEventListener session = null;
	protected ProxyConfiguration proxyConfiguration;
	protected int connectionId;
	/** Failure of the server lookup by ICA browsing, if any. */
	protected BrowseException browseFailure = null;

	/**
	 * Set by markFailed while the driver is running, so the read loop ends after the read that is
	 * in progress.
	 */
	private boolean stopRequested = false;
	private static final int POLL_INTERVAL_MS = 20;

	/**
	 * This is sent and expected byte for byte during detectProtocol; matchesDetect compares all
	 * six bytes.
	 */
	private static final byte icaDetectString[] = { 127, (byte) 127, 73, 67,
			65, 0 };

	private static final int RETRY_DELAY_MS = 500;

	/**
	 * Combined with RETRY_DELAY_MS, at most 10 waits of 500 ms, 5 seconds in all, pass before the
	 * detect string is sent again.
	 */
	private static final int MAX_RETRIES = 10;

	protected TransportDriver(ModuleInfo pi, String description) {
		super(pi, description);
	}

	public void setProxyDialogs(ProxyDialogs connection) {
		this.connection = connection;
	}

	protected ProxyDialogs getConnection() {
		return connection;
	}

	public ProxyConfiguration getIpConnector() {
		return proxyConfiguration;
	}

	/**
	 * Only one state listener may ever be installed; a second call throws, even if it passes the
	 * same listener.
	 */
	public void setStateListener(SessionStateListener connectionListener) {
		if (stateListener != null) {
			throw new IllegalStateException();
		}
		this.stateListener = connectionListener;
	}

	public void setProgressMonitor(CancelableWindow progressMonitor) {
		if (isRunning()) {
			throw new IllegalThreadStateException(
					"Attempting to set progress monitor on running "
							+ "TransportDriver");
		}
		this.progressMonitor = progressMonitor;
	}

	public final void setListener(TransportListener listener) {
		this.listener = listener;
	}

	/**
	 * Thread body. It reports progress at 10, 50, 99 and 100 percent, runs the handshake, and then
	 * relays data until the stream ends. Each exception type maps to a close reason: 0 for a
	 * normal end, 1 for a failure and 2 for an unchecked error.
	 */
	public final void run() {
		TransportListener listener = this.listener;
		// The starting value comes from the session; after connecting, the profile flag can switch
		// reconnect on but never off.
		boolean reconnect = (session == null) ? false : session.isReconnectEnabled();
		if (listener == null) {
			throw new IllegalStateException(
					"Attempting to connect in uninitialized state");
		}

		try {
			ResourceBundle bundle = LocaleResources.engineStrings;
			reportProgress(10, bundle.getString("ENG_PROGRESS_CONNECTING"));

			// establish connection
			connect();

			// wait for the ICA detect string
			byte[] buffer = new byte[BUFFER_SIZE];
			reportProgress(50,
					bundle.getString("ENG_PROGRESS_CONTACTED_WAITING"));
			detectProtocol(buffer);
			reportProgress(99, bundle.getString("ENG_PROGRESS_ESTABLISHED"));
			// The two sleeps keep the 99% and 100% states on the monitor for 800 ms and 200 ms
			// before releaseProgress closes it.
			Thread.sleep(800);

			// hide progress when connected
			reportProgress(100, bundle.getString("ENG_PROGRESS_ESTABLISHED"));
			Thread.sleep(200);
			releaseProgress();

			// read reconnect settings
			if (session != null) {
				session.onConnected();
				IcaProfile profile = session.getProfile();
				// The key defaults to true, so a profile without TransportReconnectEnabled enables
				// reconnect.
				if ((profile != null)
						&& profile.getBoolean("TransportReconnectEnabled", true)) {
					reconnect = true;
				}
			}

			// Leaving the loop by an interrupt or by stopRequested throws InterruptedException, so
			// both cases share one close path.
			while (!Thread.interrupted() && !stopRequested) {
				int length = readData(buffer, 0, buffer.length);
				// A negative count means end of stream; after our own markFailed this is a clean
				// EOF, otherwise the server dropped the connection.
				if (length < 0) {
					if (closed) {
						throw new EOFException("Connection ended");
					}
					throw new IOException("Server dropped connection");
				}
				listener.receiveData(buffer, 0, length);
			}
			throw new InterruptedException();
		} catch (RuntimeException e) {
			// Unchecked errors are reported with reason 2 and then rethrown to the thread.
			notifyClosed(2, e);
			throw e;
		} catch (Error e) {
			notifyClosed(2, e);
			throw e;
		} catch (InterruptedException e) {
			// An interrupt that follows a recorded failure reports that failure, still with reason
			// 0.
			notifyClosed(0, (closed) ? failure : e);
			return;
		} catch (EOFException e) {
			// This is the normal way to signal disconnection
			notifyClosed(0, (Throwable) null);
			return;
		} catch (IOException e) {
			Throwable error;
			// The order of checks decides which error is reported: a recorded failure first, then
			// a failed server lookup, then a recoverable error wrapped for reconnect, and
			// otherwise the raw exception. A null recorded failure gives reason 0.
			if (closed) {
				error = failure;
			} else if (browseFailure != null) {
				// server lookup failed, report its error instead
				error = browseFailure;
			} else if (reconnect && isRecoverable(e)) {
				releaseProgress();
				error = new RecoverableConnectionException(e);
			} else {
				error = e;
			}
			notifyClosed((error == null) ? 0 : 1, error);
			return;
		} catch (Exception e) {
			// Checked exceptions other than I/O, such as ones from connect(), are reported with
			// reason 1 and not rethrown.
			notifyClosed(1, e);
		} finally {
			// This can run more than once safely, because releaseProgress sets progressMonitor to
			// null after closing it.
			releaseProgress();
		}
	}

	protected void reportProgress(int percent, String message) {
		if (progressMonitor == null) {
			return;
		}
		progressMonitor.setProgress(percent, message);
	}

	protected void reportMessage(String message) {
		if (progressMonitor == null) {
			return;
		}
		progressMonitor.setMessage(message);
	}

	private void releaseProgress() {
		if (progressMonitor == null)
			return;
		progressMonitor.close();
		progressMonitor = null;
	}

	/**
	 * Returns whether a connection that failed with the given error may be
	 * reported as recoverable when transport reconnect is enabled.
	 */
	protected abstract boolean isRecoverable(Throwable e);

	/**
	 * With polled reads, the method waits on this object's monitor in 20 ms steps until bytes are
	 * available, and it caps the read at that count so read() does not block; only an interrupt
	 * ends the wait without data.
	 */
	protected final int readData(byte[] buffer, int offset, int length)
			throws IOException, InterruptedException {
		int reclen = length;

		if (ClientFlags.usePolledReads()) {
			int available;
			while ((available = inputStream.available()) <= 0) {
				synchronized (this) {
					wait(POLL_INTERVAL_MS);
				}
			}

			reclen = Math.min(available, length);
		}
		return inputStream.read(buffer, offset, reclen);
	}

	/**
	 * I/O errors are not thrown to the caller; they go to abortWith, which records the failure for
	 * run() to report.
	 */
	public final synchronized void writeData(byte data[], int offset, int length) {
		try {
			outputStream.write(data, offset, length);
		} catch (IOException e) {
			abortWith(e);
		}
	}

	public final void flushOutput() {
		try {
			outputStream.flush();
		} catch (IOException e) {
			abortWith(e);
		}
	}

	public synchronized void abortWith(Throwable e) {
		// The stream is swapped before the old one is closed, so later writeData and flushOutput
		// calls no longer reach the failed stream; errors from flushing or closing it are ignored.
		OutputStream outputStream_ = outputStream;
		outputStream = new ClosedOutputStream();
		markFailed(e);
		if (outputStream_ != null) {
			try {
				outputStream_.flush();
			} catch (IOException e1) {
			}
			try {
				outputStream_.close();
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * The input stream is closed while holding the lock, but onClosed runs outside it so the
	 * listener can call back into this driver; an error while closing goes to onError first.
	 */
	private void notifyClosed(int reason, Throwable error) {
		TransportListener listener;
		synchronized (this) {
			listener = this.listener;

			InputStream inputStream_ = inputStream;
			try {
				if (inputStream_ != null) {
					inputStream_.close();
				}
			} catch (IOException e) {
				if (listener != null) {
					listener.onError(e);
				}
			}
		}
		if (listener != null) {
			listener.onClosed(reason, error);
		}
		notifyStateChanged();
	}

	private void notifyStateChanged() {
		if (stateListener == null) {
			return;
		}
		SessionState evt = new SessionState(this, 0);
		stateListener.onSessionStateChanged(evt);
	}

	protected synchronized void notifyError(Throwable error) {
		if (listener != null) {
			listener.onError(error);
		}
	}

	/**
	 * Only the first failure is kept; later calls return at once, so failure always names the
	 * original cause.
	 */
	public void markFailed(Throwable e) {
		if (closed) {
			return;
		}
		closed = true;
		this.failure = e;
		if (isRunning()) {
			stopRunning();
			stopRequested = true;
		}
	}

	/**
	 * Reads the server's detect string and requires an exact match, then sends the same string and
	 * reads six-byte blocks until something other than the detect string arrives. That first block
	 * is handed to the listener so no protocol data is lost. If no data arrives during the retry
	 * waits, the string is sent again with no limit. A socket error during the first read is
	 * rethrown as a ConnectException.
	 */
	private void detectProtocol(final byte[] buffer) throws Exception {
		final int detectLength = icaDetectString.length;
		TransportListener listener = this.listener;
		try {
			int length = readData(buffer, 0, detectLength);
			if (length < 0) {
				throw new EOFException();
			}
			if (!matchesDetect(buffer)) {
				throw new ProtocolException("Server did not send ICA detect string");
			}
		} catch (java.net.SocketException e) {
			throw new ConnectException("ICA protocol detection failed");
		}

		ResourceBundle b = LocaleResources.engineStrings;
		String message = b.getString("ENG_PROGRESS_CONTACTED");
		reportProgress(60, message);

		while (true) {
			writeData(icaDetectString, 0, detectLength);
			// only waits for data count as retries; repeated detect strings are skipped
			RETRY: for (int i = 0; i < MAX_RETRIES;) {
				if (inputStream.available() < detectLength) {
					Thread.sleep(RETRY_DELAY_MS);
					i++;
					continue RETRY;
				}

				int length = readData(buffer, 0, detectLength);

				if (length < 0) {
					throw new EOFException();
				}
				reportProgress(65, message);
				if (!matchesDetect(buffer)) {
					reportProgress(70, message);
					listener.receiveData(buffer, 0, length);
					return;
				}
			}
		}
	}

	/**
	 * Compares the first six bytes of the buffer against the detect string.
	 */
	private static boolean matchesDetect(final byte[] buffer) {
		for (int i = 0; i < icaDetectString.length; i++) {
			if (buffer[i] != icaDetectString[i]) {
				return false;
			}
		}
		return true;
	}

	public void setConnection(InputEventListener proto) {
		this.session = proto;
	}

	protected abstract void connect() throws IOException;

	public abstract int getBufferLength();

	public abstract int getTransportType();

	public abstract byte[] getAddressBytes();

	public abstract boolean isCompressed();

	public abstract int getEncryptionFlags();

	public abstract void resetBuffer();

	public int getConnectionId() {
		return connectionId;
	}
}

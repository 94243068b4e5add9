/*
 * Base class for a connection that opens through the subclass's openConnection, runs the ICA
 * detect handshake, then reads the input in a loop and hands each block to the InboundSink set by
 * setNext. Outgoing chunks are written and flushed straight to the output stream. A write error
 * swaps in a DiscardOutputStream and calls closeWithCause, which records the cause and stops the
 * read loop. Every way out of run ends in closeWith, which closes the input, reports a state and
 * cause to the listener and notifies the session. setNext must be called before run.
 */
package com.pelvaro.client.module.td;

import com.pelvaro.client.module.Chainable;
import com.pelvaro.client.module.DataSink;
import com.pelvaro.client.module.InboundSink;
import com.pelvaro.client.module.ThreadModule;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.util.ResourceBundle;

public abstract class TransportDriver extends ThreadModule implements Chainable, DataSink {

	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int BUFFER_SIZE = 4240;


	public static final int STATE_CLOSED        = 0;
	
	public static final int STATE_CONNECTING    = 1;
	
	public static final int STATE_ERROR         = 2;
	
	public static final int STATE_WAITING       = 3;
	
	public static final int STATE_OPEN          = 4;
	
	public static final int STATE_READY         = 5;
	
	public static final int STATE_SENDING       = 6;
	
	public static final int STATE_RECEIVING     = 6;
	
	public static final int STATE_FLUSHING      = 7;
	
	public static final int STATE_DRAINING      = 7;
	
	public static final int STATE_CLOSING       = 8;
	
	public static final int STATE_RECONNECTING  = 9;
	
	public static final int STATE_SUSPENDED     = 10;
	
	public static final int STATE_RESUMING      = 11;
	
	public static final int STATE_TIMED_OUT     = 12;
	
	public static final int STATE_CANCELLED     = 13;
	
	public static final int STATE_FAILED        = 14;
	
	public static final int STATE_DONE          = 15;
	
	public static final int STATE_PAUSED        = 16;
	
	public static final int STATE_STOPPED       = 17;
	
	/**
	 * Next module; run reads it once at start and fails if it is still null.
	 */
	private volatile InboundSink listener;

	protected volatile InputStream input;
	protected volatile OutputStream output;
	/**
	 * Set by the first closeWithCause call only; later calls return early, so the first cause
	 * given is the one reported.
	 */
	private volatile boolean closing = false;
	private volatile Throwable closeCause;

	protected com.pelvaro.client.io.net.ip.ProxyDialogs socket;
	protected com.pelvaro.client.session.ChannelEvent session;
	protected com.pelvaro.client.widgets.DialogWidget progressMonitor;
	protected com.pelvaro.client.module.td.ReconnectListener callbacks = null;
	
	protected com.pelvaro.client.io.net.ip.ProxySettings remoteAddress;
	protected int port;
	
	/**
	 * When set and an IOException ends run without a close in progress, this is reported in place
	 * of that exception.
	 */
	protected com.pelvaro.client.browse.BrowseException failure = null;

	private boolean stopped=false;

	protected TransportDriver(com.pelvaro.client.module.ModuleDescriptor descriptor, String desc) {
		super(descriptor, desc);
	}

	public void setIpConnection(com.pelvaro.client.io.net.ip.ProxyDialogs s) { socket = s; }

	protected com.pelvaro.client.io.net.ip.ProxyDialogs getSocket() {
		return socket;
	}

	public com.pelvaro.client.io.net.ip.ProxySettings getRemoteAddress() { return remoteAddress; }
	
	public void setListenerRegistry(com.pelvaro.client.session.ChannelEvent session) {
		// The registry can be set only once; a second call throws even if it passes the same
		// object.
		if (this.session != null) throw new IllegalStateException();
		this.session = session;
	}
	
	public void setProgressMonitor(com.pelvaro.client.widgets.DialogWidget progressMonitor) {
		if (isRunning()) throw new IllegalThreadStateException("Attempting to set progress monitor on running TransportDriver");
		this.progressMonitor = progressMonitor;
	}
	
	public final void setNext(InboundSink module) {
			this.listener = module;
	}

	// Sent by the server and echoed back by the client to detect ICA.
	private static final byte[] DETECT_SIGNATURE = {127,127,73,67,65,0};
	
	public final void run() {
		boolean resumable;
		InboundSink l = listener;
		// Reconnect starts disabled without callbacks; later a profile that lacks
		// TransportReconnectEnabled still enables it, since the lookup defaults to true.
		resumable = callbacks==null ? false : callbacks.isReconnectEnabled();
		if (l == null) throw new IllegalStateException("Attempting to connect in uninitialized state");
			
		try {
			String msg = null;
			ResourceBundle eng = com.pelvaro.client.LocaleManager.engineStrings;
			reportProgress(10,eng.getString("ENG_PROGRESS_CONNECTING"));
			openConnection();
			final byte[] buf = new byte[BUFFER_SIZE];
			reportProgress(50,eng.getString("ENG_PROGRESS_CONTACTED_WAITING"));
			negotiateIca(buf);

			reportProgress(100, eng.getString("ENG_PROGRESS_ESTABLISHED"));
            
			if(callbacks!=null){
				callbacks.onEstablished();
				com.pelvaro.client.icaprofile.IcaProfileReader prof = callbacks.getProfile();
				if(prof!=null&&prof.getBoolean("TransportReconnectEnabled", true))
					resumable=true;
			}
			// closeWithCause sets stopped along with interrupting, so the loop also ends if the
			// interrupt status is cleared elsewhere.
			while (!Thread.interrupted() && !stopped) {
				final int count = readBytes(buf, 0, BUFFER_SIZE);
				
				// A negative count is end of stream: during a requested close it becomes an
				// EOFException and a clean close, otherwise an IOException.
				if (count < 0) {
					if (closing) {
						throw new EOFException("Connection ended");
					} else {
						throw new IOException("Server dropped connection");
					}
				} else {
					// The same buf is refilled by the next read, so the listener must use or copy
					// the bytes before returning.
					l.onData(buf, 0, count);
				}
			}
			
			throw new InterruptedException();
			
		} catch(RuntimeException ex) {
			closeWith(STATE_ERROR,ex);
			throw ex;
		} catch(Error ex) {
			closeWith(STATE_ERROR,ex);
			throw ex;
		} catch(InterruptedException ex) {
			// During a requested close the recorded cause is reported instead of the interrupt
			// itself.
			closeWith(STATE_CLOSED,closing ? closeCause : ex);
		} catch(EOFException ex) { 
			// An ended connection closes without a cause.
			closeWith(STATE_CLOSED,(Throwable)null); 
		}catch(IOException ex) {
			// Cause precedence: a pending close's cause, then failure, then a recoverable error
			// wrapped when reconnect is enabled; a null result reports STATE_CLOSED, anything else
			// state 1.
			Throwable e=ex;
			if(closing){
				e = closeCause;
			}else if(failure!=null){
				e = failure;
			}else if(resumable&&isRecoverable(ex)){
				// releaseMonitor clears the field, so the later call in finally does nothing.
				releaseMonitor();
				e = new WrappedIOException(ex);
			}
			closeWith(e==null?STATE_CLOSED:1,e);
		} catch(Exception ex) {
			closeWith(1,ex);
		} finally {
            releaseMonitor();
        }
	}

	protected void reportProgress(int progress, String msg) {
		if(progressMonitor==null)return;
		progressMonitor.showMessage(progress, msg);
	}
	protected void reportMessage(String msg) {
		if(progressMonitor==null)return;
		progressMonitor.setText(msg);
	}
	private void releaseMonitor(){
        if (progressMonitor==null) return;
        progressMonitor.hide();
        progressMonitor = null;
	}
	protected abstract boolean isRecoverable(Throwable ex);
	private static final int POLL_INTERVAL_MS = 20;
	/**
	 * On a legacy platform this polls every 20 ms until input is available and reads at most that
	 * many bytes, so with 30 bytes available a 4240-byte request reads at most 30.
	 */
	protected final int readBytes(final byte[] buf, final int ptr, final int length) throws IOException, InterruptedException {
		int count = length;
		if (com.pelvaro.client.PlatformInfo.isLegacyPlatform()) {
			// Poll until data is available, then read no more than that.
			while (true) {
				int avail = input.available();
				if (avail > 0) {
					count = Math.min(avail, count);
					break;
				} else {
					synchronized (this){
						this.wait(POLL_INTERVAL_MS);
					}
				}
			}
		}
		return input.read(buf, ptr, count);
	}
	public final synchronized void writeChunk(byte[] buf, int ptr, int length) {
		try{
			output.write(buf, ptr, length);
			output.flush();
		}catch(IOException ex){
			onError(ex);
		}

	}
 
	public final void finish() {
		try{
			output.flush();
		}catch(IOException ex){
			onError(ex);
		}
	}
	
	/**
	 * The output is replaced before the close starts, so writes made during or after the close are
	 * silently dropped; flush and close failures on the old stream are ignored.
	 */
	public synchronized void onError(Throwable ex) {
		OutputStream so = output;
		output = new DiscardOutputStream();
		closeWithCause(ex);
		if (so != null) {
			try { so.flush(); } catch (IOException ieex) { ; }
			try { so.close(); } catch (IOException ieex) { ; }
		}
		
	}

	/**
	 * The input is closed under the lock, but the listener is told the final state outside it.
	 */
	private void closeWith(int state, Throwable e) {
		InboundSink l;
		synchronized(this){
			l = listener;
			InputStream inp = input;
			try { 
				if(inp != null) inp.close();
			} catch (IOException ex) { 
				if(l!=null)l.onException(ex); 
			}
		}
		if (l != null) l.onErrorCode(state,e);
		notifySessionClosed();
	}
	private void notifySessionClosed(){
		if (session == null) return;
		com.pelvaro.client.session.ConnectedNotice notice =
			new com.pelvaro.client.session.ConnectedNotice(this, 0);
		// Posts a ConnectedNotice built with 0 to the registry, if one was set.
		session.onConnectionChange(notice);
	}
	
	protected synchronized void reportError(Throwable e) {
		if (listener != null) listener.onException(e);
	}
	
	public void closeWithCause(Throwable e){
		if(closing)return;//we already closing
		closing = true;
		closeCause = e;
		if (isRunning()) {
			interruptThread();
			stopped=true;
		}
	}
	
	private void negotiateIca(byte[] buf) throws Exception {
		final int SENSE_TRIES = 10;
		final int SENSE_PERIOD = 500;

		// Block until the server identifies itself.
		int bytesRead,count = DETECT_SIGNATURE.length;
		InboundSink l = listener;
		try{
			// A read may return fewer bytes than asked, so the loop reads until the whole
			// signature length has arrived.
			for(int got=0;got<count;got+=bytesRead)
				if((bytesRead=readBytes(buf,got,count-got))<0)throw new EOFException();
			if (!isIcaSignature(buf)) throw new ProtocolException("Server did not send ICA detect string");
		}catch(SocketException e){
			throw new ConnectException("ICA protocol detection failed");
		}
		ResourceBundle eng = com.pelvaro.client.LocaleManager.engineStrings;
		String msg = eng.getString("ENG_PROGRESS_CONTACTED");

		reportProgress(60, msg);
		
		// The client's response is to echo the detect message straight back.
		while (true) {
			writeChunk(DETECT_SIGNATURE, 0, count);
			// Only waiting for data uses up a try; a repeated detect string is skipped.
			for (int sense = 0; sense < SENSE_TRIES; ) {
				if(input.available()<count){
					Thread.sleep(SENSE_PERIOD);
					sense++;
					continue;
				}
				if ((bytesRead = readBytes(buf, 0, count)) < 0) throw new EOFException();
				reportProgress(65, msg);
				if (isIcaSignature(buf)) continue;

				reportProgress(70, msg);
				
				// Hand the first data after the detect strings to the next module.
				l.onData(buf, 0, bytesRead);

				return;
			}
			
		}
		
	}

	/**
	 * Compares only the first six bytes of input, whatever the array's length.
	 */
	private static boolean isIcaSignature(byte[] input) {
		for (int i = 0; i < DETECT_SIGNATURE.length; i++) {
			if (input[i] != DETECT_SIGNATURE[i]) return false;
		}
		return true;
	}

	public void setCallbacks(ReconnectListener r){
		callbacks=r;
	}
	
	protected abstract void openConnection() throws IOException;
	public abstract int getProtocolVersion();
	public abstract int getMaxPayload();
	public abstract byte[] getHandshakeData();
	public abstract boolean isEncrypted();
	public abstract int getChannelCount();
	public abstract void resetState();
	public int getPort() {
		return port;
	}
}

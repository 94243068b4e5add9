/*
 * Base for a two-way stage in a chain of drivers, with an enabled flag that can be reset to its
 * constructor value. downstream and callback are protected links for subclasses. setNext and
 * setSink fill them, and the error and finish methods here forward through them, while onData and
 * writeChunk are left to subclasses. Both links must be set before any of those forwarding calls.
 */
package com.pelvaro.client.module.protocoldriver;

import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.Chainable;
import com.pelvaro.client.module.DataSink;
import com.pelvaro.client.module.InboundSink;
import com.pelvaro.client.module.DataSource;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.ProcessingModule;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

public abstract class ProtocolDriver extends ProcessingModule implements InboundSink, Chainable, DataSink, DataSource
{
	protected InboundSink downstream = null;
	protected DataSink callback;

	/**
	 * Kept with its own type so getProtocolId can read the protocolId field.
	 */
	private final DriverDescriptor descriptor;

	private boolean enabled;
	/**
	 * Captured at construction so restoreDefault can undo later setEnabled calls.
	 */
	private boolean defaultEnabled;

	public static final int PRIORITY_LOW = 9;
	public static final int PRIORITY_HIGH = 11;

	protected ProtocolDriver(boolean defaultEnabled, DriverDescriptor descriptor)
	{
		super(descriptor);
		this.enabled = defaultEnabled;
		this.defaultEnabled = defaultEnabled;
		this.descriptor = descriptor;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * This is a helper method that indicates if this driver is currently enabled.
	 *
	 * @return if driver is enabled
	 */

	protected final boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Restore the enabled state to what was passed to the constructor.
	 */

	public void restoreDefault()
	{
		setEnabled(this.defaultEnabled);
	}

	public int getProtocolId() {
		return descriptor.protocolId;
	}

	public abstract void onData(byte[] buffer, int offset, int length) throws Exception;
	public abstract void writeChunk(byte[] buffer, int offset, int length) throws Exception;

	/**
	 * Writes nothing unless overridden.
	 */
	public void writeHandshake(PatchableByteArrayOutputStream stream) {
	}

	public void process(IcaProfileReader iniProps) throws ModuleException {
	}

	public void setSink(DataSink sink) {
		this.callback = sink;
	}

	public void finish() {
		callback.finish();
	}

	public void onError(Throwable cause) {
		callback.onError(cause);
	}

	public void setNext(InboundSink next) {
		this.downstream = next;
	}

	/**
	 * Error codes go downstream while onError goes to callback, so the two error paths reach
	 * different links.
	 */
	public void onErrorCode(int errCode, Throwable cause) {
		downstream.onErrorCode(errCode, cause);
	}

	public void onException(Throwable cause) {
		downstream.onException(cause);
	}
}

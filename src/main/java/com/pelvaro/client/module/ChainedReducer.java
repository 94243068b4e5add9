/*
 * Expands inbound data through a swappable Decoder and hands the output to the next InboundSink.
 * configure picks the decoder by level and turns decoding back on, enableBypass forwards input
 * untouched, and reset returns to a BufferCollector without changing the bypass flag. setNext must
 * be called before any data or error arrives.
 */
package com.pelvaro.client.module;

public class ChainedReducer implements Chainable, InboundSink
{
	private Decoder reducer;
	private InboundSink next;
	private boolean bypass = false;

	public static final int LEVEL_MAX = 4;
	public static final int LEVEL_HIGH = 3;
	public static final int LEVEL_LOW = 2;
	public static final int LEVEL_NONE = 0;

	public ChainedReducer() {
		reducer = new BufferCollector(this, null);
	}

	public void configure(int blockSize, int maxLength, int reducerLevel)
	{
		// A zero or negative blockSize skips the low levels, while LEVEL_HIGH and LEVEL_MAX apply
		// either way.
		if (blockSize > 0 || reducerLevel == LEVEL_HIGH || reducerLevel == LEVEL_MAX)
		{
			switch (reducerLevel)
			{
			case LEVEL_LOW:
				if (!(reducer instanceof LzDecoder)) {
					reducer = new LzDecoder();
				}
				break;

			case LEVEL_HIGH:
			case LEVEL_MAX:
				if (!(reducer instanceof V3Expander)) {
					reducer = new V3Expander();
				}
				break;

			case LEVEL_NONE:
				if (!(reducer instanceof BufferCollector)) {
					reducer = new BufferCollector(this, null);					
				}
				break;
			}
			
			reducer.initialize(blockSize, maxLength);
			disableBypass();
		}
	}

	public void reset(){
		reducer = new BufferCollector(this,null);
	}
	
	public void enableBypass()
	{
		this.bypass = true;
	}

	public void disableBypass()
	{
		this.bypass = false;
	}


	public void onData(byte[] buffer, int offset, int length) throws Exception
	{
		if (bypass)
		{
			next.onData(buffer, offset, length);
		}
		else
		{
			// The field is read once, so expand and the three getters all query the same decoder.
			Decoder reducerLocal = reducer;
			int count = reducerLocal.expand(buffer, offset, length);
			byte[][] buffers = reducerLocal.getBuffers();
			int[] offsets = reducerLocal.getOffsets();
			int[] lengths = reducerLocal.getLengths();
			// Several output pieces are joined into one new array: lengths 3 and 5 give an 8-byte
			// copy sent at offset 0. A count of 0 forwards nothing.
			if (count >= 2)
			{
				int totalLen = 0;
				for (int i = 0; i < count; i++) {
					totalLen += lengths[i];
				}

				byte[] copyBuffer = new byte[totalLen];
				int curr = 0;
				for (int j = 0; j < count; j++)
				{
					System.arraycopy(buffers[j], offsets[j], copyBuffer, curr, lengths[j]);
					curr += lengths[j];
				}

				next.onData(copyBuffer, 0, curr);
			}
			else if (count == 1) {
				next.onData(buffers[0], offsets[0], lengths[0]);
			}
		}
	}

	public void onErrorCode(int errorCode, Throwable cause) {
		next.onErrorCode(errorCode, cause);
	}

	public void onException(Throwable cause) {
		next.onException(cause);
	}

	public void setNext(InboundSink next)
	{
		this.next = next;
	}
}

/*
 * Routes each reduce or reduceStream call to whichever ModuleProcessor is current. The dispatcher
 * starts in a VirtualWriteEncoder passthrough state. configure builds or reuses a reducing state
 * for the level, sizes it through onWindowChanged and makes it current. resetState and clearState
 * return to passthrough but keep the reducing state for later. The class also holds shared
 * fixed-size header arrays for package code.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.module.winstation.ChannelBuffer;
import com.pelvaro.client.module.winstation.FrameCounter;
import com.pelvaro.client.module.winstation.FrameSink;

/**
 * This class is the dispatcher for the different implementations of data reduction state machines.
 * It is responsible for:
 * <li> Dispatching the data to the current state machine.
 * </li><li> Manages transitions between each of the state machines
 * </li>
 *
 */
public class ReducerDispatcher
{
	private static final int LENGTH_2 = 2;
	private static final int LENGTH_3 = 3;
	private static final int LENGTH_4 = 4;
	private static final int LENGTH_4_ALT = 4;
	private static final int LENGTH_4_ALT2 = 4;
	
	private static final int FLAG_ONE = 1;
	private static final int MASK_BYTE = 0XFF;
	private static final int MASK_WORD = 0XFFFF;
	private static final int MASK_WORD_ALT = 0xFFFF;
	
	private static final int LENGTH_3_ALT = 3;
	private static final int LIMIT_258 = 0x102;
	private static final int LIMIT_65539 = 0x10003;
	private static final int LIMIT_65539_ALT = 0x10003;
	private static final int CMD_47 = 0x2f;
	private static final int CMD_48 = 0x30;	
	private static final int CMD_49 = 0x31;
	private static final int CMD_67 = 0x43;
	private static final int CMD_50 = 0x32;

	/**
	 * Each array is created once when the class loads, and the getters return it without copying,
	 * so every caller shares the same bytes.
	 */
	private static final byte[] HEADER_2 = new byte[LENGTH_2];
	private static final byte[] HEADER_3 = new byte[LENGTH_3];
	private static final byte[] HEADER_4 = new byte[LENGTH_4];
	private static final byte[] HEADER_4_ALT = new byte[LENGTH_4_ALT];
	private static final byte[] HEADER_4_ALT2 = new byte[LENGTH_4_ALT2];


	//Initial State
	private ModuleProcessor passthroughState = new VirtualWriteEncoder(this, null);

	//State used once reduction is enabled
	private ModuleProcessor reducingState = null;

	//Current State
	private ModuleProcessor currentState = passthroughState;

	public static final int LEVEL_MAX = 4;
	public static final int LEVEL_HIGH = 3;
	public static final int LEVEL_LOW = 2;
	public static final int LEVEL_NONE = 0;

	public void configure(int blockSize, int maxLength, int reducerLevel)
	{
		// blockSize 0 with LEVEL_LOW or LEVEL_NONE changes nothing and raises no error; an unknown
		// level is rejected only when this guard passes.
		if (blockSize > 0 || reducerLevel == LEVEL_HIGH || reducerLevel == LEVEL_MAX)
		{

			switch (reducerLevel)
			{
			case LEVEL_LOW:
				if (!(reducingState instanceof LevelTwoReducer)) {
					reducingState = new LevelTwoReducer();
				}
				break;

			case LEVEL_HIGH:
			case LEVEL_MAX:
				if (!(reducingState instanceof BandwidthCompressor)) {
					reducingState = new BandwidthCompressor();
				}
				break;

			case LEVEL_NONE:
				if (!(reducingState instanceof VirtualWriteEncoder)) {
					reducingState = new VirtualWriteEncoder(this, null);
				}
				break;

			// Example: level 1 with blockSize 4096 throws, leaving reducingState and currentState
			// as they were.
			default:
				throw new IllegalArgumentException("Invalid Reducer level specified");
			}

			// Every case that does not throw has assigned reducingState, so it is non-null here.
			reducingState.onWindowChanged(blockSize, maxLength);
			enableReduction();
		}
	}

	/**
	 * Has the same effect as clearState; the reducing state is kept so enableReduction can switch
	 * back to it.
	 */
	public void resetState()
	{
		currentState = passthroughState;
	}

	public void clearState()
	{
		//initiate transitioning to PassthroughState
		currentState = passthroughState;
	}

	/**
	 * Precondition: configure has run. reducingState starts null and would otherwise become the
	 * current state.
	 */
	public void enableReduction()
	{
		//initiate transition to Reduced State
		currentState = reducingState;
	}

	/**
	 * The result is whatever the current state's processFrame returns.
	 */
	public boolean reduce(byte[] data, int offset, int length, ChannelBuffer framer, 
			DataBuffer outBuf, FrameSink handler, FrameCounter frameCounter)
	{
		return currentState.processFrame(data, offset, length, framer, outBuf, handler, frameCounter);
	}

	public boolean reduceStream(ChannelBuffer framer, DataBuffer outBuffer, 
			FrameSink handler, FrameCounter frameCounter)
	{
		return currentState.processChunk(framer, outBuffer, handler, frameCounter);
	}

	static byte[] getHeader4() {
		return HEADER_4;
	}

	static byte[] getHeader3() {
		return HEADER_3;
	}

	public static byte[] getHeader2() {
		return HEADER_2;
	}
	static byte[] getHeader4Alt() {
		return HEADER_4_ALT;
	}
}

/*
 * Pass-through Decoder that records rather than transforms. expand stores the caller's buffer,
 * offset and length as its single output chunk, without copying, and returns 1. initialize has
 * nothing to set up.
 */
package com.pelvaro.client.module;

final class BufferCollector extends Decoder 
{

	private byte[][] buffers;
	private int[] offsets;
	private int[] lengths;

	private final ChainedReducer owner;

	private BufferCollector(ChainedReducer owner) {
		this.owner = owner;
		int size = 1;
		buffers = new byte[size][];
		offsets = new int[size];
		lengths = new int[size];
	}

	BufferCollector(ChainedReducer owner, ModuleMarker m) {
		this(owner);
	}

	/**
	 * Each call overwrites the one slot, and the getters hand back the internal arrays, so they
	 * show only the latest input.
	 */
	public final int expand(byte[] buffer, int offset, int length) {
		buffers[0] = buffer;
		offsets[0] = offset;
		lengths[0] = length;
		return 1;
	}

	public final void initialize(int power, int limit) {
	}

	public final byte[][] getBuffers() {
		return buffers;
	}

	public final int[] getOffsets() {
		return offsets;
	}

	public final int[] getLengths() {
		return lengths;
	}
}

package com.pelvaro.client.module.vd.thinwire;

/**
 * Numbered blocks of data sent over another channel, which cached bitmaps are read from. A block
 * in use holds a reference; awaitChunk waits until the block has arrived.
 */
public interface BlockStore
{
	public byte[] awaitChunk(int chunkId);

	public void addReference(int chunkId);

	public void releaseReference(int chunkId);
}

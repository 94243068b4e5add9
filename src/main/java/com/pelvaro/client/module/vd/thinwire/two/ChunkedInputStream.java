package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.BlockStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over the segment blocks of a chunk list held in a block store.
 */
class ChunkedInputStream extends InputStream {

	
	/**
	 * The block store
	 */
	private final BlockStore chunkSource;
	
	/**
	 * The list of index blocks
	 */
	private final CacheEntry indexList;
	
	/**
	 * The list of segment blocks
	 */
	private final CacheEntry segmentList;
	
	/**
	 * The active offset into the current segment chunk
	 */
	private int chunkOffset;
	
	/**
	 * The index of the segment chunk to read in the segmentList
	 */
	private int chunkIndex;
	
	
	ChunkedInputStream(
		CacheEntry _indexList,
		CacheEntry _segmentList,
		BlockStore _chunkSource)
	{
		this.indexList = _indexList;
		this.segmentList = _segmentList;
		this.chunkSource = _chunkSource;
		this.chunkOffset = 0;
		this.chunkIndex = 0;
	}
	
	
	public boolean isSeekable()
	{
		return false;
	}
	
	
	/**
	 * Marking does nothing, and reset always throws.
	 */
	public void mark( int markLimit ) {}
	
	
	public void reset() throws IOException {
		throw new IOException( "Not supported" );
	}
	
	
	/**
	 * Retrieves the segment chunk at the current index
	 * @return the chunk data, or null past the last chunk
	 */
	private synchronized byte[] nextChunk() {
		// Running past the last key marks the end of the stream. A null key is looked up as block
		// -1.
		if( chunkIndex >= CacheEntry.getKeys( segmentList ).size() ) {
			return null;
		} else {
			Integer key = (Integer) CacheEntry.getKeys( segmentList ).elementAt( chunkIndex );
			int i = key != null ? key.intValue() : -1;
			return chunkSource.awaitChunk( i );
		}
	}
	
	
	public synchronized int read() {
		byte[] chunk = nextChunk();
		if(chunk == null)
			return -1;
		// The offset can pass the end of a chunk after skip(), and the excess carries into the
		// next chunk. Example: offset 10 in an 8-byte chunk becomes offset 2 of the following
		// chunk.
		if(chunkOffset >= chunk.length) {
			chunkIndex++;
			chunkOffset -= chunk.length;
			return read();
		}
		else {
			int val = chunk[chunkOffset] & 0xFF;
			chunkOffset++;
			return val;
		}
	}
	
	
	public synchronized int read(byte[] buffer) {
		return read(buffer, 0, buffer.length);
	}
	
	public synchronized int read(byte[] buffer, final int startOffset, final int bufferSize) {
		byte[] chunk = nextChunk();
		if (chunk == null) {
			return -1;
		}

		int remaining = chunk.length - chunkOffset;
		// Same carry-over as in read(): the excess past this chunk becomes the offset into the
		// next chunk.
		if(remaining <= 0) {
			chunkOffset -= chunk.length;
			chunkIndex++;
			return read(buffer, startOffset, bufferSize);
		}
		else if(remaining >= bufferSize) {
			System.arraycopy(chunk, chunkOffset, buffer, startOffset, bufferSize);
			chunkOffset += bufferSize;
			return bufferSize;
		}
		else {
			// Copies the tail of this chunk and fills the rest from the following chunks. If the
			// stream ends first, only the bytes copied so far are counted.
			System.arraycopy(chunk, chunkOffset, buffer, startOffset, remaining);
			chunkIndex++;
			chunkOffset = 0;
			
			int val = read(buffer, startOffset + remaining, bufferSize - remaining);
			if (val >= 0)
				remaining += val;
			
			return remaining;
		}
	}
	

	
	/**
	 * Only moves the offset, capped at available(). Later reads carry any overflow onto the
	 * following chunks.
	 */
	public synchronized long skip(final long n) throws IOException {
		int toskip = available();
		if (n > toskip) {
			chunkOffset += toskip;
			return toskip;
		} else {
			toskip = (int) n;
			chunkOffset += toskip;
			return toskip;
		}
	}
	
	
	
	/**
	 * Scans ahead to count the remaining bytes, then restores the index and offset, so the read
	 * position is unchanged. Returns 0 once no data remains. Example: chunks of 8 and 4
	 * bytes with offset 3 in the first give 9.
	 */
	public synchronized int available() {
		final int savedOffset = chunkOffset;
		final int savedIndex = chunkIndex;
		
		byte[] chunk = nextChunk();
		
		while(chunk != null && chunkOffset >= chunk.length) {
			chunkOffset -= chunk.length;
			chunkIndex++;
			chunk = nextChunk();
		}
		if( chunk == null ) {
			chunkOffset = savedOffset;
			chunkIndex = savedIndex;
			return 0;
		}
		
		int total = -chunkOffset;
		while(chunk != null) {
			total += chunk.length;
			chunkIndex++;
			chunk = nextChunk();
		}
		
		chunkOffset = savedOffset;
		chunkIndex = savedIndex;
		
		return total;
	}
}

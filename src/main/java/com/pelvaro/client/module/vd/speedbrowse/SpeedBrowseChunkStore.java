package com.pelvaro.client.module.vd.speedbrowse;

import com.pelvaro.client.module.vd.thinwire.BlockStore;
import com.pelvaro.client.util.IntHashtable;
import com.pelvaro.client.util.MutableInt;

/**
 * A thread-safe implementation of BlockStore that is used by SpeedBrowseVirtualDriver
 * to store chunks of data that are sent from the server.
 */
public class SpeedBrowseChunkStore implements BlockStore {
  private static final int WAIT_TIMEOUT_MS = 15000;
  private static final int MAX_PENDING = 5;

  private IntHashtable chunkData = new IntHashtable();
  private IntHashtable refCounts = new IntHashtable();
  private IntHashtable pendingChunks = new IntHashtable();
  private int pendingCount = 0;

  SpeedBrowseChunkStore() {
    // Disallow public instantiation.
    // Instances can only be created from within this package.
  }

  /**
   * Gets the chunk of data from this store whose id matches chunkId, waiting
   * until that chunk has been stored.
   *
   * @param chunkId The id of the desired chunk.
   * @return The chunk of data whose id matches chunkId.
   */
  public synchronized byte[] awaitChunk(int chunkId) {
    int count = 0;
    byte[] data = null;
    for (;;) {
      data = (byte[]) chunkData.get(chunkId);
      if (data != null) {
        break;
      }

      try {
        wait(WAIT_TIMEOUT_MS);
      }
      catch (InterruptedException e) {}
    }

    return data;
  }

  /**
   * Adds a new reference to the chunk whose id matches chunkId.
   *
   * @param chunkId The id of the chunk, to which the reference will be added.
   */
  public synchronized void addReference(int chunkId) {
    MutableInt count = (MutableInt) refCounts.get(chunkId);
    if (count != null) {
      count.setValue(count.getValue() + 1);
    }
    else {
      refCounts.put(chunkId, new MutableInt(1));
    }
  }

  /**
   * Removes a reference to the chunk whose id matches chunkId, and purges the
   * chunk from this store if there are no further references to it.
   *
   * @param chunkId The id of the chunk, from which the reference will be removed.
   */
  public synchronized void releaseReference(int chunkId) {
    MutableInt keyedEntry = (MutableInt) refCounts.get(chunkId);
    if (keyedEntry != null) {
      int newCount = keyedEntry.getValue() - 1;
      if (newCount > 0) {
        keyedEntry.setValue(newCount);
      }
      else {
        refCounts.remove(chunkId);
        //purge from cache
        chunkData.remove(chunkId);
      }
    }
    else {
      //purge from cache
      refCounts.remove(chunkId);
      chunkData.remove(chunkId);
    }
  }

  synchronized void createChunk(int chunkId, int chunkSize, byte[] data) {
    boolean replacing = pendingChunks.get(chunkId) != null;
    if (!replacing && pendingCount >= MAX_PENDING) {
      throw new IllegalStateException("Too many pending chunks");
    }
    SpeedBrowseChunk newPending = new SpeedBrowseChunk(this, chunkId, chunkSize, data);
    pendingChunks.put(chunkId, newPending);
    if (!replacing) {
      pendingCount++;
    }
  }

  synchronized void appendChunk(int chunkId, byte[] data) {
    SpeedBrowseChunk pendingChunk = (SpeedBrowseChunk) pendingChunks.get(chunkId);
    pendingChunk.appendData(data);
  }

  synchronized void finishChunk(int chunkId) {
    SpeedBrowseChunk p = (SpeedBrowseChunk) pendingChunks.get(chunkId);
    byte[] data = p.assemble();
    chunkData.put(chunkId, data);

    // Ensure that every finished chunk has a reference count entry.
    if ((MutableInt) refCounts.get(chunkId) == null) {
      refCounts.put(chunkId, new MutableInt(0));
    }

    // Wake a thread waiting in awaitChunk.
    notify();

    pendingChunks.remove(chunkId);
    pendingCount--;
  }

}

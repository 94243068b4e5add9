/*
 * Mirrors a cache directory of CacheFile entries in memory and reports changes to the server.
 * loadFromDisk scans the directory into two tables and files each entry in an age bucket array,
 * and also in a priority bucket array when it is rename-pending or missing. putBitmap and touchKey
 * add or refresh entries, and evict deletes files from the age buckets once mTotalSize reaches the
 * watermarks set by reset. poll, at most once a second after reset, evicts and then lets
 * sendUpdates pack priority entries into one packet. Replies and updates share one byte buffer.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.icaprofile.FileProfile;
import com.pelvaro.client.module.vd.thinwire.CacheFile;
import com.pelvaro.client.module.winstation.WinstationDriver;
import com.pelvaro.client.util.PacketWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FileCache
{
  private File cacheDir;
  private Hashtable entries = new Hashtable(301);
  private Hashtable sessionEntries = new Hashtable(17);
  private boolean writable;
  private boolean started = false;
  private int mTotalSize;
  private int capacity;
  /**
   * evict compares mTotalSize with these: at or above high it trims down to mid, from mid it frees
   * trimLevel bytes, and below low it does nothing.
   */
  private int highWatermark;
  private int midWatermark;
  private int lowWatermark;
  private int trimLevel;
  /**
   * Lowest age value of the last scan, which is the newest file's; new and refreshed entries are
   * given it.
   */
  private int ageBucket;
  private int hitCount;
  private int stepIndex;
  /**
   * Cumulative hit thresholds for stepIndex; the trailing 0 stops advanceStep at the last step.
   */
  private static final int[] COUNT_STEPS = { 2, 5, 10, 20, 35, 60, 100, 150, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000, 2250, 2500, 2750, 3000, 3500, 4000, 5000, 6000, 8000, 0 };
  private static final int TIME_BITS = 31;
  private static final int SIZE_BITS = 31;
  private static final int MAX_BITS = 63;
  private long lastCheck;
  private static final long CHECK_INTERVAL_MS = 1000L;
  /**
   * Sized from each hash function called with the maximum bit widths, plus one, so that result is
   * itself a valid index.
   */
  private static final int PRIORITY_BUCKETS = CacheFile.computeHashB(TIME_BITS, SIZE_BITS, MAX_BITS, true) + 1;
  private static final int AGE_BUCKETS = CacheFile.computeHashA(TIME_BITS, SIZE_BITS, MAX_BITS, true) + 1;
  private Vector[] priorityBuckets = new Vector[PRIORITY_BUCKETS];
  private Vector[] ageBuckets = new Vector[AGE_BUCKETS];
  private static final int PAYLOAD_OFFSET = 3;
  private static final int BUFFER_SIZE = 1400;
  private static final int KEY_PREFIX = 58;
  private static final int OP_UPDATE = 17;
  private static final int OP_CONFIRM = 18;
  private static final int OP_DENY = 19;
  /**
   * Byte 0 holds KEY_PREFIX and bytes 1-2 the payload length from writeHeaderInt; the payload
   * starts at PAYLOAD_OFFSET.
   */
  private final byte[] buffer = new byte[BUFFER_SIZE];
  private boolean dirty = false;
  private final BucketIterator bucketIterator = new BucketIterator(this, null);
  private final Vector expired = new Vector();
  private static final FilenameFilter FILE_FILTER = CacheFile.cacheFileFilter();
  private CacheFile[] scanned = new CacheFile[50];
  private long[] scanAges = new long[50];
  private final Vector pendingSessionAdds = new Vector();
  private final Vector pendingSessionDrops = new Vector();
  private final Vector pendingAdds = new Vector();
  private final Vector pendingDrops = new Vector();

  FileCache(String dirName, int capacity)
  {
    buffer[0] = KEY_PREFIX;
    this.capacity = capacity;

    if (dirName != null) {
      cacheDir = new File(dirName);
    } else {
      cacheDir = FileProfile.resolveIniDir(null);
      if (cacheDir != null) {
        cacheDir = new File(cacheDir, "Cache");
      }
    }

    // mkdirs runs only for a missing directory; writable also needs write access.
    writable = cacheDir != null && (cacheDir.exists() || cacheDir.mkdirs()) && cacheDir.canWrite();
  }

  /**
   * Scans cacheDir at once and trims it to a size derived from sizeLimit; started stays false, so
   * poll does nothing on this cache.
   */
  public FileCache(File cacheDir, int sizeLimit)
  {
    this.cacheDir = cacheDir;
    loadFromDisk();
    // Example: sizeLimit 10000 and 100000 bytes on disk give ratio 9090, max 6817 and limit 68170.
    // That is under the total, so evict runs with all watermarks at 68170 and frees more than
    // 31830 bytes.
    int ratio = mTotalSize / (1 + sizeLimit / 1000);
    int max = Math.max(ratio > 500 ? ratio * 3 / 4 : ratio > 250 ? ratio * 7 / 8 : ratio * 15 / 16, 500);
    int limit = sizeLimit / 1000 * max;
    if (limit < mTotalSize) {
      highWatermark = limit;
      midWatermark = limit;
      lowWatermark = limit;
      evict();
    }
  }

  public int getSize()
  {
    return mTotalSize;
  }

  /**
   * Recomputes the watermarks, forgets every entry, rebuilds the index from disk, marks the cache
   * started and evicts.
   */
  void reset(int level)
  {
    lastCheck = System.currentTimeMillis();

    // Example: capacity 1000000 and level 1000 give high 998500, mid 997000 and low 994000; mid
    // never drops below 36*level and low never below 6*level.
    highWatermark = capacity - level * 3 / 2;
    midWatermark = Math.max(capacity - level * 3, level * 36);
    lowWatermark = Math.max(capacity - level * 6, level * 6);
    trimLevel = level;

    mTotalSize = 0;
    hitCount = 0;
    stepIndex = 0;

    entries.clear();
    sessionEntries.clear();

    for (int i = 0; i < priorityBuckets.length; i++) {
      Vector bucket = priorityBuckets[i];
      if (bucket != null) {
        bucket.removeAllElements();
      }
    }

    for (int i = 0; i < ageBuckets.length; i++) {
      Vector bucket = ageBuckets[i];
      if (bucket != null) {
        bucket.removeAllElements();
      }
    }

    loadFromDisk();
    started = true;
    evict();
  }

  boolean isWritable()
  {
    return writable;
  }

  File getCacheDir()
  {
    return cacheDir;
  }
  
  /** Compute a 0-63 value for age, based on the range [minAge,maxAge] */
  private static int computeAgeBits(long maxAge, long minAge, long entryAge)
  {
    // Each step shrinks span to 45/64 and lowers bits until span no longer exceeds the entry's
    // distance from the newest age, so the oldest file keeps 63. With span 100 and distance 50,
    // span goes 100, 70, 49, giving 61. Equal ages all give 63.
    long threshold = maxAge - entryAge;
    int bits = 63;
    long span = maxAge - minAge;

    while (span > threshold && bits > 0) {
      span = span * 45 >> 6;
      bits--;
    }

    return bits;
  }

  void advanceStep()
  {
    // hitCount is never reset: the third call passes threshold 2 and moves to step 1, and the
    // sixth passes 5 and moves to step 2.
    int maxSteps = COUNT_STEPS[stepIndex];
    if ((maxSteps != 0) && (++hitCount > maxSteps)) {
      stepIndex++;
    }
  }

  private CacheFile findEntry(String key)
  {
    if (CacheFile.isTypeA(key)) {
      return (CacheFile)sessionEntries.get(key.substring(0, 16));
    } else {
      return (CacheFile)entries.get(key.substring(0, 16));
    }
  }

  private void addEntry(CacheFile f)
  {
    String key = f.getBaseName();
    if (f.isPersistent()) {
      sessionEntries.put(key, f);
    } else {
      entries.put(key, f);
    }
  }

  /** prepare for scan (expire previous file list) */
  private void expireEntries(Hashtable entries)
  {
    // loadFromDisk clears the mark on each file it finds again, so entries left marked are gone
    // from disk.
    for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
      CacheFile f = (CacheFile)e.nextElement();

      f.setMissing(true);
    }
  }

  private void loadFromDisk()
  {
    expireEntries(entries);
    expireEntries(sessionEntries);

    String[] fileNames = cacheDir.list(FILE_FILTER);
    int count = fileNames.length;
    int found = 0;
    long maxAge = 0, minAge = Long.MAX_VALUE;

    if (count > scanned.length) { // grow fixed arrays
      scanned = new CacheFile[count];
      scanAges = new long[count];
    }

    mTotalSize = 0;

    for (int i = 0; i < count; i++) { // First pass: accumulate ages
      String fileName = fileNames[i];
      CacheFile cachef;

      // Known entries are reused with their extension taken from index 17 on; a new CacheFile is
      // skipped when invalid and added to a table only when not corrupt.
      cachef = findEntry(fileName);
      boolean corrupt;

      if (cachef == null) {
        cachef = new CacheFile(cacheDir, fileName);

        corrupt = cachef.isCorrupt();

        if (cachef.isInvalid()) {
          continue;
        }

        if (!corrupt) {
          addEntry(cachef);
        }
      } else {
        cachef.setExtension(fileName.substring(17));
        corrupt = cachef.isCorrupt();
      }

      // Corrupt files get age 0 without a read; they are deleted below and never set the range.
      long age = corrupt ? 0 : cachef.readTimestamp() >> 23; // drop the 23 low bits

      if (cachef.isCorrupt()) {
        cachef.delete();
      } else {
        mTotalSize += cachef.getTotalLength();

        if (age < minAge) {
          minAge = age;
        }

        if (age > maxAge) {
          maxAge = age;
        }

        scanAges[found] = age;
        scanned[found++] = cachef;
      }
    }

    // Starting at 63 makes ageBucket the newest file's value; with no files it stays 63.
    ageBucket = MAX_BITS;

    for (int i = 0; i < found; i++) { // Second pass: assign aging
      CacheFile f = scanned[i];
      int b = computeAgeBits(maxAge, minAge, scanAges[i]);

      if (b < ageBucket) {
        ageBucket = b;
      }

      f.setTertiaryId(b);

      // Entries from an earlier scan leave their old buckets before indexEntry adds them again, so
      // none is listed twice.
      if (f.isMissing()) {
        f.setMissing(false);
        removeFromBuckets(f);
      }

      indexEntry(f);
    }

    dirty = false;
  }

  private void evict()
  {
    if (mTotalSize < lowWatermark) {
      return;
    }

    if (dirty) {
      loadFromDisk();
    }

    // Bytes still to free: above high, the distance down to mid; between mid and high, trimLevel;
    // between low and mid, 0, so one deletion ends the pass. Example: high 998500, mid 997000 and
    // size 999000 give 2000.
    int quota = 0;

    if (mTotalSize >= highWatermark) { // delete eligible files from oldest to youngest buckets
      quota = mTotalSize - midWatermark;
    } else if (mTotalSize >= midWatermark) {
      quota = trimLevel;
    }

    boolean active = true;
    bucketIterator.setBuckets(ageBuckets);

    // Deletes in iterator order, highest age bucket index first. A failed delete frees nothing,
    // and the pass ends once more than quota bytes are freed, overshooting by up to one file.
    while (active && bucketIterator.hasNext()) {
      CacheFile f = (CacheFile)bucketIterator.next();
      int length = f.getTotalLength();

      if (f.delete()) {
        mTotalSize -= length;
        quota -= length;
        active = quota >= 0;
        // Buckets are left alone inside the loop, because removing from the Vector being scanned
        // would shift elements under the iterator.
        expired.addElement(f);
      }
    }

    for (Enumeration e = expired.elements(); e.hasMoreElements(); ) {
      CacheFile f = (CacheFile)e.nextElement();

      // Each deleted file moves from its age bucket to its priority bucket.
      f.computeHashes();
      removeFromBuckets(f);
      addToBucket(priorityBuckets, f.getHashB(), f);
    }

    expired.removeAllElements();
  }

  private void addToBucket(Vector buckets[], int key, CacheFile f)
  {
    Vector b = buckets[key];

    if (b == null) {
      b = buckets[key] = new Vector();
    }

    b.addElement(f);
  }

  private void indexEntry(CacheFile f)
  {
    f.computeHashes();
    addToBucket(ageBuckets, f.getHashA(), f); // all eligible files are on the age list for eviction purposes

    if (f.isRenamePending() || f.isMissing()) {
      addToBucket(priorityBuckets, f.getHashB(), f); // put on the rename list for updates transfer
    }
  }

  private void removeFromBuckets(CacheFile f)
  {
    // Each array is searched only up to the first bucket holding f, which relies on an entry
    // sitting in at most one bucket per array; callers remove before re-indexing to keep that
    // true.
    for (int i = 0; i < AGE_BUCKETS; i++) {
      Vector b = ageBuckets[i];

      if (b != null && b.removeElement(f)) {
        break;
      }
    }

    for (int i = 0; i < PRIORITY_BUCKETS; i++) {
      Vector b = priorityBuckets[i];

      if (b != null && b.removeElement(f)) {
        break;
      }
    }
  }

  private boolean hasPriorityEntries()
  {
    for (int i = 0; i < PRIORITY_BUCKETS; i++) {
      Vector bucket = priorityBuckets[i];
      if (bucket != null && bucket.size() > 0) {
        return true;
      }
    }

    return false;
  }

  private void writeHeaderInt(int i)
  {
    PacketWriter.writeVarInt(buffer, PAYLOAD_OFFSET - 2, i);
  }

  private void sendReply(WinstationDriver driver, boolean status) throws IOException
  {
    // A match sends OP_CONFIRM then 1, payload length 2; a mismatch sends OP_DENY alone, length 1.
    int offset = PAYLOAD_OFFSET;

    if (status) {
      buffer[offset++] = OP_CONFIRM;
      buffer[offset++] = (byte)1;
      writeHeaderInt(2);
    } else {
      buffer[offset++] = OP_DENY;
      writeHeaderInt(1);
    }

    driver.sendDataWithLength(buffer, offset);
  }

  /** Transfer modified/deleted files to server. */
  private void sendUpdates(WinstationDriver driver) throws IOException
  {
    // first select file for update, with respect to packet capacity

    bucketIterator.setBuckets(priorityBuckets);
    // 1400 bytes, less 3 for prefix and length and 9 held back, leave 1388 for records: a 4-byte
    // checksum, plus a type byte if persistent.
    int available = BUFFER_SIZE - PAYLOAD_OFFSET - 9;

    // Selection stops once 5 or fewer bytes remain, so the largest record still fits. Files not
    // taken stay in their buckets, and files neither rename-pending nor missing cost nothing.
    for (boolean hasNext = bucketIterator.hasNext(); hasNext; hasNext = available > 5 && bucketIterator.hasNext()) {
      CacheFile f = (CacheFile)bucketIterator.next();

      if (f.isPersistent()) { // persistent
        if (f.isRenamePending()) {
          pendingSessionAdds.addElement(f);
          f.clearRenamePending();
          available -= 1 + 4;
        } else if (f.isMissing()) {
          pendingSessionDrops.addElement(f);
          available -= 1 + 4;
        }
      } else { // non-persistent
        if (f.isRenamePending()) {
          pendingAdds.addElement(f);
          f.clearRenamePending();
          available -= 4;
        } else if (f.isMissing()) {
          pendingDrops.addElement(f);
          available -= 4;
        }
      }
    }

    // second, construct packet with the appropriate arrays

    int addCount = pendingAdds.size();
    int sessionAddCount = pendingSessionAdds.size();
    int dropCount = pendingDrops.size();
    int sessionDropCount = pendingSessionDrops.size();
    int offset = PAYLOAD_OFFSET + 1;

    if ((addCount + sessionAddCount + dropCount + sessionDropCount) == 0) {
      return;
    }

    // Counts follow the order of the record groups: adds, drops, session adds, session drops.
    offset = PacketWriter.writeVarInt(buffer, offset, addCount);
    offset = PacketWriter.writeVarInt(buffer, offset, dropCount);
    offset = PacketWriter.writeVarInt(buffer, offset, sessionAddCount);
    offset = PacketWriter.writeVarInt(buffer, offset, sessionDropCount);

    for (int i = 0; i < addCount; i++) {
      CacheFile f = (CacheFile)pendingAdds.elementAt(i);

      offset = PacketWriter.writeInt(buffer, offset, f.getChecksum()); // 4
      // Added files leave both bucket arrays but stay in entries; the next directory scan indexes
      // them again.
      removeFromBuckets(f);
    }

    for (int i = 0; i < dropCount; i++) {
      CacheFile f = (CacheFile)pendingDrops.elementAt(i);

      offset = PacketWriter.writeInt(buffer, offset, f.getChecksum()); // 4
      entries.remove(f.getBaseName());
      removeFromBuckets(f);
    }

    // Session adds stay on their bucket lists; with the rename flag cleared, later passes skip
    // them unless they go missing.
    for (int i = 0; i < sessionAddCount; i++) {
      CacheFile f = (CacheFile)pendingSessionAdds.elementAt(i);

      offset = PacketWriter.writeInt(buffer, offset, f.getChecksum()); // 4
      buffer[offset++] = (byte)f.getTypeBits();
    }

    for (int i = 0; i < sessionDropCount; i++) {
      CacheFile f = (CacheFile)pendingSessionDrops.elementAt(i);

      offset = PacketWriter.writeInt(buffer, offset, f.getChecksum()); // 4
      buffer[offset++] = (byte)f.getTypeBits();

      sessionEntries.remove(f.getBaseName());
      removeFromBuckets(f);
    }

    writeHeaderInt(offset - PAYLOAD_OFFSET);
    buffer[PAYLOAD_OFFSET] = OP_UPDATE;
    driver.sendDataWithLength(buffer, offset);
    pendingAdds.removeAllElements();
    pendingSessionAdds.removeAllElements();
    pendingSessionDrops.removeAllElements();
    pendingDrops.removeAllElements();
    // dirty makes the next evict that passes its low-watermark check rescan the directory first.
    dirty = true;
  }

  private boolean checkDue()
  {
    long now = System.currentTimeMillis();
    // Due only once reset has set started and more than a second has passed since the last due
    // check.
    boolean due = started && (lastCheck + CHECK_INTERVAL_MS < now);

    if (due) {
      lastCheck = now;

      // Verify a pseudo-randomly picked file still exists - probabilistic check for deletion of
      // the cache directory, since frequent finer granularity cannot be afforded.

      int hash = (int)(now >> 3) & 0x7FFFFFFF; // ms->2^-3

      int count = 0;

      Vector bucket = null;

      // The probe starts at bucket hash % AGE_BUCKETS and wraps to the first non-empty one, then
      // starts at entry hash % count and takes the first storable file not marked missing.
      for (int i = hash, j = 0; count == 0 && j < AGE_BUCKETS; i++, j++) {
        bucket = ageBuckets[i % AGE_BUCKETS];

        if (bucket != null) {
          count = bucket.size();
        }
      }

      if (count != 0) {
        CacheFile f = null;

        for (int i = hash, j = 0; f == null && j < count; i++, j++) {
          f = (CacheFile)bucket.elementAt(i % count);

          if (!f.isStorable() || f.isMissing()) {
            f = null;
          }
        }

        // If that file is gone, the whole directory is rescanned; with no candidate, nothing is
        // checked.
        if (f != null && !f.getFile().exists()) {
          loadFromDisk();
        }
      }
    }

    return due;
  }

  /**
   * Trigger maintenance op.
   */
  void poll(WinstationDriver driver) throws IOException
  {
    // Eviction runs first, so priority entries it adds are seen in the same poll.
    if (checkDue()) {
      evict();

      if (hasPriorityEntries()) {
        sendUpdates(driver);
      }
    }
  }

  void putBitmap(int hashA, int hashB, byte[] source, int offset, int length)
  {
    String name = CacheFile.buildFileName(hashA, hashB, 0).intern();
    int step = stepIndex;
    int timeBits = TIME_BITS;
    CacheFile f = (CacheFile)entries.get(name);

    if (f != null) {
      if (f.isLocked()) {
        return; // update not allowed
      }

      // An unlocked entry gets a primary id of at most stepIndex, its secondary value lowered by
      // one but not below 0, and the newest age. Its old length leaves mTotalSize before new data
      // is stored.
      f.updateParams(Math.min(step, f.getPrimaryId()), Math.max(0, f.getSecondaryId() - 1), ageBucket);
      removeFromBuckets(f);
      mTotalSize -= f.getTotalLength();
      f.store(source, offset, length);
    } else {
      f = new CacheFile(cacheDir, name, step, timeBits, ageBucket, source, offset, length);
      entries.put(name, f);
    }

    // A corrupt result is deleted and removed from entries with no length added back.
    if (f.isCorrupt()) {
      f.delete();
      entries.remove(f.getBaseName());
    } else {
      indexEntry(f);
      mTotalSize += f.getTotalLength();

      // Crossing the high watermark rescans and evicts at once rather than waiting for poll.
      if (mTotalSize >= highWatermark) {
        loadFromDisk();
        evict();
      }
    }
  }

  void touchKey(int hashA, int hashB)
  {
    // Same flow as putBitmap but on sessionEntries, with hashB in the third name position and only
    // the timestamp refreshed.
    String name = CacheFile.buildFileName(hashA, 0, hashB).intern();
    int step = stepIndex;
    int timeBits = TIME_BITS;
    CacheFile f = (CacheFile)sessionEntries.get(name);

    if (f != null) {
      if (f.isLocked()) {
        return; // update not allowed
      }

      f.updateParams(Math.min(step, f.getPrimaryId()), Math.max(0, f.getSecondaryId() - 1), ageBucket);
      removeFromBuckets(f);
      mTotalSize -= f.getTotalLength();
      f.updateTimestamp();
    } else {
      f = new CacheFile(cacheDir, name, step, timeBits, ageBucket);
      sessionEntries.put(name, f);
    }

    if (f.isCorrupt()) {
      f.delete();
      sessionEntries.remove(f.getBaseName());
    } else {
      indexEntry(f);
      mTotalSize += f.getTotalLength();

      if (mTotalSize >= highWatermark) {
        loadFromDisk();
        evict();
      }
    }
  }

  /**
   * Compare cached data with server-supplied data. Respond with
   * confirmation upon match.
   */
  boolean verifyEntry(int hashA, int hashB, byte[] source, int offset, int length, WinstationDriver driver) throws IOException
  {
    String name = CacheFile.buildFileName(hashA, hashB, 0).intern();
    CacheFile f = (CacheFile)entries.get(name);

    // Content is compared only when the stored length matches; a missing entry or a mismatch sends
    // OP_DENY.
    boolean match = f != null && f.getDataLength() == length && f.read(source, offset);

    sendReply(driver, match);

    if (!match) {
      loadFromDisk();
    }

    return match;
  }
}

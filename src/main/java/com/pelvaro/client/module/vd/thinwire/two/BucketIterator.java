/*
 * Walks an array of Vector buckets as one sequence, from the last index down to 0, skipping null
 * and empty buckets; setBuckets must be called first, and next returns null once every bucket is
 * used up.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import java.util.Vector;

/** Utility class to allow uniform scanning of file buckets. */
class BucketIterator // package
{
  private Vector[] buckets;
  private Vector currentBucket;
  private int bucketIndex;
  private int bucketSize;
  private int itemIndex;
  private final FileCache owner;

  private BucketIterator(FileCache owner)
  {
    this.owner = owner;
  }

  void setBuckets(Vector buckets[])
  {
    this.buckets = buckets;
    bucketIndex = buckets.length - 1; // iterate from oldest to youngest
    currentBucket = buckets[bucketIndex];
    bucketSize = 0;
    itemIndex = 0;
  }

  public boolean hasNext()
  {
    // setBuckets leaves bucketSize at 0, so the first call loads the last bucket here.
    while (itemIndex >= bucketSize) {
      do {
        if (bucketIndex < 0) {
          return false;
        }

        currentBucket = buckets[bucketIndex--];
      } while (currentBucket == null);

      itemIndex = 0;
      bucketSize = currentBucket.size();
    }

    return true;
  }

  public Object next()
  {
    return hasNext() ? currentBucket.elementAt(itemIndex++) : null;
  }

  BucketIterator(FileCache owner, CacheTag tag)
  {
    this(owner);
  }
}

package com.pelvaro.client.module.vd.thinwire;

final class CacheKey
{
    public long timestamp;
    public boolean isPersistent;
    public long hashLow;
    public long hashHigh;

    public CacheKey(String hashString, long timestamp, boolean isPersistent)
    {

        /*
         * The first 16 hex digits of the hash string are parsed as two
         * 8-digit halves.
         */

        this.timestamp = timestamp;
        this.isPersistent = isPersistent;

        // Strings shorter than 16 characters throw StringIndexOutOfBoundsException.
        String high = hashString.substring(0, 8);
        String low = hashString.substring(8, 16);

        // Eight hex digits never exceed 0xFFFFFFFF, so each half stays non-negative; a non-hex
        // character throws NumberFormatException.
        this.hashHigh = Long.valueOf(high, 16).longValue();
        this.hashLow = Long.valueOf(low, 16).longValue();

    }
}

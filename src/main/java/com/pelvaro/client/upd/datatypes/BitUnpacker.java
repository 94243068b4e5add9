/*
 * Expands each data byte into 8 output bytes of 0 or 1, high bit first. Trailing zero bits are
 * skipped rather than written, so into must start zeroed.
 */
package com.pelvaro.client.upd.datatypes;

abstract class BitUnpacker {
  public static byte[] unpackBits(byte[] into, byte[] data) {
    int bit = 0;
    int counter = 0;
    for (int i = 0; i < data.length; i++) {
      byte temp = data[i];

      while ((temp != 0) && (counter < into.length)) {
        into[counter++] = (byte) ((temp & 0x80) >> 7);
        temp = (byte) (temp << 1);
      }

      bit += 8;
      counter = bit;
    }
    return (into);
  }
}

/*
 * Combines two bytes, high byte first, into a signed 16-bit value held in an int.
 */
package com.pelvaro.client.upd.datatypes;

abstract class BigEndianReader {
  
  private BigEndianReader() { }
  
  public static int readShort(byte[] buffer, int index) 
    { return buffer[index] << 8 | buffer[index+1] & 0x00FF; }

}

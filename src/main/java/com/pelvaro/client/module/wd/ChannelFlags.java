/*
 * Bit masks for the eight bits of a low byte, 0x01 to 0x80, with FLAG_ALT_32 as a second name for
 * 0x20.
 */
package com.pelvaro.client.module.wd;

/*
 * Bit flag values.
 */
public interface ChannelFlags {
  public final static int BIT_1   = 0x0001;
  public final static int BIT_2   = 0x0002;
  public final static int BIT_4   = 0x0004;
  public final static int BIT_8   = 0x0008;
  public final static int BIT_16  = 0x0010;
  public final static int BIT_32  = 0x0020;
  public final static int BIT_64  = 0x0040;
  public final static int BIT_128 = 0x0080;

  public static final int FLAG_ALT_32 = BIT_32;
}

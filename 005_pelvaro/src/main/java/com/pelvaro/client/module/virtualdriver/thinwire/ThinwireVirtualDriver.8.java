package com.pelvaro.client.module.virtualdriver.thinwire;

import com.pelvaro.client.TimerUser;
import com.pelvaro.client.Ui.Paintable;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.winstation.ModeChangeListener;
import com.pelvaro.client.UiResources;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageProducer;

/**
 * Final Thinwire virtual driver that plays several roles at once. As an AWT ImageProducer it
 * supplies pixel data to images. As a mouse, mouse-motion and key listener it receives input
 * events. As a Runnable it can be the body of a thread. It also takes part through the
 * VirtualDriver, Paintable, TimerUser, UiResources and ModeChangeListener interfaces. Because the
 * class is final, none of these roles can be overridden by a subclass.
 */
public final class ThinwireVirtualDriver implements VirtualDriver, Paintable, MouseListener, MouseMotionListener, Runnable, ImageProducer,
    TimerUser, UiResources, ModeChangeListener, KeyListener
{
    // Expands one byte of bit flags into eight bytes at pos: bit 7 maps to pos+0 and bit 0 to pos+7.
    // A clear bit writes fgByte, a set bit writes bgByte.
    private final static void expandBits(byte bitPattern, byte[] pixelBytes, int pos,byte fgByte, byte bgByte)
    {
        // The 0xff mask turns the signed byte (-128..127) into 0..255, so cases 128 to 255 can be
        // reached. Without the mask every negative byte would go to the default branch and write
        // nothing, leaving eight stale bytes in the buffer. For example, (byte)0xB4 is -76 as a
        // Java byte but switches as 180. The method reads no field, so its output depends only on
        // its arguments. Two calls can only interfere if they write overlapping ranges of the same
        // array. The caller must pass a non-null array with pos >= 0 and pos + 8 <=
        // pixelBytes.length. Otherwise an ArrayIndexOutOfBoundsException or NullPointerException
        // is thrown. Java checks the index of each chained assignment just before storing into it,
        // innermost first. So when only the last few positions are out of range, some of the eight
        // bytes may already be written before the exception.
        switch (bitPattern & 0xff){
            // Every case assigns each of pos+0 .. pos+7 exactly once and then returns. So the
            // previous contents of those eight bytes never matter, and no case falls through into
            // the next. Each case must stay equal to the loop "pixelBytes[pos+i] = ((bitPattern >>
            // (7 - i)) & 1) == 0 ? fgByte : bgByte" for i = 0..7. Any edit to a single case has to
            // keep that equivalence, or one bit pattern will render differently from the rest. If
            // fgByte equals bgByte, all eight bytes receive that one value whatever the pattern.
            case 0: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; return;
            // Each even case n and the odd case n + 1 differ only at pos+7, which follows bit 0.
            // For example, case 0 writes fgByte to all eight positions. Case 1 writes the same,
            // except bgByte lands at pos+7.
            case 1: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+7] = bgByte; return;
            case 2: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+6] = bgByte; return;
            case 3: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 4: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+5] = bgByte; return;
            case 5: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 6: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 7: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = fgByte; pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 8: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+4] = bgByte; return;
            case 9: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            case 10: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 11: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 12: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 13: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 14: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 15: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = fgByte; pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 16: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+3] = bgByte; return;
            case 17: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+3] = pixelBytes[pos+7] = bgByte; return;
            case 18: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+3] = pixelBytes[pos+6] = bgByte; return;
            case 19: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 20: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+3] = pixelBytes[pos+5] = bgByte; return;
            case 21: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 22: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 23: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = fgByte; pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 24: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+3] = pixelBytes[pos+4] = bgByte; return;
            case 25: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            case 26: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 27: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 28: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 29: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 30: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 31: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = fgByte; pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            // Cases 32 to 63 all have bit 5 set and bits 7 and 6 clear. So pos+2 is always bgByte
            // here, and pos+0 and pos+1 are always fgByte.
            case 32: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = bgByte; return;
            case 33: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+7] = bgByte; return;
            case 34: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+6] = bgByte; return;
            case 35: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 36: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+5] = bgByte; return;
            case 37: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 38: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 39: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 40: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+4] = bgByte; return;
            case 41: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            case 42: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 43: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 44: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 45: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 46: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 47: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 48: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = bgByte; return;
            case 49: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+7] = bgByte; return;
            case 50: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = bgByte; return;
            case 51: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 52: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = bgByte; return;
            case 53: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 54: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 55: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 56: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = bgByte; return;
            case 57: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            case 58: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 59: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 60: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 61: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 62: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 63: pixelBytes[pos+0] = pixelBytes[pos+1] = fgByte; pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            // Cases 64 to 127 all have bit 6 set and bit 7 clear. So pos+1 is always bgByte here,
            // and pos+0 is always fgByte.
            case 64: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = bgByte; return;
            case 65: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+7] = bgByte; return;
            case 66: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+6] = bgByte; return;
            case 67: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 68: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+5] = bgByte; return;
            case 69: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 70: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 71: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 72: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+4] = bgByte; return;
            case 73: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            case 74: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 75: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 76: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 77: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 78: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 79: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 80: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = bgByte; return;
            case 81: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+7] = bgByte; return;
            case 82: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+6] = bgByte; return;
            case 83: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 84: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = bgByte; return;
            // Worked example: 85 is binary 01010101. Positions 0, 2, 4 and 6 (clear bits) get
            // fgByte, and positions 1, 3, 5 and 7 (set bits) get bgByte. This gives an alternating
            // pattern that starts with the foreground value.
            case 85: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 86: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 87: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 88: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = bgByte; return;
            case 89: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            case 90: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 91: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 92: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 93: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 94: pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 95: pixelBytes[pos+0] = pixelBytes[pos+2] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 96: pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = bgByte; return;
            case 97: pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+7] = bgByte; return;
            case 98: pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+6] = bgByte; return;
            case 99: pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 100: pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = bgByte; return;
            case 101: pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 102: pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 103: pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 104: pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = bgByte; return;
            case 105: pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            case 106: pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 107: pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 108: pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 109: pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 110: pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 111: pixelBytes[pos+0] = pixelBytes[pos+3] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 112: pixelBytes[pos+0] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = bgByte; return;
            case 113: pixelBytes[pos+0] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+7] = bgByte; return;
            case 114: pixelBytes[pos+0] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = bgByte; return;
            case 115: pixelBytes[pos+0] = pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 116: pixelBytes[pos+0] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = bgByte; return;
            case 117: pixelBytes[pos+0] = pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 118: pixelBytes[pos+0] = pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 119: pixelBytes[pos+0] = pixelBytes[pos+4] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 120: pixelBytes[pos+0] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = bgByte; return;
            case 121: pixelBytes[pos+0] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            case 122: pixelBytes[pos+0] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 123: pixelBytes[pos+0] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 124: pixelBytes[pos+0] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 125: pixelBytes[pos+0] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 126: pixelBytes[pos+0] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            // Case 127 (binary 01111111) is the last value a non-negative byte can produce. Across
            // all cases 0 to 127, pos+0 is fgByte, because bit 7 is clear.
            case 127: pixelBytes[pos+0] = fgByte; pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            // Cases 128 to 255 come only from negative bytes, -128 to -1, once they pass through
            // the 0xff mask. For example, (byte)0x80 == -128 arrives here as 128. It sets only
            // pos+0 to bgByte and the other seven positions to fgByte. In every case from here up,
            // pos+0 is bgByte.
            case 128: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = bgByte; return;
            case 129: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+7] = bgByte; return;
            case 130: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+6] = bgByte; return;
            case 131: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 132: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+5] = bgByte; return;
            case 133: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 134: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 135: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 136: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+4] = bgByte; return;
            case 137: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            case 138: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 139: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 140: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 141: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 142: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 143: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 144: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = bgByte; return;
            case 145: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+7] = bgByte; return;
            case 146: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+6] = bgByte; return;
            case 147: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 148: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+5] = bgByte; return;
            case 149: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 150: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 151: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 152: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = bgByte; return;
            case 153: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            case 154: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 155: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 156: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 157: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 158: pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 159: pixelBytes[pos+1] = pixelBytes[pos+2] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 160: pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = bgByte; return;
            case 161: pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+7] = bgByte; return;
            case 162: pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+6] = bgByte; return;
            case 163: pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 164: pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+5] = bgByte; return;
            case 165: pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 166: pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 167: pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 168: pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = bgByte; return;
            case 169: pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            // Case 170 (binary 10101010) mirrors case 85. Positions 0, 2, 4 and 6 get bgByte and
            // positions 1, 3, 5 and 7 get fgByte. The masked value of (byte)0xAA, which is -86 as
            // a signed byte, lands here.
            case 170: pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 171: pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 172: pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 173: pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 174: pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 175: pixelBytes[pos+1] = pixelBytes[pos+3] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 176: pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = bgByte; return;
            case 177: pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+7] = bgByte; return;
            case 178: pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = bgByte; return;
            case 179: pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            // Worked example: 180 is binary 10110100. Bits 7, 5, 4 and 2 are set, so pos+0, pos+2,
            // pos+3 and pos+5 get bgByte. Bits 6, 3, 1 and 0 are clear, so pos+1, pos+4, pos+6 and
            // pos+7 get fgByte. This is exactly what this case assigns.
            case 180: pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = bgByte; return;
            case 181: pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 182: pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 183: pixelBytes[pos+1] = pixelBytes[pos+4] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 184: pixelBytes[pos+1] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = bgByte; return;
            case 185: pixelBytes[pos+1] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            case 186: pixelBytes[pos+1] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 187: pixelBytes[pos+1] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 188: pixelBytes[pos+1] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 189: pixelBytes[pos+1] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 190: pixelBytes[pos+1] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 191: pixelBytes[pos+1] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            // Cases 192 to 255 all have bits 7 and 6 set. So pos+0 and pos+1 are always bgByte
            // from here to the end.
            case 192: pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = bgByte; return;
            case 193: pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+7] = bgByte; return;
            case 194: pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+6] = bgByte; return;
            case 195: pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 196: pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+5] = bgByte; return;
            case 197: pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 198: pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 199: pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 200: pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = bgByte; return;
            case 201: pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            case 202: pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 203: pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 204: pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 205: pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 206: pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 207: pixelBytes[pos+2] = pixelBytes[pos+3] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 208: pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = bgByte; return;
            case 209: pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+7] = bgByte; return;
            case 210: pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+6] = bgByte; return;
            case 211: pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 212: pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = bgByte; return;
            case 213: pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 214: pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 215: pixelBytes[pos+2] = pixelBytes[pos+4] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 216: pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = bgByte; return;
            case 217: pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            case 218: pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 219: pixelBytes[pos+2] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 220: pixelBytes[pos+2] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 221: pixelBytes[pos+2] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 222: pixelBytes[pos+2] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 223: pixelBytes[pos+2] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 224: pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = bgByte; return;
            case 225: pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+7] = bgByte; return;
            case 226: pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+6] = bgByte; return;
            case 227: pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 228: pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = bgByte; return;
            case 229: pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 230: pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 231: pixelBytes[pos+3] = pixelBytes[pos+4] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 232: pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = bgByte; return;
            case 233: pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            case 234: pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 235: pixelBytes[pos+3] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 236: pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 237: pixelBytes[pos+3] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 238: pixelBytes[pos+3] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 239: pixelBytes[pos+3] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            // Case 240 (binary 11110000) splits the eight bytes in half. The first four get bgByte
            // and the last four get fgByte. This is the inverse layout of case 15.
            case 240: pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = bgByte; return;
            case 241: pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+7] = bgByte; return;
            case 242: pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = bgByte; return;
            case 243: pixelBytes[pos+4] = pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 244: pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = bgByte; return;
            case 245: pixelBytes[pos+4] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 246: pixelBytes[pos+4] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            case 247: pixelBytes[pos+4] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 248: pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = bgByte; return;
            case 249: pixelBytes[pos+5] = pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+7] = bgByte; return;
            case 250: pixelBytes[pos+5] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = bgByte; return;
            case 251: pixelBytes[pos+5] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            case 252: pixelBytes[pos+6] = pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = bgByte; return;
            case 253: pixelBytes[pos+6] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+7] = bgByte; return;
            case 254: pixelBytes[pos+7] = fgByte; pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = bgByte; return;
            // Case 255 is reached by the byte value -1 (0xFF). It writes bgByte to all eight
            // positions, the counterpart of case 0, which writes fgByte everywhere.
            case 255: pixelBytes[pos+0] = pixelBytes[pos+1] = pixelBytes[pos+2] = pixelBytes[pos+3] = pixelBytes[pos+4] = pixelBytes[pos+5] = pixelBytes[pos+6] = pixelBytes[pos+7] = bgByte; return;
            // After the 0xff mask the switch value is always in 0..255, and each of those values
            // has its own case above. So this branch is never taken. If it ever were, the eight
            // target bytes would be left untouched.
            default: return;
        }
    }
}

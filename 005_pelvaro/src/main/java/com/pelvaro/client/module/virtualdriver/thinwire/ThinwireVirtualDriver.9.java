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
 * Besides the client's own driver, paint, timer, resource and mode-change interfaces, this
 * implements the AWT mouse, mouse-motion and key listener interfaces, ImageProducer and Runnable.
 * One instance can therefore serve as a listener, an image source and a thread body at once. The
 * class is final, so none of that behaviour can be changed by subclassing. The mask writer below
 * is static and reads no instance state, so it can be called before any instance exists.
 */
public final class ThinwireVirtualDriver
        implements VirtualDriver, Paintable, MouseListener, MouseMotionListener,
                   Runnable, ImageProducer, TimerUser, UiResources, ModeChangeListener,
                   KeyListener {

    // Stores value into the eight bytes starting at offset wherever the matching bit of mask
    // is set; the highest bit selects buffer[offset], the lowest buffer[offset + 7].
    private static final void writeByteByMask(byte mask, byte[] buffer, int offset, byte value) {
        // mask is a signed byte, so any mask with the top bit set arrives here as a value from
        // -128 to -1. The & 255 turns those into 128 to 255, where the cases below expect them.
        // Without it, none of those values would match a case and they would fall to default, so
        // every mask using the highest bit would write nothing. For example, (byte) 0x81 is -127,
        // and -127 & 255 = 129, which writes buffer[offset] and buffer[offset + 7].
        switch (mask & 255) {
            // The lowest bit alone selects the last byte of the group, buffer[offset + 7]. Every
            // odd mask writes that byte and every even mask leaves it unchanged.
            case 1:
                buffer[offset + 7] = value;
                return;

            // Bit 1 maps to buffer[offset + 6]. From here on each case is the union of the
            // single-bit cases for its set bits, so case 3 performs exactly the stores of case 1
            // and case 2 together.
            case 2:
                buffer[offset + 6] = value;
                return;

            case 3:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                return;

            case 4:
                buffer[offset + 5] = value;
                return;

            case 5:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                return;

            case 6:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                return;

            case 7:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                return;

            // Bit 3 maps to buffer[offset + 4]. Masks 1 to 15 only ever touch buffer[offset + 4]
            // through buffer[offset + 7], so a caller whose buffer ends at offset + 7 can still
            // use them.
            case 8:
                buffer[offset + 4] = value;
                return;

            case 9:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                return;

            case 10:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                return;

            case 11:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                return;

            case 12:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                return;

            case 13:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                return;

            case 14:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                return;

            // 0x0F sets the four low bits and fills the last four bytes, buffer[offset + 4] to
            // buffer[offset + 7], while the first four bytes of the group are left unchanged.
            case 15:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                return;

            // Bit 4 maps to buffer[offset + 3]. Each mask m from 17 to 31 performs the stores of
            // mask m - 16 plus this one.
            case 16:
                buffer[offset + 3] = value;
                return;

            case 17:
                buffer[offset + 7] = value;
                buffer[offset + 3] = value;
                return;

            case 18:
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                return;

            case 19:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                return;

            case 20:
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                return;

            case 21:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                return;

            case 22:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                return;

            case 23:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                return;

            case 24:
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                return;

            case 25:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                return;

            case 26:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                return;

            case 27:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                return;

            case 28:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                return;

            case 29:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                return;

            case 30:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                return;

            case 31:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                return;

            // Bit 5 maps to buffer[offset + 2]. Each mask m from 33 to 63 performs the stores of
            // mask m - 32 plus this one.
            case 32:
                buffer[offset + 2] = value;
                return;

            case 33:
                buffer[offset + 7] = value;
                buffer[offset + 2] = value;
                return;

            case 34:
                buffer[offset + 6] = value;
                buffer[offset + 2] = value;
                return;

            case 35:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 2] = value;
                return;

            case 36:
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                return;

            case 37:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                return;

            case 38:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                return;

            case 39:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                return;

            case 40:
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                return;

            case 41:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                return;

            case 42:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                return;

            case 43:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                return;

            case 44:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                return;

            case 45:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                return;

            case 46:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                return;

            case 47:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                return;

            case 48:
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            case 49:
                buffer[offset + 7] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            case 50:
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            // 0x33 selects two pairs, buffer[offset + 2], buffer[offset + 3], buffer[offset + 6]
            // and buffer[offset + 7]. The other four bytes keep their contents.
            case 51:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            case 52:
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            case 53:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            case 54:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            case 55:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            case 56:
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            case 57:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            case 58:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            case 59:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            case 60:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            case 61:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            case 62:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            case 63:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                return;

            // Bit 6 maps to buffer[offset + 1]. Each mask m from 65 to 127 performs the stores of
            // mask m - 64 plus this one.
            case 64:
                buffer[offset + 1] = value;
                return;

            case 65:
                buffer[offset + 7] = value;
                buffer[offset + 1] = value;
                return;

            case 66:
                buffer[offset + 6] = value;
                buffer[offset + 1] = value;
                return;

            case 67:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 1] = value;
                return;

            case 68:
                buffer[offset + 5] = value;
                buffer[offset + 1] = value;
                return;

            case 69:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 1] = value;
                return;

            case 70:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 1] = value;
                return;

            case 71:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 1] = value;
                return;

            case 72:
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                return;

            case 73:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                return;

            case 74:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                return;

            case 75:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                return;

            case 76:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                return;

            case 77:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                return;

            case 78:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                return;

            case 79:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                return;

            case 80:
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            case 81:
                buffer[offset + 7] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            case 82:
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            case 83:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            case 84:
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            // 0x55 sets every other bit starting from the lowest, so it writes the odd positions
            // buffer[offset + 1], buffer[offset + 3], buffer[offset + 5] and buffer[offset + 7].
            // Together with mask 170 it covers all eight bytes with no overlap, since 85 + 170 =
            // 255.
            case 85:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            case 86:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            case 87:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            case 88:
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            case 89:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            case 90:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            case 91:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            case 92:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            case 93:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            case 94:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            case 95:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                return;

            case 96:
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 97:
                buffer[offset + 7] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 98:
                buffer[offset + 6] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 99:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            // 100 = 64 + 32 + 4, so the stores go to buffer[offset + 1], buffer[offset + 2] and
            // buffer[offset + 5].
            case 100:
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 101:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            // 0x66 selects the two middle pairs, buffer[offset + 1], buffer[offset + 2],
            // buffer[offset + 5] and buffer[offset + 6]. The first and last byte of the group are
            // left alone.
            case 102:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 103:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 104:
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 105:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 106:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 107:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 108:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 109:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 110:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 111:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 112:
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 113:
                buffer[offset + 7] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 114:
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 115:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 116:
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 117:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 118:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 119:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 120:
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 121:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 122:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 123:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 124:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 125:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            case 126:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            // 0x7F is the largest mask that leaves buffer[offset] untouched. Every other byte of
            // the group receives value.
            case 127:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                return;

            // The top bit alone selects buffer[offset] itself. This is the first case that touches
            // it; every case from here up to 255 writes it, and no case below 128 ever does. A
            // mask byte of -128 lands here after the & 255.
            case 128:
                buffer[offset] = value;
                return;

            case 129:
                buffer[offset + 7] = value;
                buffer[offset] = value;
                return;

            case 130:
                buffer[offset + 6] = value;
                buffer[offset] = value;
                return;

            case 131:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset] = value;
                return;

            case 132:
                buffer[offset + 5] = value;
                buffer[offset] = value;
                return;

            case 133:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset] = value;
                return;

            case 134:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset] = value;
                return;

            case 135:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset] = value;
                return;

            case 136:
                buffer[offset + 4] = value;
                buffer[offset] = value;
                return;

            case 137:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                buffer[offset] = value;
                return;

            case 138:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset] = value;
                return;

            case 139:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset] = value;
                return;

            case 140:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset] = value;
                return;

            case 141:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset] = value;
                return;

            case 142:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset] = value;
                return;

            case 143:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset] = value;
                return;

            case 144:
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            case 145:
                buffer[offset + 7] = value;
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            case 146:
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            case 147:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            case 148:
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            case 149:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            case 150:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            case 151:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            case 152:
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            case 153:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            case 154:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            case 155:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            // 156 = 128 + 16 + 8 + 4, so the stores go to buffer[offset], buffer[offset + 3],
            // buffer[offset + 4] and buffer[offset + 5].
            case 156:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            case 157:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            case 158:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            case 159:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset] = value;
                return;

            case 160:
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 161:
                buffer[offset + 7] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 162:
                buffer[offset + 6] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 163:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 164:
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 165:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 166:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 167:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 168:
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 169:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            // 0xAA sets every other bit starting from the highest, so it writes the even positions
            // buffer[offset], buffer[offset + 2], buffer[offset + 4] and buffer[offset + 6]. It is
            // the exact complement of mask 85.
            case 170:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 171:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 172:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 173:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 174:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 175:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 176:
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 177:
                buffer[offset + 7] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 178:
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 179:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 180:
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 181:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 182:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 183:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 184:
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 185:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 186:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 187:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 188:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 189:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 190:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            case 191:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset] = value;
                return;

            // 0xC0 selects only the first two bytes of the group, buffer[offset] and buffer[offset
            // + 1]. A buffer holding just offset + 2 bytes is enough for this mask.
            case 192:
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 193:
                buffer[offset + 7] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 194:
                buffer[offset + 6] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 195:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 196:
                buffer[offset + 5] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 197:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 198:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 199:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 200:
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 201:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 202:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 203:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            // 0xCC selects buffer[offset], buffer[offset + 1], buffer[offset + 4] and
            // buffer[offset + 5], two pairs with a gap of two bytes between them.
            case 204:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 205:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 206:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 207:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 208:
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 209:
                buffer[offset + 7] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 210:
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 211:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 212:
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 213:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 214:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 215:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 216:
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 217:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 218:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 219:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 220:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 221:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 222:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 223:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 224:
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 225:
                buffer[offset + 7] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 226:
                buffer[offset + 6] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 227:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 228:
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 229:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 230:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 231:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 232:
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 233:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 234:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 235:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 236:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 237:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 238:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 239:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            // 0xF0 fills the first four bytes, buffer[offset] to buffer[offset + 3], and leaves
            // the last four alone. Together with mask 15 it covers the whole group.
            case 240:
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 241:
                buffer[offset + 7] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 242:
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 243:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 244:
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 245:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 246:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 247:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 248:
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 249:
                buffer[offset + 7] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 250:
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 251:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 252:
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            case 253:
                buffer[offset + 7] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            // 0xFE writes every byte but the last, buffer[offset + 7]. After the & 255 this is
            // what a mask byte of -2 becomes.
            case 254:
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            // Every bit set, which is what a mask byte of -1 becomes after the & 255. All eight
            // bytes from buffer[offset] to buffer[offset + 7] receive value, the same result as
            // eight single-bit calls with masks 1, 2, 4 and so on up to 128.
            case 255:
                buffer[offset + 7] = value;
                buffer[offset + 6] = value;
                buffer[offset + 5] = value;
                buffer[offset + 4] = value;
                buffer[offset + 3] = value;
                buffer[offset + 2] = value;
                buffer[offset + 1] = value;
                buffer[offset] = value;
                return;

            // After the & 255 the switch value lies in 0 to 255, and every value from 1 to 255 has
            // its own case above, so only a zero mask reaches this branch. It returns without
            // reading buffer or offset. A zero mask therefore never throws, even with a null
            // buffer or an offset far past the end of the array.
            default:
                return;
        }
    }
}

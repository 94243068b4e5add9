/*
 * Builds each outgoing message in a fresh ByteArrayOutputStream as one type byte, a length written
 * by ByteUtil.writeLength, and then payload ints written by ByteUtil.writeInt. The finished array
 * goes to the channel in a single writeToDriver call. Window commands all go through sendRaw under
 * type 54, while the other senders use their own type byte. Every rectangle is written by
 * writeRect as left, top, right and bottom edges.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;

import com.pelvaro.client.module.vd.twi.TwiDisplayChannel;
import com.pelvaro.client.util.ByteUtil;

/**
 * Encodes TWI control messages and writes them to the display channel.
 */
public class EventSink {
    private TwiDisplayChannel sink;

    public EventSink(TwiDisplayChannel sink) {
        this.sink = sink;
    }

    public final void sendWindowBounds(int id, Rectangle rect) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(10);
        // The declared length 20 counts the id plus the four rectangle edges, five ints at four
        // bytes each.
        ByteUtil.writeLength(bos, 20);
        ByteUtil.writeInt(bos, id);
        writeRect(bos, rect);
        byte[] b = bos.toByteArray();
        sink.writeToDriver(b, 0, b.length);
    }

    public final void sendActivate(int id) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(14);
        ByteUtil.writeLength(bos, 4);
        ByteUtil.writeInt(bos, id);
        byte[] b = bos.toByteArray();
        sink.writeToDriver(b, 0, b.length);
    }

    public final void sendDeactivate(int id) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(11);
        ByteUtil.writeLength(bos, 4);
        ByteUtil.writeInt(bos, id);
        byte[] b = bos.toByteArray();
        sink.writeToDriver(b, 0, b.length);
    }

    /**
     * Five ints follow the type byte, giving the declared length of 20; lParamHi is sent as its
     * own int rather than combined with lParamLo.
     */
    private void sendRaw(int id, int message, int wParam, int lParamLo, int lParamHi) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(54);
        ByteUtil.writeLength(bos, 20);
        ByteUtil.writeInt(bos, id);
        ByteUtil.writeInt(bos, message);
        ByteUtil.writeInt(bos, wParam);
        ByteUtil.writeInt(bos, lParamLo);
        ByteUtil.writeInt(bos, lParamHi);
        byte[] b = bos.toByteArray();
        sink.writeToDriver(b, 0, b.length);
    }

    /**
     * Asks the server to maximize a window.
     * 
     * @param id
     *            identifies the window to maximize.
     */
    public void sendMaximize(int id) {
        sendRaw(id, 0x112 /* WM_SYSCOMMAND */, 0xf030 /* SC_MAXIMIZE */, 0, 0);
    }

    /**
     * Asks the server to minimize a window.
     */
    public void sendMinimize(int id) {
        sendRaw(id, 0x112 /* WM_SYSCOMMAND */, 0xf020 /* SC_MINIMIZE */, 0, 0);
    }

    public void sendRaise(int id) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(12);
        ByteUtil.writeLength(bos, 4);
        ByteUtil.writeInt(bos, id);
        byte[] b = bos.toByteArray();
        sink.writeToDriver(b, 0, b.length);
    }

    public void sendEvent(int id, int isPress, int keyCode) {
        // Packs isPress into the low 16 bits and keyCode into the high 16 bits of one parameter,
        // so isPress 1 with keyCode 0x41 gives 0x00410001; any keyCode bits above 16 are shifted
        // out.
        sendRaw(id, 0x313, 0, (isPress&0xffff)|(keyCode<<16),
                0);
    }

    void sendCustom(int id, int value1, int value2) {
        sendRaw(id, 1025 /* WM_USER + 1 */, value1, value2, 0);
    }

    /**
     * Writes edges rather than a size, so x 10 with width 30 gives left 10 and right 40.
     */
    protected void writeRect(ByteArrayOutputStream bos, Rectangle rect) {
        ByteUtil.writeInt(bos, rect.x);
        ByteUtil.writeInt(bos, rect.y);
        ByteUtil.writeInt(bos, rect.x+rect.width);
        ByteUtil.writeInt(bos, rect.y+rect.height);
    }

    /**
     * Each index pairs a before rectangle with an after rectangle, 32 bytes per pair after a
     * four-byte count, so three pairs declare 4+96=100. If rectsAfter is shorter than rectsBefore,
     * the loop throws ArrayIndexOutOfBoundsException.
     */
    void sendRegions(Rectangle[] rectsBefore, Rectangle[] rectsAfter) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(59);
        ByteUtil.writeLength(bos, 4+32*rectsBefore.length);
        ByteUtil.writeInt(bos, rectsBefore.length);
        for (int i = 0; i < rectsBefore.length; i++) {
            writeRect(bos, rectsBefore[i]);
            writeRect(bos, rectsAfter[i]);
        }
        byte[] b = bos.toByteArray();
        sink.writeToDriver(b, 0, b.length);
    }

    public void sendWindowInfo(Rectangle b) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(53);
        // The value 456 covers the 16-byte rectangle, one int flag and the 436 zero bytes of
        // padding written below.
        ByteUtil.writeLength(bos, 456);
        writeRect(bos, b);
        ByteUtil.writeInt(bos, 1); 
        bos.write(new byte[436], 0, 436);
        byte[] p = bos.toByteArray();
        sink.writeToDriver(p, 0, p.length);
    }
}

/*
 * Builds TWI channel packets and sends each one with a single writeData call. Every packet starts
 * with one command byte and a length from PacketWriter.writeLength, followed by int fields written
 * through PacketWriter.writeInt. sendMessage is the shared five-int form used for maximize,
 * minimize and style; the other senders build their own packets. The byte order and length
 * encoding are whatever PacketWriter uses.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.module.vd.twi.TWIChannelHandler;
import com.pelvaro.client.util.PacketWriter;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;

public class TwiMessageWriter {

    private TWIChannelHandler channel;
    // TWI messages
    private static final int WM_SYSCOMMAND = 0x112;
    private static final int SC_MINIMIZE = 0xf020;
    private static final int SC_MAXIMIZE = 0xf030;
    private static final int SC_CLOSE = 0xf060;
    private static final int SC_RESTORE = 0xF120;
    private static final int STYLE_MSG = 0x313;
    private static final int FLAG_NONE = 0;
    private static final int ALL_BITS = 0xffffffff;
    private static final int ENABLED = 1;

    public TwiMessageWriter(TWIChannelHandler channel) {
        this.channel = channel;
    }

    public final void sendWindowBounds(int windowId, Rectangle bounds) {
        ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();
        messageBuffer.write(10);
        // 20 bytes: a 4-byte window id plus the four 4-byte rectangle ints.
        PacketWriter.writeLength(messageBuffer, 20);
        PacketWriter.writeInt(messageBuffer, windowId);
        writeRectangle(messageBuffer, bounds);
        byte[] message = messageBuffer.toByteArray();
        channel.writeData(message, 0, message.length);
    }

    public final void sendActivate(int windowId) {
        ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();
        messageBuffer.write(14);
        // The body is just the 4-byte window id.
        PacketWriter.writeLength(messageBuffer, 4);
        PacketWriter.writeInt(messageBuffer, windowId);
        byte[] message = messageBuffer.toByteArray();
        channel.writeData(message, 0, message.length);
    }

    public final void sendAction(int windowId) {
        ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();
        messageBuffer.write(11);
        PacketWriter.writeLength(messageBuffer, 4);
        PacketWriter.writeInt(messageBuffer, windowId);
        byte[] message = messageBuffer.toByteArray();
        channel.writeData(message, 0, message.length);
    }

    private void sendMessage(int windowId, int msw1, int wmsg, int msw2, int msw3) {
        ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();
        messageBuffer.write(54);
        // Five 4-byte ints: the window id, then the four message words.
        PacketWriter.writeLength(messageBuffer, 20);
        PacketWriter.writeInt(messageBuffer, windowId);
        PacketWriter.writeInt(messageBuffer, msw1);
        PacketWriter.writeInt(messageBuffer, wmsg);
        PacketWriter.writeInt(messageBuffer, msw2);
        PacketWriter.writeInt(messageBuffer, msw3);
        byte[] message = messageBuffer.toByteArray();
        channel.writeData(message, 0, message.length);
    }

    public void sendMaximize(int windowId) {
        sendMessage(windowId, WM_SYSCOMMAND, SC_MAXIMIZE, FLAG_NONE, FLAG_NONE);
    }

    public void sendMinimize(int windowId) {
        sendMessage(windowId, WM_SYSCOMMAND, SC_MINIMIZE, FLAG_NONE, FLAG_NONE);
    }

    public void sendFocus(int windowId) {
        ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();
        messageBuffer.write(12);
        PacketWriter.writeLength(messageBuffer, 4);
        PacketWriter.writeInt(messageBuffer, windowId);
        byte[] message = messageBuffer.toByteArray();
        channel.writeData(message, 0, message.length);
    }

    public void sendStyle(int windowId, int styleEx, int style) {
        // Packs two values into one int: the low 16 bits of styleEx stay low and style moves to
        // the high half, dropping its own top 16 bits. For styleEx 0x00010100 and style 0x0005 the
        // result is 0x00050100.
        sendMessage(windowId, STYLE_MSG, FLAG_NONE, (styleEx & 0xFFFF) | (style << 16), FLAG_NONE);
    }

    /**
     * Writes edges, not a size: (10,20,100,50) is sent as 10, 20, 110, 70.
     */
    protected void writeRectangle(ByteArrayOutputStream buffer, Rectangle bounds) {
        PacketWriter.writeInt(buffer, bounds.x);
        PacketWriter.writeInt(buffer, bounds.y);
        PacketWriter.writeInt(buffer, bounds.x + bounds.width);
        PacketWriter.writeInt(buffer, bounds.y + bounds.height);
    }

    public void sendWindowInfo(Rectangle bounds) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(53);
        // 456 = 16 rectangle bytes + 4 for the int below + 436 bytes of zero padding.
        PacketWriter.writeLength(buffer, 456);
        writeRectangle(buffer, bounds);
        PacketWriter.writeInt(buffer, 1);
        // The zero padding fills the body out to the declared length.
        buffer.write(new byte[436], 0, 436);
        byte[] message = buffer.toByteArray();
        channel.writeData(message, 0, message.length);
    }
}

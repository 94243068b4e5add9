/*
 * Bridges the local AWT clipboard and a remote session's clipboard over a virtual channel.
 * handleCommand reads a one-byte message type and dispatches it. An init exchange moves the driver
 * to READY and registers it for local clipboard notifications. A remote format list makes it
 * request data in the best text format, then decode that data and put it on the local clipboard.
 * Local changes are sent to the remote side as a format list, and remote data requests are
 * answered with encoded clipboard text in chunks; suppressNextChange and lastText keep the
 * driver's own writes from being echoed back.
 */
package com.pelvaro.client.module.vd.clipboard;

import com.pelvaro.client.ClientSettings;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.DisplayInfoProvider;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverDescriptor;
import com.pelvaro.client.util.ByteWriter;
import com.pelvaro.client.util.VirtualChannelEvent;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;

public final class ClipboardVirtualDriver extends VirtualDriver implements ClipboardListener {

    private static final VirtualDriverDescriptor clipboardDescriptor =
            new VirtualDriverDescriptor("Clipboard", 1, 0, "CTXCLIP", 8192, 1, 0);

    private static final byte MSG_INIT = 0x01;
    private static final byte MSG_INIT_REPLY = 0x02;
    private static final byte MSG_FORMAT_LIST = 0x03;
    private static final byte MSG_FORMAT_DATA_REQUEST = 0x04;
    private static final byte MSG_FORMAT_DATA_RESPONSE = 0x05;

    /* MSG_FORMAT_LIST flags */
    private static final short FLAG_NONE       = 0x0000;
    private static final short FLAG_TEXT       = 0x0001;
    private static final short FLAG_CONTINUE   = 0x0002;
    private static final short FLAG_LAST       = 0x0004;

    /* driver state */
    private int clipboardState;
    private static final int STATE_IDLE = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_BUSY = 2;

    /* clipboard formats */
    private static final short FORMAT_NONE = 0;
    private static final short CF_TEXT = 1;
    private static final short CF_BITMAP = 2;
    private static final short CF_METAFILEPICT = 3;
    private static final short CF_OEMTEXT = 7;
    private static final short CF_DIB = 8;
    private static final short CF_PALETTE = 9;
    private static final short CF_UNICODETEXT = 13;

    /**
     * Largest number of bytes passed to one channel.write call when sending a data response.
     */
    private static final int MAX_CHUNK_SIZE = 1020;

    /* line separators */
    private static final String CRLF = "\r\n";
    private static final String LINE_SEPARATOR = lineSeparator();

    private Clipboard clipboard;
    /**
     * Set just before this driver writes the local clipboard, so the change notification that
     * write produces is dropped instead of being announced back to the remote side.
     */
    private boolean suppressNextChange;
    /**
     * Last text received from the remote side; setClipboardText skips a write when the same text
     * arrives again.
     */
    private String lastText = null;
    /**
     * Payload bytes of the current incoming data message not yet read; skipData uses it to discard
     * the rest of the message after an OutOfMemoryError.
     */
    private int pendingLength = 0;

    public ClipboardVirtualDriver() {
        super(clipboardDescriptor);
        clipboard = ClipboardManager.getClipboard();
    }

    @Override
    public void onClipboardChanged(ClipboardEvent ev) {
        // The flag is cleared even when the state check alone caused the return, so one suppressed
        // write never hides a later real change.
        if(suppressNextChange || clipboardState != STATE_READY) {
            suppressNextChange = false;
            return;
        }
        // Forgets the last remote text so that, after a local change, the same text arriving again
        // from the remote side is written to the clipboard.
        lastText = null;
        Transferable clipData = null;
        try {
            clipData = ev.getClipboard().getContents(this);
        }
        catch (java.lang.OutOfMemoryError e) {}

        if(clipData == null) {
            return;
        }

        DataFlavor [] fl = null;
        try {
            synchronized(ClipboardManager.LOCK) {
                fl = clipData.getTransferDataFlavors();
            }
        }
        catch(java.lang.NullPointerException e) {
            return;
        }

        // A Transferable that reports no flavors is still offered as plain string data.
        if(fl == null || fl.length == 0) {
            fl = new DataFlavor [] { DataFlavor.stringFlavor };
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteWriter.writeByte(baos, MSG_FORMAT_LIST);
        int noFormats = 0;
        ByteArrayOutputStream fbaos = new ByteArrayOutputStream();
        // Each entry is a one-byte format id followed by a zero short, matching the format byte
        // and name-length short that handleFormatList reads for each entry.
        for(int i=0; i<fl.length; ++i) {
            if(fl[i].equals(DataFlavor.stringFlavor)) {
		ByteWriter.writeByte(fbaos, CF_UNICODETEXT);
		ByteWriter.writeShort(fbaos, FORMAT_NONE);
                ++noFormats;
            }
            else if(fl[i].equals(DataFlavor.plainTextFlavor)) {
		ByteWriter.writeByte(fbaos, CF_TEXT);
		ByteWriter.writeShort(fbaos, FORMAT_NONE);
                ++noFormats;
            }
        }
        if(noFormats == 0) {
            return;
        }
        // With two or more entries, the list is marked with FLAG_CONTINUE and ended by a zero
        // byte, which stops the reading loop in handleFormatList; a single entry has no
        // terminator. Example: stringFlavor and plainTextFlavor give flags 0x03, entry 13, entry
        // 1, then 0.
        if(noFormats > 1) {
            ByteWriter.writeByte(baos, FLAG_TEXT | FLAG_CONTINUE);
            baos.write(fbaos.toByteArray(), 0, fbaos.size());
            ByteWriter.writeByte(baos, FLAG_NONE);
        }
        else {
            ByteWriter.writeByte(baos, FLAG_TEXT);
            baos.write(fbaos.toByteArray(), 0, fbaos.size());
        }
        byte [] b = baos.toByteArray();
        channel.write(b, 0, b.length);
        channel.flush();
    }

    /**
     * Only the state and the suppression flag are reset; the ClipboardManager registration is left
     * as it is.
     */
    protected final void onReset() {
        setState(STATE_IDLE);
        suppressNextChange = false;
    }

    protected final void unregisterMonitor() {
        ClipboardManager.unregister(this);
    }

    protected final void handleCommand() throws IOException {
        final int msgType = channel.readByte();

        switch(msgType) {
            case MSG_INIT:
                handleInit();
                break;
            case MSG_FORMAT_LIST:
                handleFormatList();
                break;
            case MSG_FORMAT_DATA_REQUEST:
                handleDataRequest();
                break;
            case MSG_FORMAT_DATA_RESPONSE:
                handleFormatData();
                break;
            default:
                throw new ProtocolException("Clipboard unknown command: " + msgType);
        }
    }

    /**
     * Setting the current state again does nothing. Leaving IDLE registers this driver as a
     * clipboard listener, so change notifications are only wanted after init.
     */
    private void setState(int newState) {
        if(newState == clipboardState) {
            return;
        }
        final int oldState = clipboardState;
        clipboardState = newState;
        if(oldState == STATE_IDLE) {
            ClipboardManager.register(this);
        }
    }

    /**
     * Builds a 12-byte reply. When a clipboard is available, bytes 4 and 5 hold the low eight bits
     * of the width and height from DisplayInfoProvider; otherwise every byte after the type is
     * zero.
     */
    private final void sendInitReply() {
        byte [] rsp;
        if(clipboard != null) {
            rsp = new byte [] {
                MSG_INIT_REPLY, 0x00, 0x00, 0x00,
                (byte) ((DisplayInfoProvider) this).getWidth(), (byte) ((DisplayInfoProvider) this).getHeight(), 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00
            };
        }
        else {
            rsp = new byte [] {
                MSG_INIT_REPLY, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00
            };
        }
        channel.write(rsp, 0, rsp.length);
        channel.flush();
    }

    /**
     * Builds an 8-byte request: the message type and three zero bytes, then the format id's low
     * byte and three zero bytes.
     */
    private final void sendFormatDataRequest(int format) {
        byte [] rsp = new byte [] {
            MSG_FORMAT_DATA_REQUEST, 0x00, 0x00, 0x00,
            (byte) format, 0x00, 0x00, 0x00
        };
        channel.write(rsp, 0, rsp.length);
        channel.flush();
    }

    private final void handleInit() throws IOException {
        // The 16 bytes of init parameters are read and discarded so the next message starts at the
        // right position.
        channel.readInt();
        channel.readInt();
        channel.readInt();
        channel.readInt();
        sendInitReply();
        setState(STATE_READY);
    }

    private final void handleFormatList() throws IOException {
        int flags = channel.readByte();
        // A list flagged FLAG_LAST is ignored with no state change and no reply.
        if((flags & FLAG_LAST) != 0) {
            return;
        }
        boolean isTextFormat = (flags & FLAG_TEXT) != 0;
        int format = FORMAT_NONE;
        if((flags & FLAG_CONTINUE) != 0) {
            /* read multiple format names */
            int fmt = channel.readByte();
            // A format byte of zero or less ends the list. CF_UNICODETEXT wins over the two
            // byte-based text formats whatever its position, and between CF_TEXT and CF_OEMTEXT
            // the later one wins. Example: ids 1, 13, 7 select 13.
            while(fmt > 0) {
                final int lenName = channel.readShort();
                switch(fmt) {
                    case CF_TEXT:
                    case CF_OEMTEXT:
                        if(format != CF_UNICODETEXT) {
                            format = fmt;
                        }
                        break;
                    case CF_UNICODETEXT:
                        format = fmt;
                        break;
                }
                fmt = channel.readByte();
            }
        }
        else {
            /* read single format name */
            int fmt = channel.readByte();
            final int lenName = channel.readShort();

            switch(fmt) {
                case CF_TEXT:
                case CF_OEMTEXT:
                    if(format != CF_UNICODETEXT) {
                        format = fmt;
                    }
                    break;
                case CF_UNICODETEXT:
                    format = fmt;
                    break;
            }
        }
        // When a text format was chosen, the driver stays BUSY until handleFormatData receives the
        // data. When none was chosen, the local clipboard is cleared and the driver returns to
        // READY.
        if(format != FORMAT_NONE) {
            setState(STATE_BUSY);
            sendFormatDataRequest(format);
        }
        else {
            try {
                clipboard.setContents(null, null);
            }
            catch(NullPointerException e) {}
            setState(STATE_READY);
        }
    }

    private final void handleDataRequest() throws IOException {
        /* the format is the second of three bytes */
        channel.readByte();
        final int format = channel.readByte();
        channel.readByte();
        sendFormatData(format);
    }

    private void sendFormatData(int format) throws ProtocolException {
        byte [] data;
        try {
            switch(format) {
                // Encodes each char as two bytes, low byte first. Example: "é\0" (0x00E9, 0x0000)
                // becomes E9 00 00 00.
                case CF_UNICODETEXT:
                    char [] ucs2 = getClipboardText().toCharArray();
                    data = new byte[2*ucs2.length];
                    for (int i=0; i<ucs2.length; ++i) {
                        data[2*i] = (byte) ucs2[i];
                        data[2*i+1] = (byte) (ucs2[i] >>> 8);
                    }
                    break;
                case CF_TEXT:
                    data = getClipboardText().getBytes(ClientSettings.getEncoding("Cp1252"));
                    break;
                case CF_OEMTEXT:
                    data = getClipboardText().getBytes(ClientSettings.getEncoding("Cp437"));
                    break;
                case CF_BITMAP:
                case CF_METAFILEPICT:
                case CF_DIB:
                case CF_PALETTE:
                    throw new ProtocolException(
                        "Unsupported clipboard format: " + format
                    );
                default:
                    throw new ProtocolException(
                        "Unknown clipboard format: " + format
                    );
            }
        }
        catch(ProtocolException e) {
            /* rethrow protocol exception */
            throw e;
        }
        catch(java.lang.Exception e) {
            data = null;
        }
        catch(java.lang.OutOfMemoryError e) {
            data = null;
        }
        // A failed text fetch or encoding is answered with a 4-byte response: the message type and
        // FLAG_LAST, each written as a short.
        if(data == null) {
            byte [] rsp = new byte[4];
            ByteWriter.putShort(rsp, 0, MSG_FORMAT_DATA_RESPONSE);
            ByteWriter.putShort(rsp, 2, FLAG_LAST);

            channel.write(rsp, 0, rsp.length);
            channel.flush();
            return;
        }
        // The response has a 10-byte header: type, flags and format as shorts at offsets 0, 2 and
        // 4, and the payload length as an int at offset 6, followed by the payload.
        byte [] rsp = new byte[data.length + 10];
        ByteWriter.putShort(rsp, 0, MSG_FORMAT_DATA_RESPONSE);
        ByteWriter.putShort(rsp, 2, FLAG_NONE);
        ByteWriter.putShort(rsp, 4, format);
        ByteWriter.putInt(rsp, 6, data.length);
        System.arraycopy(data, 0, rsp, 10, data.length);

        int length = rsp.length;
        int offset = 0;
        // Sends full chunks and then the remainder. Example: 2500 payload bytes give a 2510-byte
        // response, sent as 1020, 1020 and 470 bytes, each followed by a flush.
        while(length > MAX_CHUNK_SIZE) {
            channel.write(rsp, offset, MAX_CHUNK_SIZE);
            channel.flush();
            offset += MAX_CHUNK_SIZE;
            length -= MAX_CHUNK_SIZE;
        }
        channel.write(rsp, offset, length);
        channel.flush();
    }

    private String getClipboardText() throws UnsupportedFlavorException, IOException {
        try {
            Transferable clipData = clipboard.getContents(this);

            String text;
            synchronized(ClipboardManager.LOCK) {
                text = (String) clipData.getTransferData(DataFlavor.stringFlavor);
            }
            // The initial capacity leaves room for the added CR characters.
            StringBuffer sb = new StringBuffer((5*text.length())/4);
            char [] ch = text.toCharArray();
            for(int i=0; i<ch.length; ++i) {
                // A LF that does not already follow a CR becomes CRLF. Example: "a\nb" becomes
                // "a\r\nb", while "a\r\nb" is copied unchanged.
                if(ch[i] != '\n' || (i>0 && ch[i-1] == '\r')) {
                    sb.append(ch[i]);
                }
                else {
                    sb.append(CRLF);
                }
            }
            // A NUL terminator is always appended, so the encoded payload always includes its
            // terminating character.
            sb.append('\0');
            return sb.toString();
        }
        catch(java.lang.OutOfMemoryError e) {
            // When memory runs out, a bracketed message containing the error text is sent in place
            // of the clipboard text.
            return "[ICA Client: " + e + "]";
        }
    }

    private void setClipboardText(String text) {
        if(lastText != null && lastText.equals(text)) {
            return;
        }
        lastText = text;
        StringBuffer sb = new StringBuffer(text.length());
        int i = 0;
        int crlf = 0;
        /* drop the CR of each CRLF, keeping the LF */
        while(crlf >= 0) {
            crlf = text.indexOf(CRLF, i);
            if(crlf < 0) {
                sb.append(text.substring(i));
            }
            else {
                sb.append(text.substring(i, crlf));
            }
            i = crlf+1;
        }
        String newText = sb.toString();
        boolean endIsNUL = ((i=newText.length()) > 0 && newText.charAt(i-1) == '\0');
        // The settings decide whether the text placed on the clipboard ends with exactly one
        // trailing NUL or has it removed.
        if(ClientSettings.requiresNullTerminator()) {
            if(!endIsNUL) {
                newText = newText + '\0';
            }
        }
        else if(endIsNUL) {
            newText = newText.substring(0, i-1);
        }
        StringSelection clipData = new StringSelection(newText);
        suppressNextChange = true;
        clipboard.setContents(clipData, clipData);
    }

    private final void handleFormatData() throws IOException {
        // Reset so a failure before the length is read leaves nothing to skip.
        pendingLength = 0;
        try {
            int flags = channel.readByte();
            boolean lastCommand = (flags & FLAG_LAST) != 0;
            if(!lastCommand) {
                final int format = channel.readByte();
                pendingLength = channel.readShort();
                if(pendingLength < 0) {
                    final int badLength = pendingLength;
                    pendingLength = 0;
                    throw new ProtocolException("Invalid clipboard data length: " + badLength);
                }
                switch(format) {
                    case CF_UNICODETEXT:
                        setClipboardText(readUnicodeText(pendingLength));
                        break;
                    case CF_TEXT:
                        setClipboardText(readCp1252Text(pendingLength));
                        break;
                    case CF_OEMTEXT:
                        setClipboardText(readCp437Text(pendingLength));
                        break;
                    case CF_BITMAP:
                    case CF_METAFILEPICT:
                    case CF_DIB:
                    case CF_PALETTE:
                        throw new ProtocolException("Unsupported clipboard format");
                    default:
                        throw new ProtocolException("Unknown clipboard format");
                }
            }
        }
        catch(OutOfMemoryError e) {
            skipData(pendingLength);
            return;
        }
        setState(STATE_READY);
    }

    public void onChannelEvent(VirtualChannelEvent ev) {
    }

    public final void onProfileUpdate(IcaProfile icaProfile) {
    }

    /**
     * Discards the unread rest of an incoming payload so the next message is read from its start.
     */
    private void skipData(int numBytes) throws IOException {
        channel.skip(numBytes);
        pendingLength = 0;
    }

    private final String readCp1252Text(int numBytes) throws IOException {
        byte [] data = new byte[numBytes];
        channel.readFully(data, 0, numBytes);
        // The whole payload has been read at this point, so nothing remains to skip.
        pendingLength = 0;
        String cp1252 = ClientSettings.getEncoding("Cp1252");
        return new String(data, cp1252);
    }

    private final String readCp437Text(int numBytes) throws IOException {
        byte [] data = new byte[numBytes];
        channel.readFully(data, 0, numBytes);
        pendingLength = 0;
        String cp437 = ClientSettings.getEncoding("Cp437");
        return new String(data, cp437);
    }

    private final String readUnicodeText(int numBytes) throws IOException {
        // The charset name comes from ClientSettings. When a name is returned, the payload is
        // decoded as little-endian UTF-16 in one pass.
        String unicodeLittle = ClientSettings.getEncoding("UnicodeLittleUnmarked");
        if(unicodeLittle != null) {
            byte [] data = new byte[numBytes];
            channel.readFully(data, 0, numBytes);
            pendingLength = 0;
            return new String(data, unicodeLittle);
        }
        // When no charset name is returned, one char is built from a single byte read at each
        // two-byte step, and pendingLength is reduced by two each step.
        char [] data = new char[(numBytes + 1)/2];
        for(int i=0; i<numBytes; i+=2) {
            data[i/2] = (char)channel.readByte();
            pendingLength -= 2;
        }
        return new String(data);
    }

    /**
     * Returns the line.separator system property, or CRLF when the property is not set or reading
     * it throws a RuntimeException such as SecurityException.
     */
    private static String lineSeparator() {
        try {
            return System.getProperty("line.separator", "\r\n");
        }
        catch (RuntimeException ex) {
            return "\r\n";
        }
    }

}

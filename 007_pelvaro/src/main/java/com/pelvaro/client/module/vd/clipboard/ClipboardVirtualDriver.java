/*
 * Implements the CTXCLIP virtual channel, which mirrors clipboard text between the local system
 * clipboard and the server. The run thread reads commands in a loop and dispatches them: INIT
 * answers with capabilities and subscribes to ClipboardObserver; a server FORMAT_LIST picks a text
 * format and requests it; FORMAT_DATA writes received text to the local clipboard; FORMAT_REQUEST
 * sends local text back. Local changes arrive on the observer thread through clipboardChanged,
 * which announces available formats to the server. The state field, the ignoreChanges flag and
 * writeLock coordinate these two threads.
 */
package com.pelvaro.client.module.vd.clipboard;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.OffsetOutputStream;
import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.virtualdriver.VirtualDriverException;
import com.pelvaro.client.util.PlatformInfo;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;

import netscape.security.PrivilegeManager;

public final class ClipboardVirtualDriver extends VirtualDriver implements ClipboardListener {

    /** CTXCLIP protocol definition */
    private static final VirtualDriver.ModuleConfig CHANNEL_INFO = new VirtualDriver.ModuleConfig(
            "Clipboard",                         // Name of the module
            1,
            0,
            "CTXCLIP",                           // Channel name
            8192); 

    /** Commands */
    private static final byte CMD_INIT = 1;
    private static final byte CMD_CAPS = 2;
    private static final byte CMD_FORMAT_LIST = 3;
    private static final byte CMD_FORMAT_REQUEST = 4;
    private static final byte CMD_FORMAT_DATA = 5;

    /** Command Flags */
    private static final short FLAG_NONE = 0;
    private static final short FLAG_OK = 1;
    private static final short FLAG_LONG_LIST = 2;
    private static final short FLAG_FAIL = 4;

    /** State */
    private int state;
    /**
     * IDLE until the first command arrives, READY while waiting, and ACTIVE between sending a
     * format request and receiving its data.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_ACTIVE = 2;

    /** Clipboard Formats */
    private static final short FORMAT_NONE = 0;
    private static final short FORMAT_TEXT = 1;
    private static final short FORMAT_RESERVED_2 = 2;
    private static final short FORMAT_RESERVED_3 = 3;
    private static final short FORMAT_OEMTEXT = 7;
    private static final short FORMAT_DIB = 8;
    private static final short FORMAT_PALETTE = 9;
    private static final short FORMAT_UNICODETEXT = 13;

    /** Tuning */
    private static final int MAX_CHUNK_SIZE = 1020;

    /** Text formatting */
    private static final String LINE_BREAK = "\r\n";
    /**
     * LINE_BREAK is a compile-time constant, so it is already available when this initializer
     * runs.
     */
    private static final String LINE_SEPARATOR = detectLineSeparator();

    /** Platform Clipboard */
    private Clipboard clipboard;

    /** Sequence number -- currently disregarded */
    private int sequence = 1;

    /** Clipboard change notification is disabled when running setClipboardText */
    private boolean ignoreChanges;

    /**
     * Last text written to the local clipboard from server data; it lets setClipboardText skip
     * identical repeats and is reset whenever a local change is announced.
     */
    private String lastText;

    /**
     * Bytes of the current FORMAT_DATA payload not yet consumed, so that after an OutOfMemoryError
     * only the unread rest is skipped and the stream stays aligned.
     */
    private int pendingLength;

    /** Serializes packet writes from the observer thread and the run thread */
    private final Object writeLock = new Object();

    public ClipboardVirtualDriver() {
        super("Clipboard", CHANNEL_INFO);

        setEncodingType(1);
        // May be null when access is denied or acquisition failed; the driver then never
        // subscribes to changes and sends capabilities without version bytes.
        clipboard = ClipboardObserver.getSystemClipboard2();
    }

    /**
     * Clipboard event handler. Organizes the change to one of the formats 
     * that server can understand and sends it to the server.
     */
    public void clipboardChanged(ClipboardEvent e) {

        // ignoreChanges is one-shot: any notification clears it, so the single echo of our own
        // setClipboardText is swallowed.
        if (ignoreChanges || state != STATE_READY) {
            ignoreChanges = false;
            return;
        }

        DataFlavor[] flavors;
        // Clearing the remembered server text means the next server copy is written out even if it
        // matches the text seen before.
        lastText = null;

        Transferable contents = e.getClipboard().getContents(this);

        if (contents == null)
            return;

        synchronized(ClipboardObserver.lock) {
            flavors = contents.getTransferDataFlavors();
        }

        // Contents that advertise no flavors are treated as plain string data.
        if (flavors == null || flavors.length == 0)
            flavors = new DataFlavor[] { DataFlavor.stringFlavor };

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Packet layout is command, flags, then entries of a 2-byte format and a 4-byte name
        // length, which is always 0 here.
        AppUtil.writeShort(out, CMD_FORMAT_LIST);

        int items = 0;
        ByteArrayOutputStream formats = new ByteArrayOutputStream();

        // Only string and plain-text flavors map to server formats; every other flavor is left out
        // of the list.
        for (int i = 0; i < flavors.length; ++i) {
            if (flavors[i].equals(DataFlavor.stringFlavor)) {
                AppUtil.writeShort(formats, FORMAT_UNICODETEXT);
                AppUtil.writeInt(formats, 0); // name length
                ++items;
            }
            else if (flavors[i].equals(DataFlavor.plainTextFlavor)) {
                AppUtil.writeShort(formats, FORMAT_TEXT);
                AppUtil.writeInt(formats, 0); // name length
                ++items;
            }
        }

        // Nothing is sent when no flavor matched, so the server sees no change for non-text
        // clipboard contents.
        if (items == 0)
            return;

        // Example: a stringFlavor-plus-plainTextFlavor clipboard yields two entries, so flags 3
        // (FLAG_OK plus FLAG_LONG_LIST) and a trailing zero format are written.
        if (items > 1) {
            // long list, terminated by a zero format
            AppUtil.writeShort(out, 3);
            out.write(formats.toByteArray(), 0, formats.size());
            AppUtil.writeShort(out, 0);
        }
        else {
            // A single entry is sent with FLAG_OK alone and no terminator, matching how
            // handleFormatList reads a short list.
            AppUtil.writeShort(out, 1);
            out.write(formats.toByteArray(), 0, formats.size());
        }

        byte[] packet = out.toByteArray();
        // This runs on the observer thread while sendClipboardData may be writing on the run
        // thread, so the whole packet is written under writeLock.
        synchronized(writeLock) {
            channel.writeBytes(packet, 0, packet.length);
            channel.flush();
        }
    }

    /**
     * Main thread for handling the ctxclip commands
     */
    public final void run() {
        // Resetting to IDLE lets the first processed command move the driver to READY and
        // subscribe it to clipboard changes.
        state = STATE_IDLE;
        ignoreChanges = false;

        try {
            for (;;) {
                // The loop ends only through an exception; end of stream is the normal close path.
                processCommand();
            }

        } catch (EOFException eofe) {

            // EOFException means the peer closed the stream, so the channel is just closed with no
            // error reported.
            channel.close();
            return;
        } catch (Exception e) {
            // Any other failure is passed to endWriting as a VirtualDriverException; an Error is
            // passed the same way and then rethrown.
            channel.endWriting(new VirtualDriverException(e, this, false));
        } catch (Error err) {
            channel.endWriting(new VirtualDriverException(err, this, false));
            throw err;
        }

        finally { // Stops observing the clipboard when the thread ends
            // Runs on every exit path, so the observer no longer calls into a stopped driver.
            ClipboardObserver.removeListener(this);
        }

    }

    /**
     * Reads and dispatches a single command.
     */
    private final void processCommand() throws IOException {
        // Each command starts with a 2-byte code, and each handler reads the rest of its own
        // payload before this returns.
        int command = channel.readShort();

        switch (command) {
        case CMD_INIT:
            handleInit();
            break;
        case CMD_FORMAT_LIST:
            handleFormatList();
            break;
        case CMD_FORMAT_REQUEST:
            handleFormatRequest();
            break;
        case CMD_FORMAT_DATA:
            handleFormatData();
            break;
        default:
            throw new ProtocolException("Clipboard unknown command: " + command);
        }

        // Covers sessions whose first command is not INIT; handleInit already sets READY and
        // subscribes, so this branch is skipped after it.
        if (state == STATE_IDLE) {
            state = STATE_READY;
            if (clipboard != null)
                ClipboardObserver.addListener(this);
        }

    }

    private final void sendCapabilities() {
        if (clipboard != null) {
            // Twelve bytes with the command in byte 0 and the version values in bytes 4 and 5; all
            // other bytes stay zero.
            byte[] capsPacket = new byte[2+8+2];
            capsPacket[0] = CMD_CAPS;
            capsPacket[4] = (byte) getVersionL();
            capsPacket[5] = (byte) getVersionH();
            channel.writeBytes(capsPacket, 0, capsPacket.length);
            channel.flush();
        } else {
            // Without a local clipboard the same packet is sent with zero version bytes.
            byte[] capsPacket = new byte[2+8+2];
            capsPacket[0] = CMD_CAPS;
            channel.writeBytes(capsPacket, 0, capsPacket.length);
            channel.flush();
        }
    }

    private final void sendFormatRequest(int format) {
        // Eight bytes with the command in byte 0 and only the low byte of the format in byte 4,
        // which holds every format this driver requests (1, 7 or 13).
        byte[] pkt = new byte[8];
        pkt[0] = CMD_FORMAT_REQUEST;
        pkt[4] = (byte) format;
        channel.writeBytes(pkt, 0, pkt.length);
        channel.flush();
    }

    private final void handleInit() throws IOException {
        state = STATE_READY;
        // The four INIT payload bytes are read and discarded.
        channel.readByte();
        channel.readByte();
        channel.readByte();
        channel.readByte();

        sendCapabilities();

        // State is already READY here, so the immediate notification from addListener announces
        // the current local clipboard to the server.
        if (clipboard != null)
            ClipboardObserver.addListener(this);
    }

    private final void handleFormatList() throws IOException {

        // Flags are read before any entries; FLAG_FAIL carries no entries and leaves the state
        // unchanged.
        int flags = channel.readShort();

        if ((flags & FLAG_FAIL) != 0) {
            // NYI: what to do?
            return;
        }

        // A short list holds exactly one entry; a long list repeats format and length pairs until
        // a non-positive format code.
        boolean longList = (flags & FLAG_LONG_LIST) != 0;
        int filtered = FORMAT_NONE;
        int type;

        if (!longList) {
            // short list - a single entry
            type = channel.readShort();
            channel.readInt(); // ignore the length, take the entry

            switch (type) {
            case FORMAT_TEXT:
                if (filtered != FORMAT_UNICODETEXT)
                    filtered = type;
                break;
            case FORMAT_OEMTEXT:
                if (filtered != FORMAT_UNICODETEXT)
                    filtered = type;
                break;
            case FORMAT_UNICODETEXT:
                filtered = type;
            default:
                break;
            }

        }
        else {
            type = channel.readShort();

            // Unicode text always wins over the byte formats; between TEXT and OEMTEXT the later
            // one wins. Example: entries 1, 7, 13, 0 end with 13, and entries 13, 1, 0 keep 13.
            while (type > 0) {
                switch (type) {
                case FORMAT_TEXT:
                    if (filtered != FORMAT_UNICODETEXT)
                        filtered = type;
                    break;
                case FORMAT_OEMTEXT:
                    if (filtered != FORMAT_UNICODETEXT)
                        filtered = type;
                    break;
                case FORMAT_UNICODETEXT:
                    filtered = type;
                    break;
                default:
                    break;
                }

                channel.readInt(); // ignore the length, take the entry
                type = channel.readShort();
            }
        }

        // Requesting a format moves the driver to ACTIVE until the FORMAT_DATA answer is handled.
        if (filtered != FORMAT_NONE) {
            state = STATE_ACTIVE;
            sendFormatRequest(filtered);
        }
        else {
            try {
                // With no usable format the local clipboard is set to null contents. A
                // NullPointerException from that call, including one from a null clipboard, is
                // ignored.
                clipboard.setContents(null, null);
            } catch (NullPointerException npe) {
                // ignored
            }
            state = STATE_READY;
        }
    }

    private final void handleFormatRequest() throws IOException {
        // Of the three shorts, only the middle one, the requested format, is used.
        channel.readShort();
        int format = channel.readShort();
        channel.readShort();

        sendClipboardData(format);
    }

    /**
     * Sends clipboard data in one of the few supported formats
     */
    private void sendClipboardData(int format) {

        // Any failure while reading or encoding local text, including null contents, leaves data
        // null, and the server then gets a FLAG_FAIL reply.
        byte[] data = null;

        // Replace all possible exceptions and errors with null data return
        // This will later cause failure return data packet to be sent

        try {
            switch (format) {
            case FORMAT_TEXT:
                // Converts through whatever encoding name PlatformInfo returns for Cp1252; the
                // Cp437 case works the same way.
                data = getClipboardText().getBytes(PlatformInfo.getEncodingName("Cp1252"));
                break;
            case FORMAT_OEMTEXT:
                data = getClipboardText().getBytes(PlatformInfo.getEncodingName("Cp437"));
                break;
            case FORMAT_UNICODETEXT:
                // Each char is written low byte first. Example: 'A' becomes 0x41 0x00.
                char[] text = getClipboardText().toCharArray();
                data = new byte[2 * text.length];
                for (int i = 0; i < text.length; ++i) {
                    data[2 * i] = (byte) text[i];
                    data[2 * i + 1] = (byte) (text[i] >>> 8);
                }
                break;
            default:
                data = null;
                break;
            }
        } catch (Exception e) {
            data = null;
        } catch (OutOfMemoryError e) {
            data = null;
        }

        // The failure reply is only the command and FLAG_FAIL, with no format, length or data.
        if (data == null) {
            byte[] packet = new byte[4];

            AppUtil.writeShortToBytes(packet, 0, CMD_FORMAT_DATA);
            AppUtil.writeShortToBytes(packet, 2, FLAG_FAIL);

            channel.writeBytes(packet, 0, packet.length);
            channel.flush();
            return;
        }

        int dataLen = data.length;
        // Ten-byte header of command, zero flags, format and data length, then the data itself.
        byte[] packet = new byte[2 + 2 + 2 + 4 + dataLen];

        AppUtil.writeShortToBytes(packet, 0, CMD_FORMAT_DATA);
        AppUtil.writeShortToBytes(packet, 2, 0);
        AppUtil.writeShortToBytes(packet, 4, format);
        AppUtil.writeIntToBytes(packet, 6, dataLen);
        System.arraycopy(data, 0, packet, 10, dataLen);

        // Send it in chunks
        int length = packet.length;
        int offset = 0;
        synchronized(writeLock) {
            // Example: a 1510-byte packet goes out as 1020 then 490 bytes, each flushed, with all
            // chunks written under writeLock so clipboardChanged cannot interleave.
            while (length > MAX_CHUNK_SIZE) {
                channel.writeBytes(packet, offset, MAX_CHUNK_SIZE);
                channel.flush();
                offset += MAX_CHUNK_SIZE;
                length -= MAX_CHUNK_SIZE;
            }

            channel.writeBytes(packet, offset, length);
            channel.flush();
        }

    }

    /**
     * Helper to get clipboard text converted to the format server understands
     */
    private String getClipboardText() throws UnsupportedFlavorException,
    IOException {
        String text;
        // Any exception from reading the clipboard, including getTransferData on unsupported
        // contents, propagates to sendClipboardData.
        Transferable cnt = clipboard.getContents(this);

        synchronized(ClipboardObserver.lock) {
            text = (String) cnt.getTransferData(DataFlavor.stringFlavor);
        }

        // Capacity leaves room for some line breaks to grow from one char to two.
        StringBuffer cooked = new StringBuffer(5 * text.length() / 4);
        char[] chars = text.toCharArray();

        // Only a lone LF becomes CR LF; an LF already preceded by CR is copied unchanged. Example:
        // "a\nb\r\nc" becomes "a\r\nb\r\nc".
        for (int i = 0; i < chars.length; ++i) {
            // CR + LF
            if (chars[i] == '\n' && (i <= 0 || chars[i-1] != '\r'))
                cooked.append(LINE_BREAK);
            else
                cooked.append(chars[i]);
        }

        // A trailing NUL terminator is always appended, and it becomes part of the data sent.
        cooked.append('\0');

        return cooked.toString();
    }

    /**
     * Helper to set the text on clipboard
     */
    private void setClipboardText(String text) {

        // A repeat of the last server text is not written again, so no extra local change
        // notification follows.
        if (lastText != null && lastText.equals(text))
            return;

        lastText = text;
        int useSep = text.length();

        // On platforms whose separator is CR LF, the server text is kept unchanged.
        if (!LINE_SEPARATOR.equals(LINE_BREAK)) {
            // drop the CR of each CR LF pair

            StringBuffer stripped = new StringBuffer(useSep);
            int from = 0;
            int to = 0; 

            // Each pass appends the text up to the next CR LF, then continues just after the CR,
            // so the LF stays. Example: "a\r\nb" becomes "a\nb".
            while (to >= 0) {
                to = text.indexOf(LINE_BREAK, from);
                if (to < 0)
                    stripped.append(text.substring(from));
                else {
                    stripped.append(text.substring(from, to));
                }
                from = to + 1;
            }

            text = stripped.toString();
        }

        StringSelection selection = new StringSelection(text);
        // Set just before writing so the change notification caused by this write is not sent back
        // to the server.
        ignoreChanges = true;
        clipboard.setContents(selection, selection);
    }

    private final void handleFormatData() throws IOException {
        pendingLength = 0;

        try {

            // A failed data reply carries no format or payload, and the driver simply returns to
            // READY.
            boolean isFail = (channel.readShort() & FLAG_FAIL) != 0;

            if (!isFail) {

                int format = channel.readShort();
                pendingLength = channel.readInt();

                // A negative length would make the stream position unreliable, so it ends the
                // session with a ProtocolException.
                if (pendingLength < 0)
                    throw new ProtocolException("Clipboard invalid data length: " + pendingLength);

                switch (format) {
                case FORMAT_TEXT:
                    setClipboardText(readAnsiText(pendingLength));
                    break;
                case FORMAT_OEMTEXT:
                    setClipboardText(readOemText(pendingLength));
                    break;
                case FORMAT_UNICODETEXT:
                    setClipboardText(readUnicodeText(pendingLength));
                    break;

                // Payloads of any other format are consumed and discarded so the next command
                // starts at the right byte.
                default:
                    // Uninterested in rest of the data
                    skipData(pendingLength);
                    break;
                }
            }

        } catch (OutOfMemoryError e) {
            // Out of memory while reading skips only the bytes still unread and returns without
            // resetting the state to READY.
            skipData(pendingLength);
            return;
        }

        this.state = STATE_READY;

    }

    public void processPacket(OffsetOutputStream out) {
    }

    public final void initialize(IcaProfile profile) {
    }

    /**
     * The skipped count is taken to cover all that was pending, so the counter is cleared.
     */
    private void skipData(int length) throws IOException {
        channel.skipBytes(length);
        pendingLength = 0;
    }

    /**
     * Reads the given number of bytes from the channel in chunks, so that
     * memory is only taken for data that actually arrives.
     */
    private byte[] readData(int length) throws IOException {
        // Memory grows only as chunks are read, so an oversized declared length fails only as data
        // actually arrives.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, MAX_CHUNK_SIZE));
        byte[] chunk = new byte[MAX_CHUNK_SIZE];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            channel.readBytes(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
            // Updated per chunk so an interrupted read leaves the exact count still on the stream.
            pendingLength -= n;
        }
        return out.toByteArray();
    }

    private final String readAnsiText(int length) throws IOException {
        byte[] data = readData(length);
        pendingLength = 0;

        String encoding = PlatformInfo.getEncodingName("Cp1252");
        return new String(data, encoding);
    }

    private final String readOemText(int length) throws IOException {
        byte[] data = readData(length);
        pendingLength = 0;

        String encoding = PlatformInfo.getEncodingName("Cp437");
        return new String(data, encoding);
    }

    private final String readUnicodeText(int length) throws IOException {

        // When PlatformInfo gives no encoding name for this little-endian UTF-16 form, the text is
        // decoded char by char instead.
        final String encoding = PlatformInfo.getEncodingName("UnicodeLittleUnmarked");

        if (encoding != null) {

            byte[] data = readData(length);
            pendingLength = 0;

            return new String(data, encoding);
        }

        StringBuffer data = new StringBuffer(Math.min(length / 2, MAX_CHUNK_SIZE));

        // Fallback reads one 16-bit value per two bytes of length and casts each to a char.
        for (int i = 0; i < length; i += 2) {
            data.append((char) channel.readShort());
            pendingLength -= 2;
        }

        pendingLength = 0;

        return data.toString();
    }

    /**
	 * Detect the line separator from System properties.
	 * 
	 * @return the platform line separator, or CR LF if it cannot be read
	 */
	private static String detectLineSeparator() {
		// CR LF is also the result whenever the property is unavailable or reading it throws.
		String separator = LINE_BREAK;
		try {
			if (! PrivilegeState.isPropertyReadDenied())
				PrivilegeManager.enablePrivilege("UniversalPropertyRead");

			// The property-read privilege is requested only when it is not denied; the read is
			// attempted either way.
			separator = System.getProperty("line.separator", LINE_BREAK);
		}
		catch( Exception x ){
			separator = LINE_BREAK;
		}
		return separator;
	}

}

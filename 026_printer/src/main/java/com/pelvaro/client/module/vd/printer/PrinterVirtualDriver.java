/*
 * Serves the printing virtual channel: processCommand reads one command byte and its fields from
 * the channel, then dispatches to a handler. Every command except CMD_SET_OPTIONS answers with
 * exactly one reply packet, written and flushed at once. Client printers are loaded by loadProfile
 * or added and removed by the server, and are held as four index-aligned vectors of name, driver,
 * port and comment. Opening a printer turns its port string into stdout, stderr, an LPR queue or a
 * local file, and stores the stream in a numbered slot that later write and close commands
 * address. Strings on the wire are read and encoded as Unicode or ANSI according to getCharCoding.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.HexUtil;
import com.pelvaro.client.Messages;
import com.pelvaro.client.Platform;
import com.pelvaro.client.Util;
import com.pelvaro.client.WindowSizeProvider;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.WritableIcaProfile;
import com.pelvaro.client.module.vd.VirtualChannelInfo;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.printer.LprStream.LprOutputStream;
import com.pelvaro.client.module.wd.ChannelStream;
import com.pelvaro.client.util.IntMap;
import com.pelvaro.client.util.OutputBuffer;
import com.pelvaro.client.util.StreamUtil;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.text.MessageFormat;
import java.util.Vector;

import netscape.security.PrivilegeManager;

/**
 * Implements the ICA protocol for printing.
 * <p/>
 * Note that the implemented channel allows us to print to
 * LPR ports, files, 'stdout' or 'stderr'.
 */

public final class PrinterVirtualDriver extends VirtualDriver implements WindowSizeProvider {

    private static final String logPrefix = "PrinterVirtualDrvr> ";

    /**
     * Channel description handed to the superclass constructor; it is shared by every instance.
     */
    private static final VirtualChannelInfo printingChannelInfo =
            new VirtualChannelInfo("Printing",
                    4,
                    6,
                    "CTXCPM ",
                    32768,
                    1,
                    0);

    private static final int PRINT_STATUS_OK = 0x01;
    private static final int PRINT_STATUS_PENDING = 0x02;

    private static final int FLAG_SET1_01 = 0x01;
    private static final int FLAG_SET1_02 = 0x02;
    private static final int FLAG_SET1_04 = 0x04;
    private static final int FLAG_SET1_08 = 0x08;
    private static final int FLAG_SET2_01 = 0x01;
    private static final int FLAG_SET2_02 = 0x02;
    private static final int FLAG_SET2_04 = 0x04;
    private static final int FLAG_SET3_01 = 0x01;
    private static final int FLAG_SET3_02 = 0x02;
    private static final int FLAG_SET3_04 = 0x04;

    /**
     * Command bytes that processCommand switches on; CMD_RESERVED_69 and CMD_RESERVED_70 have no
     * case, so they end in the ProtocolException like any other unknown byte.
     */
    private static final byte CMD_GET_PRINTER_INFO = 0x40;
    private static final byte CMD_OPEN_NAMED = 0x41;
    private static final byte CMD_CLOSE = 0x42;
    private static final byte CMD_WRITE = 0x44;
    private static final byte CMD_RESERVED_69 = 0x45;
    private static final byte CMD_RESERVED_70 = 0x46;
    private static final byte CMD_SET_OPTIONS = 0x48;
    private static final byte CMD_ADD_PRINTER = 0x49;
    private static final byte CMD_REMOVE_PRINTER = 0x4a;
    private static final byte CMD_END_JOB = 0x4b;

    /**
     * First byte of each reply packet, one per reply kind built below.
     */
    private static final byte RESP_PRINTER_INFO = (byte) 0xc0;
    private static final byte RESP_RESULT = (byte) 0xc1;
    private static final byte RESP_ERROR = (byte) 0xc2;
    private static final byte RESP_WRITE = (byte) 0xc4;
    private static final byte RESP_RESERVED_C5 = (byte) 0xc5;
    private static final byte RESP_RESERVED_C6 = (byte) 0xc6;
    private static final int ACK_ADD = (byte) 0xc9;
    private static final int ACK_REMOVE = (byte) 0xca;
    private static final int PRINTER_STATE = (byte) 0xcb;

    /**
     * Status numbers written into reply fields, named only by their value; the handlers pair them
     * in fixed combinations per outcome.
     */
    private static final int CODE_ZERO = 0;
    private static final int CODE_ONE = 1;
    private static final int CODE_THREE = 3;
    private static final int CODE_EIGHT = 8;
    private static final int CODE_FOURTEEN = 14;
    private static final int CODE_ZERO_ALT = 0;
    private static final int CODE_TWO = 2;
    private static final int CODE_FOUR = 4;
    private static final int CODE_FIVE = 5;
    private static final int CODE_EIGHTEEN = 18;

    private static final int MAX_BYTE = 0xff;
    private static final int MAX_SHORT = 0xffff;

    private WritableIcaProfile icaProfile = null;
    /**
     * The four vectors are parallel: index i of each describes the same printer, so every add and
     * remove must touch all four at the same index.
     */
    private Vector clientPrinterNames = new Vector();
    private Vector printerDrivers = new Vector();
    private Vector printerPorts = new Vector();
    private Vector printerComments = new Vector();
    /**
     * Maps a stream slot number, as handed to the server by openOutput, to its open OutputStream;
     * close removes the entry so the slot can be reused.
     */
    private IntMap openStreams = new IntMap();
    private Thread worker;
    private int windowSize;
    private int maxWindowSize;
    private boolean promptAlways;

    public PrinterVirtualDriver() {
        super(printingChannelInfo);
    }

    /**
     * Each case must read exactly the fields its command carries, in wire order, because the next
     * command is read from the same stream position; a short or extra read would misalign every
     * later command.
     */
    protected void processCommand() throws java.io.IOException {
        ChannelStream in = channel;
        byte cmd = in.readByte();
        int printerId;
        int index;
        int nameLen;
        switch (cmd) {
            case CMD_OPEN_NAMED:
                // The first byte is echoed back to the server as the bits field of the reply.
                printerId = in.readUnsignedByte();
                nameLen = in.readUnsignedByte();
                // This byte is passed to openOutput as its index parameter.
                int usage = in.readUnsignedByte();
                openOutput(printerId, usage, readCharString(in, nameLen).trim());
                break;
            case CMD_GET_PRINTER_INFO:
                sendPrinterInfo(in.readUnsignedByte(), in.readUnsignedShort(), in.readUnsignedShort());
                break;
            case CMD_CLOSE:
                closePrinter(in.readUnsignedByte(), in.readUnsignedShort());
                break;
            case CMD_WRITE:
                printerId = in.readUnsignedByte();
                index = in.readUnsignedShort();
                int dataLen = in.readUnsignedShort();
                byte[] data = new byte[dataLen];
                in.readBytes(data, 0, dataLen);
                writeToPrinter(printerId, index, data);
                break;
            case CMD_SET_OPTIONS:
                // the fields are read and ignored
                in.readUnsignedByte();
                in.readUnsignedShort();
                in.readUnsignedShort();
                in.readUnsignedShort();
                in.readUnsignedShort();
                break;
            case CMD_ADD_PRINTER:
                printerId = in.readUnsignedByte();
                nameLen = in.readUnsignedByte();
                int driverLen = in.readUnsignedByte();
                int portLen = in.readUnsignedByte();
                int commentLen = in.readUnsignedByte();

                // Four flag bytes follow the five length bytes and precede the four strings.
                int flags = in.readInt();

                // Java evaluates arguments left to right, so the four strings are read in the wire
                // order name, driver, port, comment.
                addPrinter(printerId, readCharString(in, nameLen).trim(),
                        readCharString(in, driverLen).trim(),
                        readCharString(in, portLen).trim(),
                        readCharString(in, commentLen).trim(),
                        flags);
                break;
            case CMD_REMOVE_PRINTER:
                // Left-to-right evaluation reads the id byte first, then the length byte, then the
                // name of that length.
                removePrinter(in.readUnsignedByte(), readCharString(in, in.readUnsignedByte()).trim());
                break;
            case CMD_END_JOB:
                printerId = in.readUnsignedByte();
                // The four-byte field after the id is read and dropped; the reply does not depend
                // on it.
                in.readInt();
                sendEndJob(printerId);
                break;
            default:
                throw new ProtocolException("Printing unknown command: " + HexUtil.toHex(cmd));
        }
    }

    /**
     * Returns the entry at index, one per request. If index is past the end, only the trailer pair
     * with a zero count and zero length is sent; the last entry carries that same pair, earlier
     * entries carry zeros. For example, with two printers, index 1 gets the pair and a count of 1,
     * and index 2 gets an empty reply.
     */
    private void sendPrinterInfo(int bits, int index, int size) throws java.io.IOException {
        OutputBuffer buffer = new OutputBuffer();
        buffer.write(RESP_PRINTER_INFO);
        buffer.write(bits);
        if (index >= clientPrinterNames.size()) {
            buffer.write(CODE_EIGHT);
            buffer.write(CODE_EIGHTEEN);
            StreamUtil.writeShort(buffer, CODE_ZERO);
            StreamUtil.writeShort(buffer, CODE_ZERO);
        } else {
            if (index + 1 == clientPrinterNames.size()) {
                buffer.write(CODE_EIGHT);
                buffer.write(CODE_EIGHTEEN);
            } else {
                buffer.write(CODE_ZERO);
                buffer.write(CODE_ZERO);
            }
            StreamUtil.writeShort(buffer, CODE_ONE);
            byte[] info = encodePrinterEntry((String) clientPrinterNames.elementAt(index),
                    (String) printerDrivers.elementAt(index),
                    (String) printerPorts.elementAt(index),
                    (String) printerComments.elementAt(index));
            StreamUtil.writeShort(buffer, info.length);
            buffer.write(info, 0, info.length);
        }
        byte[] packet = buffer.toByteArray();
        channel.writeBytes(packet, 0, packet.length);
        channel.flush();
    }

    /**
     * A length of zero returns an empty string without reading from the stream or consulting the
     * character coding.
     */
    private String readCharString(ChannelStream in, int length) throws java.io.IOException {
        if (length == 0) {
            return "";
        }

        int charset;
        charset = getCharCoding();

        // 1 = unicode, 0 = ANSI
        if (charset == 1) {
            // With Unicode coding, length counts bytes, so six bytes give three UTF-16
            // little-endian characters; when that encoding is unavailable the same bytes are read
            // as unsigned shorts, one char per two bytes.
            String encoding = Util.getEncoding("UnicodeLittleUnmarked");
            if (encoding != null) {
                byte[] buffer = new byte[length];
                in.readBytes(buffer, 0, buffer.length);
                return new String(buffer, encoding);
            } else {
                char[] chars = new char[length / 2];
                for (int i = 0; i < length; i = i + 2) {
                    chars[i / 2] = (char) in.readUnsignedShort();
                }
                return new String(chars);
            }
        } else if (charset == 0) {
            // ANSI strings are one byte per character in the Cp1252 code page.
            String encoding = Util.getEncoding("Cp1252");
            byte[] buffer = new byte[length];
            in.readBytes(buffer, 0, buffer.length);
            return new String(buffer, encoding);

        } else {
            throw new UnsupportedEncodingException("Invalid ICA character coding " + charset);
        }
    }

    /**
     * Builds a ten-byte header whose first four bytes hold the byte lengths of name, driver, port
     * and comment, each counting its trailing NUL; the rest of the header stays zero. For name
     * "P", driver "D", port "lpt" and an empty comment, the lengths are 2, 2, 4 and 1, so ANSI
     * gives 19 bytes and Unicode doubles the string part to 28.
     */
    private byte[] encodePrinterEntry(String name, String driver, String port, String comment) {

        byte[] data = null;
        int offset = 10;
        String plainData = new String(name + "\0" + driver + "\0" + port + "\0" + comment + "\0");
        int driverLen = driver.length() + 1;
        int nameLen = name.length() + 1;
        int portLen = port.length() + 1;
        int commentLen = comment.length() + 1;
        int charset;

        charset = getCharCoding();

        // 1 = unicode, 0 = ANSI
        if (charset == 1) {
            data = new byte[offset + (driverLen + nameLen + portLen + commentLen) * 2];

            // In Unicode mode each header length is doubled because every character takes two
            // bytes.
            data[0] = (byte) (nameLen * 2);
            data[1] = (byte) (driverLen * 2);
            data[2] = (byte) (portLen * 2);
            data[3] = (byte) (commentLen * 2);
            for (int i = 0; i < plainData.length(); i++) {
                // Each character is stored low byte first, then high byte.
                data[2 * i + offset] = (byte) plainData.charAt(i);
                data[2 * i + 1 + offset] = (byte) (plainData.charAt(i) >> 8);
            }
        } else if (charset == 0) {
            data = new byte[offset + driverLen + nameLen + portLen + commentLen];

            data[0] = (byte) nameLen;
            data[1] = (byte) driverLen;
            data[2] = (byte) portLen;
            data[3] = (byte) commentLen;
            for (int i = 0; i < plainData.length(); i++) {
                // Casting to byte keeps only the low eight bits of each character.
                data[i + offset] = (byte) plainData.charAt(i);
            }
        }
        return data;
    }

    /**
     * Opens an output stream to the port of the named client printer and
     * sends the assigned stream slot, or an error, back to the server.
     */
    private void openOutput(int printerId, int index, String printer) throws java.io.IOException {
        OutputStream stream = null;
        int ica = CODE_ZERO;
        int resultCode2 = CODE_ZERO;
        int slot = MAX_SHORT;

        // Look up the client printer by name.
        int pos;
        // Scans from the end and matches without case, so the most recently added printer of a
        // given name wins; the stored spelling then replaces the one the server sent.
        for (pos = clientPrinterNames.size() - 1; pos >= 0; --pos) {
            String uname = (String) clientPrinterNames.elementAt(pos);
            if (uname.equalsIgnoreCase(printer)) {
                printer = uname;
                break;
            }
        }
        if (pos < 0) {
            // Not a client printer
            sendResult(printerId, CODE_EIGHT, CODE_TWO, MAX_SHORT);
            return;
        }

        String name = (String) printerPorts.elementAt(pos);

        // File access is requested only outside the sandbox and only where Netscape privileges
        // exist; elsewhere openPrintFile makes its own check.
        if (!Platform.isSandboxed() && Util.hasNetscapePrivileges()) {
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }

        try {
            if ("stdout".equalsIgnoreCase(name)) {
                stream = System.out;
            } else if ("stderr".equalsIgnoreCase(name)) {
                stream = System.err;
            } else {

                // Port forms: "host:queue:" and "host:queue" go to an LPR queue, "out.prn:" or
                // "out.prn: " (nothing after the colon) and plain "out.prn" go to a file; the text
                // after a second colon is ignored.
                int colonPos = name.indexOf(":");
                int colonPos2 = name.indexOf(":", colonPos + 1);
                int len = name.length();
                if (colonPos != -1 && colonPos2 != -1) {
                    String addr = name.substring(0, colonPos);
                    String printerName = name.substring(colonPos + 1, colonPos2);

                    stream = new BufferedOutputStream(new LprOutputStream(addr, printerName));
                } else if (colonPos != -1) {
                    if (colonPos >= len - 1 || name.substring(colonPos + 1).trim().equals("")) {
                        String printFile = name.substring(0, colonPos);

                        stream = new BufferedOutputStream(openPrintFile(printer, printFile));
                    } else {
                        String addr = name.substring(0, colonPos);
                        String prtname = name.substring(colonPos + 1, len); // should be ok, because we checked for ':' at the end...

                        stream = new BufferedOutputStream(new LprOutputStream(addr, prtname));
                    }
                } else {
                    stream = new BufferedOutputStream(openPrintFile(printer, name));
                }
            }
            // find the next free stream slot; slot numbers are unsigned shorts
            for (slot = 0; slot <= MAX_SHORT; slot++) {
                if (openStreams.get(slot) == null) {
                    break;
                }
            }
            // If all 65536 slots are taken, the loop ends at 65536 and the exception is turned
            // into the no-more-streams reply below.
            if (slot > MAX_SHORT)
                throw new IllegalStateException();

            openStreams.put(slot, stream);
        } catch (java.io.IOException e) {
            ica = CODE_FOURTEEN; // error
            slot = MAX_SHORT; // result
            resultCode2 = MAX_BYTE; // result2
        } catch (SecurityException e) {
            // no permission to write the print file
            ica = CODE_THREE; // error
            slot = MAX_SHORT; // result
            resultCode2 = CODE_FIVE; // result2
        } catch (IllegalStateException e) {
            // no more streams available
            ica = CODE_ONE; // error
            slot = MAX_SHORT; // result
            resultCode2 = CODE_FOUR; // result2
        }
        sendResult(printerId, ica, resultCode2, slot);
    }


    /**
     * Opens the print file. An Exception is thrown if the user is not allowed to print to the
     * specified printer.
     *
     * @param printer The name of the printer
     * @param name    The print file
     * @return The open stream
     * @throws java.io.IOException If the user is allowed to print to the printer, but the print file cannot be created
     *                             for some reason.
     * @throws SecurityException   If the user is not allowed to print to the printer.
     */
    private OutputStream openPrintFile(String printer, String name) throws java.io.IOException {

        // A sandboxed client never gets a print file, whatever the profile says.
        if (Platform.isSandboxed()) {
            throw new SecurityException("No privilege to write to the filesystem for printing");
        }

        boolean allowed = false;
        // With CDMPromptAlways off, every file opens without asking; with it on, only names
        // accepted by Util.isTrustedFile skip the user prompt.
        if (!promptAlways) {
            allowed = true;
        } else if (Util.isTrustedFile(name)) {
            allowed = true;
        } else {
            Object[] temp = {printer, name};
            String allowedTitle = Messages.bundle.getString("PRINT_TITLE");
            String allowedText = MessageFormat.format(Messages.bundle.getString("PRINT_MESSAGE"), temp);
            allowed = context.ui.confirm(allowedTitle, allowedText);
        }
        if (allowed) {
            // FileOutputStream truncates an existing file of this name, so each job replaces the
            // file's previous content.
            return new FileOutputStream(name);
        } else {
            throw new SecurityException("User has denied access to the filesystem for printing");
        }

    }

    /**
     * Sends in immediate response a result.
     *
     * @param bits      the bits from the received request
     * @param resultNum the result to be send back
     * @param result2   the second result code
     * @param result3   a third result code
     * @throws java.io.IOException Thrown in case of an I/O error writing the channel.
     */
    private void sendResult(int bits, int resultNum, int result2, int result3) throws java.io.IOException {
        // Six bytes; result3 goes low byte first, so slot 0x0102 is sent as 0x02 then 0x01, and
        // MAX_SHORT as two 0xff bytes.
        byte[] data = new byte[]{
                (byte) (RESP_RESULT),
                (byte) (bits),
                (byte) (resultNum),
                (byte) (result2),
                (byte) (result3),
                (byte) (result3 >> 8)};

        channel.writeBytes(data, 0, data.length);
        channel.flush();
    }

    /**
     * result3 is the stream slot to close; the reply uses the error packet form with zeros on
     * success.
     */
    private void closePrinter(int bits, int result3) throws java.io.IOException {

        OutputStream stream = (OutputStream) openStreams.get(result3);
        int ica = 0;
        int resultCode2 = 0;

        if (stream != null) {
            // System.out and System.err are shared by the whole process and are never closed, only
            // dropped from the slot table.
            if (stream != System.out && stream != System.err) {
                try {
                    // Closing the buffered wrapper also flushes bytes that earlier writes left in
                    // its buffer, so a late delivery error shows up here rather than in the write
                    // reply.
                    stream.close();
                } catch (java.io.IOException ex) {
                    ica = CODE_FOURTEEN; // error
                    resultCode2 = MAX_BYTE; // result2
                    System.err.println("Fatal error occurred - Printing unknown error: " + ex);
                }
            }
            // remove it from the list of open streams, no matter what happened in stream.close().
            openStreams.remove(result3);
        } else {
            // A slot with no stream, unknown or already closed, is reported as an error.
            ica = CODE_FOURTEEN; // error - invalid file descriptor
            resultCode2 = MAX_BYTE; // result2
        }
        sendErrorResult(bits, ica, resultCode2);
    }

    private void sendErrorResult(int bits, int error, int result2) throws java.io.IOException {
        byte data[] = new byte[]{
                (byte) RESP_ERROR,
                (byte) bits,
                (byte) error,
                (byte) result2};

        channel.writeBytes(data, 0, data.length);
        channel.flush();
    }

    /**
     * result3 is the stream slot; i counts the bytes handed to the stream before any failure and
     * is sent back as the written count, so a failure on the first byte reports 0. The data length
     * came from an unsigned short, so the count fits the two-byte reply field.
     */
    private void writeToPrinter(int bits, int result3, byte[] data) throws java.io.IOException {

        OutputStream stream = (OutputStream) openStreams.get(result3);
        int ica = 0;
        int resultCode2 = 0;

        int i = 0;

        try {
            if (stream == null)
                throw new java.io.IOException("Invalid print handle");
            for (; i < data.length; i++) {
                // Bytes written to a buffered file or LPR stream may stay in the buffer until
                // close, so a success reply here does not mean the bytes reached their
                // destination.
                stream.write(data[i]);
            }
        } catch (java.io.IOException ex) {
            ica = CODE_FOURTEEN; // error
            resultCode2 = MAX_BYTE; // result2
        }
        sendWriteResult(bits, ica, resultCode2, i);
    }

    private void sendWriteResult(int bits, int error, int error2, int result3) throws java.io.IOException {
        byte data[] = new byte[]{
                (byte) RESP_WRITE,
                (byte) bits,
                (byte) error,
                (byte) error2,
                (byte) result3,
                (byte) (result3 >> 8)};

        channel.writeBytes(data, 0, data.length);
        channel.flush();
    }

    /**
     * An end-of-job command always gets a printer-state reply with both state bytes zero.
     */
    private void sendEndJob(int bits) throws java.io.IOException {
        sendPrinterState(bits, CODE_ZERO, CODE_ZERO);
    }

    private void sendPrinterState(int bits, int state, int state2) throws java.io.IOException {
        OutputBuffer buffer = new OutputBuffer();
        buffer.write(PRINTER_STATE);
        buffer.write(bits);
        buffer.write(state);
        buffer.write(state2);
        // These five integers are fixed, the same in every printer-state reply.
        StreamUtil.writeInt(buffer, 16);
        StreamUtil.writeInt(buffer, 3);
        StreamUtil.writeInt(buffer, 7);
        StreamUtil.writeInt(buffer, 7);
        StreamUtil.writeInt(buffer, 0);
        byte[] data = buffer.toByteArray();

        channel.writeBytes(data, 0, data.length);
        channel.flush();
    }

    /**
     * The server-supplied name and port are shown to the user before anything is stored.
     */
    private void addPrinter(int bits, String name, String driver,
                            String port, String comment, int flags) throws java.io.IOException {
        // a printer the server adds is kept only once the user allows its port, whatever promptAlways says
        Object[] temp = {name, port};
        if (!context.ui.confirm(Messages.bundle.getString("PRINT_TITLE"),
                MessageFormat.format(Messages.bundle.getString("PRINT_MESSAGE"), temp))) {
            // A refusal answers with the same code pair that openOutput uses for a
            // SecurityException and stores nothing.
            sendAddAck(bits, CODE_THREE, CODE_FIVE);
            return;
        }
        // A name that already exists is appended again rather than replaced; the newer entry is
        // the one openOutput finds, since it scans from the end.
        clientPrinterNames.addElement(name);
        printerDrivers.addElement(driver);
        printerPorts.addElement(port);
        printerComments.addElement(comment);
        savePrinterProfile(name, driver, port, comment, flags);
        sendAddAck(bits, CODE_ZERO, CODE_ZERO);
    }

    private void sendAddAck(int bits, int ica, int resultCode) throws java.io.IOException {
        byte[] data = new byte[]{
                (byte) ACK_ADD,
                (byte) bits,
                (byte) ica,
                (byte) resultCode};

        channel.writeBytes(data, 0, data.length);
        channel.flush();
    }

    private void removePrinter(int bits, String name) throws java.io.IOException {
        String clientPrinterName;
        int index;
        // Only the first case-insensitive match is removed, so with duplicates an older entry
        // stays behind.
        for (index = 0; index < clientPrinterNames.size(); index++) {
            clientPrinterName = (String) clientPrinterNames.elementAt(index);
            if (clientPrinterName.equalsIgnoreCase(name)) {
                clientPrinterNames.removeElementAt(index);
                printerDrivers.removeElementAt(index);
                printerPorts.removeElementAt(index);
                printerComments.removeElementAt(index);
                break;
            }
        }
        // The profile entry is dropped and a zero ack sent even when no printer of that name was
        // in the list.
        deletePrinterProfile(name);
        sendRemoveAck(bits, CODE_ZERO, CODE_ZERO);
    }

    private void sendRemoveAck(int bits, int ica, int resultCode) throws java.io.IOException {
        byte[] data = new byte[]{
                (byte) ACK_REMOVE,
                (byte) bits,
                (byte) ica,
                (byte) resultCode};

        channel.writeBytes(data, 0, data.length);
        channel.flush();
    }

    private void savePrinterProfile(String name, String driver,
                                    String port, String comment, int flags) {
        // Reads the keys of any section named like the printer, to tell a client-printer section
        // from some other section of the same name.
        String[] profile = icaProfile != null ? ((IcaProfile) icaProfile).getKeys("user", name) : null;
        if (profile != null && profile.length != 0 && icaProfile != null
                && ((IcaProfile) icaProfile).getString("user", "LocalClientPrinters", name, null) == null) {
            // a section with this name exists but is not a client printer
            return;
        }
        if (icaProfile != null) {
            // Lists the name under LocalClientPrinters and writes its details into a section of
            // that name, then saves the profile once after all five writes.
            icaProfile.setString("user", "LocalClientPrinters", name, "", true);
            icaProfile.setString("user", name, "Driver", driver, true);
            icaProfile.setString("user", name, "Port", port, true);
            icaProfile.setString("user", name, "Comment", comment, true);
            icaProfile.setString("user", name, "Fields", "0", true);
            icaProfile.save();
        }
    }

    private void deletePrinterProfile(String name) {
        // Only printers listed under LocalClientPrinters are removed, so a same-named section that
        // is not a client printer is left alone.
        if (icaProfile == null
                || ((IcaProfile) icaProfile).getString("user", "LocalClientPrinters", name, null) == null) {
            // The printer is not in the profile
            return;
        }
        if (icaProfile != null) {
            icaProfile.remove("user", "LocalClientPrinters", name, true);
            icaProfile.remove("user", name, "Driver", true);
            icaProfile.remove("user", name, "Port", true);
            icaProfile.remove("user", name, "Comment", true);
            icaProfile.remove("user", name, "Fields", true);
            icaProfile.save();
        }
    }

    /**
     * Obtains the list of client printers from the ICA Profile.
     */
    public void loadProfile(IcaProfile in) {
        int index;
        String printerDriver;
        String printerPort;
        String printerComment;

        // CDMPromptAlways defaults to true when the key is absent, so print files need
        // confirmation unless the profile turns it off.
        promptAlways = in.getBoolean("CDMPromptAlways", true);
        if (in instanceof WritableIcaProfile) {
            // Only a writable profile is kept; with a read-only one, savePrinterProfile and
            // deletePrinterProfile return without doing anything.
            icaProfile = (WritableIcaProfile) in;
        }
        String[] printers = in.getKeys("user", "LocalClientPrinters");
        if (printers != null) {
            for (index = 0; index < printers.length; index++) {
                String key = printers[index];
                printerDriver = in.getString("user", key, "Driver", "");
                printerPort = in.getString("user", key, "Port", null);
                printerComment = in.getString("user", key, "Comment", "");
                // An entry with a missing or empty Port is skipped, so every stored printer has a
                // port to open.
                if (printerPort == null || printerPort.length() == 0) {
                    // This is an invalid entry, so ignore it.
                    continue;
                }
                clientPrinterNames.addElement(key);
                printerDrivers.addElement(printerDriver);
                printerPorts.addElement(printerPort);
                printerComments.addElement(printerComment);
            }
        }

        windowSize = in.getInt("global", "ClientPrinter", "WindowSize", 10, 1024);
        maxWindowSize = in.getInt("global", "ClientPrinter", "MaxWindowSize", 10, 2048);
        // The maximum is raised to at least the window size; WindowSize 4096 with MaxWindowSize
        // 2048 gives 4096 for both.
        if (maxWindowSize < windowSize)
            maxWindowSize = windowSize;
    }

    /**
     * Writes the channel's initialization data.
     */
    public void writeInitResponse(OutputBuffer out) {
        // The two extra shorts are written only in Unicode mode, so the length of the init data
        // depends on getCharCoding.
        out.write(0x0);
        out.write(0x0);

        // 1 = unicode character coding
        if (getCharCoding() == 1) {
            StreamUtil.writeShort(out, 1);
            StreamUtil.writeShort(out, 0);
        }
        StreamUtil.writeInt(out, 2);
    }

    /**
     * Both window sizes are set only by loadProfile and stay zero until it has run.
     */
    public int getMaxWindowSize() {
        return maxWindowSize;
    }

    public int getWindowSize() {
        return windowSize;
    }
}

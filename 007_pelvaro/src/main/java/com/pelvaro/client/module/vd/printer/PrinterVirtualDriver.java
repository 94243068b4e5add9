/*
 * Serves printing commands that arrive on a shared ring-buffer channel. processNextCmd reads one
 * command byte and its fields, and for most commands acknowledges the consumed header bytes with
 * sendControl. It then dispatches to a handler that builds a fixed-layout reply and writes and
 * flushes it on the same channel. Printers are held in four index-aligned Vectors (name, driver,
 * port, comment): initialize fills them from the profile, and the add and remove commands change
 * them and the saved profile. Opened ports become output streams kept in openStreams under integer
 * handles, which later write and close commands look up; run repeats processNextCmd until the
 * channel ends or fails.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.OffsetOutputStream;
import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.ResourceLocator;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.ProfileSession;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.virtualdriver.VirtualDriverException;
import com.pelvaro.client.module.virtualdriver.WindowSizeInfo;
import com.pelvaro.client.module.vd.printer.LprStream.LprOutputStream;
import com.pelvaro.client.module.framing.RingBuffer;
import com.pelvaro.client.util.IntHashtable;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.text.MessageFormat;
import java.util.Vector;

import netscape.security.PrivilegeManager;

public final class PrinterVirtualDriver extends VirtualDriver implements WindowSizeInfo, ConfigurableItem {

    private static final String logPrefix = "PrinterVirtualDrvr> ";
    private static final VirtualDriver.ModuleConfig descriptor = new VirtualDriver.ModuleConfig("Printing",
            4, 6, "CTXCPM ", 1024*32);

    private static final int FLAG_BIT_1 = 0x01;
    private static final int FLAG_BIT_2 = 0x02;

    private static final int STATUS_BIT_1 = 0x01;
    private static final int STATUS_BIT_2 = 0x02;
    private static final int STATUS_BIT_4 = 0x04;
    private static final int STATUS_BIT_8 = 0x08;

    private static final int PORT_BIT_1 = 0x01;
    private static final int PORT_BIT_2 = 0x02;
    private static final int PORT_BIT_4 = 0x04;

    private static final int OPEN_BIT_1 = 0x01;
    private static final int OPEN_BIT_2 = 0x02;
    private static final int OPEN_BIT_4 = 0x04;

    /** start of a packet from the server. */
    private static final byte CMD_PRINTER_INFO = (byte) 0x40;
    /** open a printer port. */
    private static final byte CMD_OPEN_PORT = (byte) 0x41;
    /** close a printer port. */
    private static final byte CMD_CLOSE_PORT = (byte) 0x42;
    /** print out data to printer. */
    private static final byte CMD_WRITE = (byte) 0x44;
    private static final byte CMD_UNUSED_69 = (byte) 0x45;
    private static final byte CMD_UNUSED_70 = (byte) 0x46;
    /**
     * Handled only by reading and discarding its fields; no reply is sent.
     */
    private static final byte CMD_END_DOC = (byte) 0x48;

    private static final byte CMD_ADD_PRINTER = (byte) 0x49;
    private static final byte CMD_REMOVE_PRINTER = (byte) 0x4A;
    private static final byte CMD_REQUEST_DESCRIPTION = (byte) 0x4B;

    /** response to CMD_PRINTER_INFO */
    private static final byte RESP_PRINTER_INFO = (byte) 0xC0;
    private static final byte RESP_OPEN_RESULT = (byte) 0xC1;
    private static final byte RESP_CLOSE_RESULT = (byte) 0xC2;
    private static final byte RESP_WRITE_RESULT = (byte) 0xC4;
    private static final byte RESP_UNUSED_59 = (byte) 0xC5;
    private static final byte RESP_UNUSED_58 = (byte) 0xC6;
    private static final int RESP_ADD_RESULT = (byte) 0xC9;
    private static final int RESP_REMOVE_RESULT = (byte) 0xCA;

    private static final int RESP_DESCRIPTION = (byte) 0xCB;

    /**
     * Result type and detail codes written back as single bytes in open, close, write and add
     * replies.
     */
    private static final int NO_ERROR = 0;
    private static final int STATUS_ILLEGAL_STATE = 1;
    private static final int ERR_SECURITY = 3;
    private static final int ERR_NOT_FOUND_TYPE = 8;
    private static final int ERR_NOT_FOUND_DETAIL = 2;
    private static final int ERR_IO = 14;
    private static final int ERR_ILLEGAL_STATE_DETAIL = 4;
    private static final int ERR_ACCESS_DENIED = 5;
    private static final int RECORD_MARKER = 18;
    private static final int ERR_UNKNOWN = 0xFF;
    /**
     * Sent as the handle in every failed open reply.
     */
    private static final int NO_HANDLE = 0xFFFF;

    /**
     * The four Vectors are parallel: index i in each describes the same printer, so every add and
     * remove touches all four at the same index.
     */
    private Vector printerNames;
    private Vector printerDrivers;
    private Vector printerPorts;
    private Vector printerComments;
    /**
     * Maps a handle to the OutputStream opened for it; openPrinterPort inserts entries and
     * closePrinterPort removes them.
     */
    private IntHashtable openStreams;
    private Thread worker;
    /**
     * Both are set in initialize and reported through getWindowSize and getMaxWindowSize.
     */
    private int minWindowSize;
    private int maxWindowSize;
    /**
     * When true, opening a port that resolves to a local file first asks the user for
     * confirmation.
     */
    private boolean promptAlways;

    /**
     * Set only when the profile given to initialize is a ProfileSession; while null, saving and
     * deleting local printers does nothing.
     */
    private ProfileSession config2;

    public PrinterVirtualDriver() {
        super("Printer", descriptor);
        setEncodingType(1); // two-byte little-endian strings
        printerNames = new Vector();
        printerDrivers = new Vector();
        printerPorts = new Vector();
        printerComments = new Vector();
        openStreams = new IntHashtable();
    }

    /**
     * Each case reads its full header and payload before replying, so the buffer is positioned on
     * the next command byte when it returns; an unknown byte throws ProtocolException, which ends
     * run.
     */
    public void processNextCmd() throws IOException {
        RingBuffer stream = channel;

        byte command = stream.readByte();
        switch(command) {
            case CMD_PRINTER_INFO: {
                int requestId = stream.readUnsignedByte();
                int iterator = stream.readUnsignedShort();
                int iFlags = stream.readUnsignedShort();
                // Six bytes are consumed: the command, the request id, the two-byte iterator and
                // the two-byte flags.
                stream.sendControl(6);
                sendPrinterInfo(requestId, iterator, iFlags);
                break;
            }

            case CMD_OPEN_PORT: {
                String sPort;
                int nBytes;

                int requestId = stream.readUnsignedByte();
                int fileSize = stream.readUnsignedByte();
                int iFlags = stream.readUnsignedByte();
                // The length counts bytes, not characters, so in two-byte mode a 12-byte field
                // yields a 6-character name.
                byte [] portBytes = new byte[fileSize];
                stream.readFully(portBytes, 0, fileSize);
                sPort = new String("");

                if( encodingType == 1) {
                    for(int i=0; i < portBytes.length; i+=2) {
                        // The low byte comes first, so the pair 0x41, 0x00 decodes to 'A'.
                        sPort += (char) ((0xFF & portBytes[i]) | (0xFF & portBytes[i+1])<< 8);
                    }
                } else if (encodingType == 0) {
                    sPort = new String(portBytes);
                }

                sPort = sPort.trim();
                // Four header bytes (command, request id, length, flags) plus the name bytes; a
                // 12-byte name gives 16.
                nBytes = 4 + fileSize ;
                stream.sendControl(nBytes);
                openPrinterPort(requestId, iFlags, sPort);

                break;
            }

            case CMD_CLOSE_PORT: {
                int requestId = stream.readUnsignedByte();
                int hDriver = stream.readUnsignedShort();
                stream.sendControl(4);
                closePrinterPort(requestId, hDriver);
                break;
            }

            case CMD_WRITE: {
                int requestId = stream.readUnsignedByte();
                // This is the handle that an earlier open reply returned.
                int stream2 = stream.readUnsignedShort();
                int fileSize = stream.readUnsignedShort();
                byte[] rcvBuffer = new byte[fileSize];
                stream.readFully(rcvBuffer, 0, fileSize);
                // Only the six header bytes are acknowledged here; writePrinterData acknowledges
                // the payload length separately.
                stream.sendControl(6);
                writePrinterData(requestId, stream2, rcvBuffer);
                break;
            }

            // These fields are read only to consume them: 1 + 1 + 4 × 2 gives the 10 bytes
            // acknowledged.
            case CMD_END_DOC: {
                int type = stream.readUnsignedByte();
                int id = stream.readUnsignedShort();
                int id2 = stream.readUnsignedShort();
                int id3 = stream.readUnsignedShort();
                int id4 = stream.readUnsignedShort();
                stream.sendControl(10);
                break;
            }

            case CMD_ADD_PRINTER: {
                int requestId = stream.readUnsignedByte();
                int nameLength = stream.readUnsignedByte();
                int driverLength = stream.readUnsignedByte();
                int portLength = stream.readUnsignedByte();
                int commentLength = stream.readUnsignedByte();
                // The flags reach saveLocalPrinter, which stores a fixed "0" under Fields.
                int flags = stream.readInt();
                // Strings are read in the same order as the length bytes above; this command, like
                // remove and description, sends no sendControl.
                String printerName = readString(stream, nameLength);
                String printerDriverName = readString(stream, driverLength);
                String printerPortName = readString(stream, portLength);
                String printerComment = readString(stream, commentLength);
                addPrinter(requestId, printerName, printerDriverName, printerPortName, printerComment, flags);

                break;
            }

            case CMD_REMOVE_PRINTER: {
                int requestId = stream.readUnsignedByte();
                int fileSize = stream.readUnsignedByte();
                String printerName = readString(stream, fileSize);
                removePrinter(requestId, printerName);
                break;
            }

            case CMD_REQUEST_DESCRIPTION: {
                int requestId = stream.readUnsignedByte();
                // These four bytes are read only to consume them.
                int filler = stream.readInt();
                requestPrinterDescription(requestId);
                break;
            }

            default:
                throw new ProtocolException("Printing unknown command: " +
                        AppUtil.toHexByte(command));
        }
    }

    /**
     * Returns one printer per request, using iterator as the index. With two printers: iterator 0
     * writes 0,0, count 1 and record 0; iterator 1 writes 8,18, count 1 and record 1; iterator 2
     * or more writes 8,18, count 0 and no record.
     */
    private void sendPrinterInfo(int requestId, int iterator, int iFlags) throws IOException {
        OffsetOutputStream out = new OffsetOutputStream();
        out.write(RESP_PRINTER_INFO);
        out.write(requestId);

        int i = printerNames.size();
        if (iterator >= i) {
            out.write(8);
            out.write(18);
            AppUtil.writeShort(out, 0);
            AppUtil.writeShort(out, 0);
        } else {
            if ((iterator + 1) == i) {
                out.write(8);
                out.write(18);
            } else {
                out.write(0);
                out.write(0);
            }
            AppUtil.writeShort(out, 1);
            byte[] b = buildPrinterRecord(
                    (String) printerNames.elementAt(iterator),
                    (String) printerDrivers.elementAt(iterator),
                    (String) printerPorts.elementAt(iterator),
                    (String) printerComments.elementAt(iterator));
            // The record is prefixed with its byte length.
            AppUtil.writeShort(out, b.length);
            out.write(b, 0, b.length);
        }
        // The whole reply is built in memory and then sent in a single write followed by a flush.
        byte[] packet = out.toByteArray();
        channel.writeBytes(packet, 0, packet.length);
        channel.flush();
    }

    /**
     * Shares the decoding rules of the open-port case: bytes are decoded according to encodingType
     * and the result is trimmed.
     */
    private String readString(RingBuffer stream, int length) throws IOException {
        String result = new String("");

        // A zero length reads nothing from the buffer and yields an empty string.
        if (length == 0) {
            return result;
        }

        byte[] printerBytes = new byte[length];
        stream.readFully(printerBytes, 0, length);

        if (encodingType == 1) {
            for (int i = 0; i < printerBytes.length; i += 2) {
                result += (char) ((0xFF & printerBytes[i]) | (0xFF & printerBytes[i + 1]) << 8);
            }
        } else if (encodingType == 0) {
            result = new String(printerBytes);
        }
        // String.trim drops every leading and trailing char at or below a space, including NUL
        // padding.
        result = result.trim();
        return result;
    }

    private int calcRecordSize(String printerName, String printerDriver, String printerPort, String printerComment) {
        int size = 10;
        if (encodingType == 1) {
            size += (printerName.length() + printerDriver.length() + printerPort.length() + printerComment.length()) * 2;
        } else {
            size += (printerName.length() + printerDriver.length() + printerPort.length() + printerComment.length());
        }
        return size;
    }

    /**
     * Builds the record as four length bytes (name, driver, port, comment, each counting its
     * terminating NUL), then bytes 4 to 9 left zero, then the NUL-terminated strings from offset
     * 10. Example in two-byte mode with name "P1", driver "D", port "lpt" and comment "": lengths
     * 6, 4, 8 and 2, in a record of 10 + 10 × 2 = 30 bytes.
     */
    private byte[] buildPrinterRecord(String printerName, String printerDriver, String printerPort, String printerComment) {
        byte[] record = null;
        int stringsStart = 10;

        String strings = new String(printerName + "\0" + printerDriver + "\0" + printerPort + "\0" + printerComment + "\0");
        int driverLen = printerDriver.length() + 1;
        int nameLen = printerName.length() + 1;
        int portLen = printerPort.length() + 1;
        int commentLen = printerComment.length() + 1;

        if (encodingType == 1) {
            record = new byte[stringsStart + (driverLen + nameLen + portLen + commentLen) * 2];
            // In two-byte mode each length counts bytes, so it is the character count times two.
            record[0] = (byte) (nameLen * 2); //Name
            record[1] = (byte) (driverLen * 2); //Driver
            record[2] = (byte) (portLen * 2); //Port
            record[3] = (byte) (commentLen * 2); //Comment

            for (int i = 0; i < strings.length(); i++) {
                // Each char is stored low byte first, then high byte.
                record[2 * i + stringsStart] = (byte) strings.charAt(i);
                record[2 * i + 1 + stringsStart] = (byte) (strings.charAt(i) >> 8);
            }
        } else if (encodingType == 0) {
            record = new byte[stringsStart + driverLen + nameLen + portLen + commentLen];
            record[0] = (byte) nameLen;
            record[1] = (byte) driverLen;
            record[2] = (byte) portLen;
            record[3] = (byte) commentLen;

            for (int i = 0; i < strings.length(); i++) {
                // Single-byte mode keeps only the low 8 bits of each char.
                record[i + stringsStart] = (byte) strings.charAt(i);
            }
        }
        return record;
    }



    /**
     * Resolves the requested name to a printer entry and opens a sink based on that entry's port
     * string. It registers the sink under the lowest free handle and sends exactly one open reply,
     * whether the open succeeds or fails.
     */
    private void openPrinterPort(int requestId, int iFlags, String sPort) throws IOException {
        int iterator;
        int nResult_Type;
        int nResult_Handle;
        String tmpPrinterName;

        int nResult_Detail;
        int i = printerNames.size();
        // The search runs from the last entry backwards and ignores case, so when names repeat the
        // most recently added printer wins.
        for (iterator = i - 1; iterator >= 0; iterator--) {
            tmpPrinterName = (String) printerNames.elementAt(iterator);

            if (tmpPrinterName.equalsIgnoreCase(sPort)) {
                sPort = tmpPrinterName;
                break;
            }
        }

        // iterator is below zero only when the loop ran out without a match.
        if (iterator < 0) {
            sendOpenResult(requestId, ERR_NOT_FOUND_TYPE, ERR_NOT_FOUND_DETAIL, NO_HANDLE);
            return;
        }

        tmpPrinterName = (String) printerPorts.elementAt(iterator);

        if (!PrivilegeState.isFileAccessLimited()) {
            // The privilege is requested only when file access is not limited.
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }
        // The labeled block lets the success path break straight to sendOpenResult, keeping the
        // values it just set.
        opened: {
            try {
                OutputStream stream;
                if ("stdout".equalsIgnoreCase(tmpPrinterName)) {
                    stream = System.out;
                } else
                if ("stderr".equalsIgnoreCase(tmpPrinterName)) {
                    stream = System.err;
                } else {
                    // "host:queue" or "host:queue:..." goes to an LPR server, "path:" or "path" to a file
                    int firstIndex = tmpPrinterName.indexOf(":");
                    int secondIndex = tmpPrinterName.indexOf(":", firstIndex + 1);
                    int portLen = tmpPrinterName.length();
                    // With two colons, "lp:queue:x" goes to host "lp" with queue "queue"; text
                    // after the second colon is ignored.
                    if (firstIndex != -1 && secondIndex != -1) {
                        String hostname = tmpPrinterName.substring(0, firstIndex);
                        String port = tmpPrinterName.substring(firstIndex + 1, secondIndex);
                        stream = new BufferedOutputStream(new LprOutputStream(hostname, port));
                    } else if (firstIndex != -1) {
                        if (firstIndex < portLen - 1) {
                            String hostname = tmpPrinterName.substring(0, firstIndex);
                            String port = tmpPrinterName.substring(firstIndex + 1, portLen);
                            stream = new BufferedOutputStream(new LprOutputStream(hostname, port));
                        } else {
                            String hostname = tmpPrinterName.substring(0, firstIndex);
                            stream = openPrinterFile(sPort, hostname);
                            stream = new BufferedOutputStream(stream);
                        }
                    } else {
                        // With no colon, the whole port string is used as a file path.
                        stream = openPrinterFile(sPort, tmpPrinterName);
                        stream = new BufferedOutputStream(stream);
                    }
                }

                // Scans for the lowest free handle; if handles 0 and 2 are held, the new stream
                // gets 1.
                int index = 0;
                do {
                    if (openStreams.get(index) == null) {
                        openStreams.put(index, stream);
                        nResult_Handle = index;
                        nResult_Detail = NO_ERROR;
                        nResult_Type = NO_ERROR;
                        break opened;
                    }
                } while (++index < 0x10000);
                // Reached only when all handles 0 to 0xFFFF are taken; the catch below maps it to
                // STATUS_ILLEGAL_STATE.
                throw new IllegalStateException();
            } catch (IOException e) {
                nResult_Type = ERR_IO;
                nResult_Handle = NO_HANDLE;
                nResult_Detail = ERR_UNKNOWN;
            } catch (SecurityException secEx) {
                nResult_Type = ERR_SECURITY;
                nResult_Handle = NO_HANDLE;
                nResult_Detail = ERR_ACCESS_DENIED;
            } catch (IllegalStateException e) {
                nResult_Type = STATUS_ILLEGAL_STATE;
                nResult_Handle = NO_HANDLE;
                nResult_Detail = ERR_ILLEGAL_STATE_DETAIL;
            }
        }
        sendOpenResult(requestId, nResult_Type, nResult_Detail, nResult_Handle);
    }

    /**
     * When promptAlways is set, formats PRINT_MESSAGE with the printer name and path and asks
     * through session.confirm. A refusal throws SecurityException, which the caller reports as
     * ERR_SECURITY.
     */
    private OutputStream openPrinterFile(String printerName, String filePath) throws IOException {
        boolean bResult;

        if (promptAlways) {
            Object [] arguments = {printerName, filePath};
            String title = ResourceLocator.engineStrings.getString("PRINT_TITLE");
            String pattern = ResourceLocator.engineStrings.getString("PRINT_MESSAGE");
            String message = MessageFormat.format(pattern, arguments);
            bResult = session.confirm(title, message);
        } else {
            bResult = true;
        }

        if (bResult) {
           // FileOutputStream creates the file, or truncates an existing one.
           return new FileOutputStream(filePath);
        } else {
            throw new SecurityException("User has denied access to the filesystem for printing");
        }
    }

    /**
     * Sends a 6-byte reply: marker, request id, type, detail and the handle.
     */
    private void sendOpenResult(int requestId, int nResultType, int nResultDetail, int nHandle) throws IOException {
        byte [] resultBuffer = new byte[6];
        resultBuffer[0] = RESP_OPEN_RESULT;
        resultBuffer[1] = (byte) requestId;
        resultBuffer[2] = (byte) nResultType;
        resultBuffer[3] = (byte) nResultDetail;
        // The handle is written low byte first: 0x0102 becomes 0x02, 0x01, and NO_HANDLE becomes
        // 0xFF, 0xFF.
        resultBuffer[4] = (byte) nHandle;
        resultBuffer[5] = (byte) (nHandle >> 8);
        channel.writeBytes(resultBuffer, 0, resultBuffer.length);
        channel.flush();
    }


    /**
     * A handle with no stream is reported as ERR_IO with detail ERR_UNKNOWN.
     */
    private void closePrinterPort(int requestId, int hPort) throws IOException {
        int nResultType;
        int nResultDetail;
        OutputStream stream = (OutputStream) openStreams.get(hPort);

        if (stream != null) {
            nResultType = NO_ERROR;
            nResultDetail = NO_ERROR;
            /*
             *  System.out and System.err are not local resources, we don't want
             *  to close them when we turn off printing so we just ignore them
             */
            if ((stream != System.out) && (stream != System.err)) {
                try {
                    stream.close();
                } catch (IOException e) {
                    nResultType = ERR_IO;
                    nResultDetail = ERR_UNKNOWN;
                    System.err.println("Fatal error occurred - Printing unknown error: " + e);
                }
            }
            // The entry is removed even when close failed, so the handle becomes free for the next
            // open.
            openStreams.remove(hPort);
        } else {
            // A handle that is unknown or already closed leaves the table unchanged.
            nResultType = ERR_IO;
            nResultDetail = ERR_UNKNOWN;
        }

        sendCloseResult(requestId, nResultType, nResultDetail);
    }


    private void sendCloseResult(int requestId, int nResultType, int nResultDetail) throws IOException {
        byte [] resultBuffer = new byte[4];
        resultBuffer[0] = RESP_CLOSE_RESULT;
        resultBuffer[1] = (byte) requestId;
        resultBuffer[2] = (byte) nResultType;
        resultBuffer[3] = (byte) nResultDetail;

        channel.writeBytes(resultBuffer, 0, resultBuffer.length);
        channel.flush();
    }


    /**
     * Writes the payload one byte at a time. If byte 3 throws, iterator is 3, so the reply reports
     * 3 bytes written. Most sinks are BufferedOutputStreams, so counted bytes may still be sitting
     * in the buffer.
     */
    private void writePrinterData(int requestId, int iStream, byte[] aBuffer) throws IOException {
        OutputStream stream = (OutputStream) openStreams.get(iStream);
        int nResultType;
        int nResultDetail;

        int iterator = 0;
        int totalWritten;

        try {
            totalWritten = iterator;
            nResultType = NO_ERROR;
            nResultDetail = NO_ERROR;

            // totalWritten takes the loop count only after the loop ends; on failure the catch
            // copies iterator instead.
            for (iterator = 0; iterator < aBuffer.length;iterator++) {
                stream.write(aBuffer[iterator]);
            }
            totalWritten = iterator;
        } catch (IOException e1) {
            totalWritten = iterator;
            nResultType = ERR_IO;
            nResultDetail = ERR_UNKNOWN;
        }
        // The full payload length is acknowledged whether or not the writes succeeded, before the
        // reply is sent.
        channel.sendControl(aBuffer.length);
        sendWriteResult(requestId, nResultType, nResultDetail, totalWritten);
    }


    /**
     * The count is sent low byte first in two bytes; the payload length was read as an unsigned
     * short, so it fits.
     */
    private void sendWriteResult(int requestId, int nResultType, int nResultDetail, int nBytesWritten) throws IOException {
        byte cMsgBuffer[];
        cMsgBuffer = new byte[6];

        cMsgBuffer[0] = RESP_WRITE_RESULT;
        cMsgBuffer[1] = (byte) requestId;
        cMsgBuffer[2] = (byte) nResultType;
        cMsgBuffer[3] = (byte) nResultDetail;
        cMsgBuffer[4] = (byte) nBytesWritten;
        cMsgBuffer[5] = (byte) (nBytesWritten >> 8);

        channel.writeBytes(cMsgBuffer, 0, cMsgBuffer.length);
        channel.flush();
    }


    /**
     * Always replies with success codes and the fixed description below.
     */
    private void requestPrinterDescription(int requestId) throws IOException {
        int nResultType = 0;
        int nResultDetail = 0;

        sendPrinterDescription(requestId, nResultType, nResultDetail);
    }

    private void sendPrinterDescription(int requestId, int nResultType, int nResultDetail) throws IOException {
        OffsetOutputStream out = new OffsetOutputStream();
        out.write(RESP_DESCRIPTION);
        out.write(requestId);
        out.write(nResultType);
        out.write(nResultDetail);
        // These five values are constants and do not depend on the printer list.
        AppUtil.writeInt(out, 16);
        AppUtil.writeInt(out, 3);
        AppUtil.writeInt(out, 7);
        AppUtil.writeInt(out, 7);
        AppUtil.writeInt(out, 0);
        byte[] packet = out.toByteArray();
        channel.writeBytes(packet, 0, packet.length);
        channel.flush();
    }

    /**
     * The user must confirm the new printer's name and port. A refusal replies ERR_SECURITY with
     * ERR_ACCESS_DENIED and leaves the list unchanged. Duplicate names are not checked.
     */
    private void addPrinter(int requestId, String sNewPrinterName, String sDriver, String sPort, String sComments, int iFlags) throws IOException {
        Object [] arguments = {sNewPrinterName, sPort};
        String message = MessageFormat.format(ResourceLocator.engineStrings.getString("PRINT_MESSAGE"), arguments);
        if (!session.confirm(ResourceLocator.engineStrings.getString("PRINT_TITLE"), message)) {
            sendAddResult(requestId, ERR_SECURITY, ERR_ACCESS_DENIED);
            return;
        }
        // Appending to all four Vectors keeps them index-aligned.
        printerNames.addElement(sNewPrinterName);
        printerDrivers.addElement(sDriver);
        printerPorts.addElement(sPort);
        printerComments.addElement(sComments);

        // The entry is persisted before the success reply is sent.
        saveLocalPrinter(sNewPrinterName, sDriver, sPort, sComments, iFlags);
        sendAddResult(requestId, 0, 0);
    }

    private void sendAddResult(int requestId, int iResultType, int iResultDetail) throws IOException {
        byte [] pkt = new byte[4];
        pkt[0] = (byte) RESP_ADD_RESULT;
        pkt[1] = (byte) requestId;
        pkt[2] = (byte) iResultType;
        pkt[3] = (byte) iResultDetail;

        channel.writeBytes(pkt, 0, pkt.length);
        channel.flush();
    }

    /**
     * Removes the first case-insensitive match from all four Vectors, and replies with success
     * even when nothing matched.
     */
    private void removePrinter(int requestId, String printerName) throws IOException {
        String tmpPrinterName;
        int i = printerNames.size();

        for (int iterator = 0; iterator < i; iterator++) {
            tmpPrinterName = (String) printerNames.elementAt(iterator);
           if (!tmpPrinterName.equalsIgnoreCase(printerName)) {
                continue;
            }
            printerNames.removeElementAt(iterator);
            printerDrivers.removeElementAt(iterator);
            printerPorts.removeElementAt(iterator);
            printerComments.removeElementAt(iterator);
            break;
        }

        // The profile removal uses the name exactly as the server sent it.
        deleteLocalPrinter(printerName);
        sendRemoveResult(requestId, 0, 0);
    }

    private void sendRemoveResult(int requestId, int iResultType, int iResultDetail) throws IOException {
        byte [] pkt = new byte[4];
        pkt[0] = (byte) RESP_REMOVE_RESULT;
        pkt[1] = (byte) requestId;
        pkt[2] = (byte) iResultType;
        pkt[3] = (byte) iResultDetail;
        channel.writeBytes(pkt, 0, pkt.length);
        channel.flush();
    }

    /**
     * Static, so the section chosen by the latest initialize call is shared by every instance.
     */
    private static String configSection;

    /**
     * Writes the entry only when no keys exist under the name, or when the name is already listed
     * under LocalClientPrinters. A different existing entry with the same name is left untouched.
     * It then saves the profile.
     */
    private void saveLocalPrinter(String name, String driver, String port, String comment, int fields) {
        String[] printers = config2 == null ? null : config2.getKeys(configSection, name);
        if (printers == null || printers.length == 0 ||        //printer does not exists
                (config2 != null &&
                    config2.getString(configSection, "LocalClientPrinters", name, null) != null)) {
            if (config2 != null) {
                config2.setString(configSection, "LocalClientPrinters", name, "", true);
                config2.setString(configSection, name, "Driver", driver, true);
                config2.setString(configSection, name, "Port", port, true);
                config2.setString(configSection, name, "Comment", comment, true);
                config2.setString(configSection, name, "Fields", "0", true);
                config2.save();
            }
        }
    }

    /**
     * Deletes only printers listed under LocalClientPrinters, so other profile printers with the
     * same name stay.
     */
    private void deleteLocalPrinter(String name) {
        if (config2 == null || config2.getString(configSection, "LocalClientPrinters", name, null) == null) {
            return;
        }
        if (config2 != null) {
            config2.removeKey(configSection, "LocalClientPrinters", name, true);
            config2.removeKey(configSection, name, "Driver", true);
            config2.removeKey(configSection, name, "Port", true);
            config2.removeKey(configSection, name, "Comment", true);
            config2.removeKey(configSection, name, "Fields", true);
            config2.save();
        }
    }

    /**
     * Loops until processNextCmd throws, then reports the outcome to the channel.
     */
    public final void run() {
        try {
            // run should never exit normally. Thus exception handling as expected.
            for (;;) {
                processNextCmd();
            }
        } catch(EOFException eof) {
            /* The channel has received an orderly disconnect. Simply kill
               the reader and free up any resources held.*/
            channel.finish();
        } catch(Exception ex) {
            /* Catch all other exceptions and notify the driver.*/
            channel.endWriting(new VirtualDriverException(ex, this, false));
        } catch(Error err) {
            /* Exception handler meant for unexpected exception conditions.*/
            channel.endWriting(new VirtualDriverException(err, this, false));
            throw err;
        } finally {
            // The channel is cleared on every exit path, including the rethrown Error.
            channel = null;
        }
    }

    /**
     * promptAlways defaults to true. The printer list is filled from the profile, and the window
     * sizes are read from the global section.
     */
    public void initialize(IcaProfile p) {
        promptAlways = p.getBoolean("CDMPromptAlways", true);
        if (p instanceof ProfileSession) {
            config2 = (ProfileSession) p;
        }
        //try to load local printers for this user
        //try to load printers under section [Printer]
        configSection = "printer";
        // The "printer" section is tried first.
        String[] printers = p.getKeys(configSection, "LocalClientPrinters");
        // The fallback to "user" happens only when getKeys returns null; an empty array keeps
        // "printer".
        if (printers == null) {
            //try to load printers under section [User]
            configSection = "user";
            printers = p.getKeys(configSection, "LocalClientPrinters");
        }
        if (printers != null) {
            for (int i = 0; i < printers.length; i++) {
                String printerName = printers[i];
                String driver = p.getString(configSection, printerName, "Driver", "");
                String port = p.getString(configSection, printerName, "Port", null);
                String comment = p.getString(configSection, printerName, "Comment", "");
                // Entries without a Port are skipped, so every listed printer has a non-empty port
                // string.
                if (port == null || port.length() == 0) {
                    continue;
                }
                printerNames.addElement(printerName);
                printerDrivers.addElement(driver);
                printerPorts.addElement(port);
                printerComments.addElement(comment);
            }
        }

        // The two calls differ only in their last argument, 1024 versus 2048.
        minWindowSize = p.getInt("global", "ClientPrinter", "WindowSize", 10, 1024);
        maxWindowSize = p.getInt("global", "ClientPrinter", "WindowSize", 10, 1024*2);
        // The maximum is raised to at least the minimum.
        maxWindowSize = Math.max(minWindowSize, maxWindowSize);
    }

    /**
     * The two shorts are written only in two-byte mode, so the output is shorter when encodingType
     * is 0.
     */
    public void processPacket(OffsetOutputStream sink) {
        sink.write(0);
        sink.write(0);
        if (encodingType == 1) {
            AppUtil.writeShort(sink, 1);
            AppUtil.writeShort(sink, 0);
        }
        AppUtil.writeInt(sink, 2);
    }

    public int getMaxWindowSize() {
        return maxWindowSize;
    }

    /**
     * Reports the smaller of the two values set in initialize.
     */
    public int getWindowSize() {
        return minWindowSize;
    }

}

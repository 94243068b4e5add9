/*
 * Serves the printing channel of a session: run calls readCommand in a loop, and readCommand
 * decodes one command byte and its fields from the channel stream, marks the header bytes
 * consumed, and hands off to a handler that usually writes a short reply and flushes it. Known
 * printers live in four parallel vectors, filled from the profile in configure and changed by the
 * add and remove commands, which also mirror each change into an editable profile. Opening a
 * printer maps its port to stdout, stderr, an LPR queue or a local file, and stores the stream in
 * streamTable under a numeric handle that later write and close commands use. Settings read in
 * configure (promptAlways, the printer list, window sizes) are used by the handlers and the
 * window-size getters.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.ByteUtil;
import com.pelvaro.client.Messages;
import com.pelvaro.client.Platform;
import com.pelvaro.client.ProfileConfigurable;
import com.pelvaro.client.Sandbox;
import com.pelvaro.client.icaprofile.EditableProfile;
import com.pelvaro.client.icaprofile.Profile;
import com.pelvaro.client.module.vd.ChannelInfo;
import com.pelvaro.client.module.vd.DriverFailure;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.WindowedChannel;
import com.pelvaro.client.module.wd.ChannelStream;
import com.pelvaro.client.util.IntTable;
import com.pelvaro.client.util.PacketBuffer;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.text.MessageFormat;
import java.util.Vector;

import netscape.security.PrivilegeManager;

public final class PrinterVirtualDriver
    extends VirtualDriver
    implements WindowedChannel, ProfileConfigurable
{

    private static final String LOG_PREFIX = "PrinterVirtualDrvr> ";
    private static final ChannelInfo DRIVER_INFO = new ChannelInfo("Printing", 4, 6, "CTXCPM ", 32768);
    private static final int GROUP1_FLAG_1 = 1;
    private static final int GROUP1_FLAG_2 = 2;
    private static final int GROUP2_FLAG_1 = 1;
    private static final int GROUP2_FLAG_2 = 2;
    private static final int GROUP2_FLAG_4 = 4;
    private static final int GROUP2_FLAG_8 = 8;
    private static final int GROUP3_FLAG_1 = 1;
    private static final int GROUP3_FLAG_2 = 2;
    private static final int GROUP3_FLAG_4 = 4;
    private static final int GROUP4_FLAG_1 = 1;
    private static final int GROUP4_FLAG_2 = 2;
    private static final int GROUP4_FLAG_4 = 4;
    /**
     * Command bytes the server sends; readCommand tests the same values as the literals 64 to 75,
     * and byte 66 is handled as a stream close.
     */
    private static final byte CMD_ENUM = 64;
    private static final byte CMD_OPEN = 65;
    private static final byte CMD_OPEN_ACK = 66;
    private static final byte CMD_WRITE = 68;
    private static final byte CMD_WRITE_ACK = 69;
    private static final byte CMD_CLOSE = 70;
    private static final byte CMD_STATUS = 72;
    private static final byte CMD_ADD = 73;
    private static final byte CMD_REMOVE = 74;
    private static final byte CMD_END = 75;
    /**
     * Only REPLY_STATUS and REPLY_CAPS are written by name, in sendPrinterInfo and sendEndJobAck;
     * the other reply methods put their leading byte in as a literal.
     */
    private static final byte REPLY_STATUS = -64;
    private static final byte REPLY_OPEN = -63;
    private static final byte REPLY_CLOSE = -62;
    private static final byte REPLY_WRITE = -60;
    private static final byte REPLY_ADD = -59;
    private static final byte REPLY_REMOVE = -58;
    private static final int REPLY_ENUM = -55;
    private static final int REPLY_END = -54;
    private static final int REPLY_CAPS = -53;
    private static final int ERR_NONE = 0;
    private static final int ERR_OK = 1;
    private static final int ERR_PRIV = 3;
    private static final int ERR_IO = 8;
    private static final int ERR_UNKNOWN = 14;
    private static final int ERR_NOT_FOUND = 0;
    private static final int ERR_IO_ALT = 2;
    private static final int ERR_SECURITY = 4;
    private static final int ERR_FAIL = 5;
    private static final int ERR_CODE = 18;
    private static final int MASK_BYTE = 255;
    private static final int MASK_SHORT = 65535;
    private EditableProfile profile;
    /**
     * Parallel lists: index i in all four vectors describes one printer, so every add and remove
     * must touch all four at the same index, or lookups by position in sendPrinterInfo and
     * openPrinterStream will mix up fields.
     */
    private Vector printerNames;
    private Vector printerDrivers;
    private Vector printerPorts;
    private Vector printerComments;
    /**
     * Maps each open print handle (0 to 65535) to its OutputStream; an entry exists from a
     * successful open until the matching close, and the key is the number returned to the server
     * in the open reply.
     */
    private IntTable streamTable;
    private Thread worker;
    private int windowSizeMin;
    private int windowSizeMax;
    /**
     * Set from CDMPromptAlways in configure, default true; when it is false, openOutput writes
     * files without asking.
     */
    private boolean promptAlways;

    /**
     * Starts with no profile, so saveLocalPrinter and deleteLocalPrinter do nothing until
     * configure supplies an EditableProfile.
     */
    public PrinterVirtualDriver()
    {
        super("Printer", DRIVER_INFO);
        profile = null;
        setVersion(1);
        printerNames = new Vector();
        printerDrivers = new Vector();
        printerPorts = new Vector();
        printerComments = new Vector();
        streamTable = new IntTable();
    }

    /**
     * Each branch reads its fixed fields and then calls markConsumed with a header size that
     * counts the command byte itself, e.g. 1 command + 1 handle + 2 + 2 = 6 for byte 64. Strings
     * are read before marking, so their byte lengths are added to the count. Any other byte raises
     * ProtocolException, which ends run.
     */
    private void readCommand()
        throws IOException
    {
        ChannelStream reader = super.stream;
        byte i = reader.readByte();
        switch(i)
        {
        case 64: // '@'
        {
            int handle = reader.readUnsignedByte();
            int beginIndex = reader.readUnsignedShort();
            int count = reader.readUnsignedShort();
            // Although count is read, sendPrinterInfo returns at most the single printer at
            // beginIndex.
            reader.markConsumed(6);
            sendPrinterInfo(handle, beginIndex, count);
            break;
        }

        case 65: // 'A'
        {
            int handle = reader.readUnsignedByte();
            int nameLen = reader.readUnsignedByte();
            int action = reader.readUnsignedByte();
            // nameLen is a byte count on the wire; readString turns it into chars according to
            // charCoding.
            String name = readString(reader, nameLen).trim();
            reader.markConsumed(4 + nameLen);
            openPrinterStream(handle, action, name);
            break;
        }

        case 66: // 'B'
        {
            int handle = reader.readUnsignedByte();
            int streamHandle = reader.readUnsignedShort();
            reader.markConsumed(4);
            closeStream(handle, streamHandle);
            break;
        }

        case 68: // 'D'
        {
            int handle = reader.readUnsignedByte();
            int writeHandle = reader.readUnsignedShort();
            int bufferSize = reader.readUnsignedShort();
            byte buffer[] = new byte[bufferSize];
            reader.readFully(buffer, 0, bufferSize);
            // Only the 6 header bytes are marked here; writeData marks the payload bytes itself
            // after writing them.
            reader.markConsumed(6);
            writeData(handle, writeHandle, buffer);
            break;
        }

        case 72: // 'H'
        {
            int sessionId = reader.readUnsignedByte();
            int jobHandle = reader.readUnsignedShort();
            int func = reader.readUnsignedShort();
            int currPage = reader.readUnsignedShort();
            int totalPages = reader.readUnsignedShort();
            // The status fields are read to move past all 10 bytes, and no reply is sent for this
            // command.
            reader.markConsumed(10);
            break;
        }

        case 73: // 'I'
        {
            int handle = reader.readUnsignedByte();
            int nameLen = reader.readUnsignedByte();
            int driverLen = reader.readUnsignedByte();
            int portLen = reader.readUnsignedByte();
            int commentLen = reader.readUnsignedByte();
            // flags is a 4-byte int, which makes the fixed header 10 bytes: the command, five
            // length bytes and the int.
            int flags = reader.readInt();
            String name = readString(reader, nameLen).trim();
            String driver = readString(reader, driverLen).trim();
            String port = readString(reader, portLen).trim();
            String comment = readString(reader, commentLen).trim();
            // Example: name lp and the other three strings empty, in coding 0, marks 10 + 2 = 12
            // bytes.
            reader.markConsumed(10 + nameLen + driverLen + portLen + commentLen);
            addPrinter(handle, name, driver, port, comment, flags);
            break;
        }

        case 74: // 'J'
        {
            int handle = reader.readUnsignedByte();
            int nameLen = reader.readUnsignedByte();
            String name = readString(reader, nameLen).trim();
            reader.markConsumed(3 + nameLen);
            removePrinter(handle, name);
            break;
        }

        case 75: // 'K'
        {
            int session = reader.readUnsignedByte();
            // The 4-byte value is skipped; only the session byte goes into the reply.
            reader.readInt();
            reader.markConsumed(6);
            sendEndJob(session);
            break;
        }

        default:
            throw new ProtocolException((new StringBuffer()).append("Printing unknown command: ").append(ByteUtil.formatByte(i)).toString());
        }
    }

    /**
     * Answers an enumeration request with one printer per reply. If beginIndex is past the list,
     * it writes 8 and 18 with a count and length of 0; otherwise it writes 8 and 18 for the last
     * entry and two zeros when more follow, then count 1, the record length and the record. With
     * three printers, beginIndex 0 and 1 get zeros, 2 gets 8 and 18, and 3 gets the empty reply.
     */
    private void sendPrinterInfo(int handle, int beginIndex, int count)
        throws IOException
    {
        PacketBuffer buff = new PacketBuffer();
        buff.write(REPLY_STATUS);
        buff.write(handle);
        int total = printerNames.size();
        boolean done = false;
        if(beginIndex >= total)
        {
            buff.write(8);
            buff.write(18);
            ByteUtil.writeShort(buff, 0);
            ByteUtil.writeShort(buff, 0);
        } else
        {
            done = beginIndex + 1 == total;
            if(done)
            {
                buff.write(8);
                buff.write(18);
            } else
            {
                buff.write(0);
                buff.write(0);
            }
            ByteUtil.writeShort(buff, 1);
            String name = (String)printerNames.elementAt(beginIndex);
            String driver = (String)printerDrivers.elementAt(beginIndex);
            String port = (String)printerPorts.elementAt(beginIndex);
            String comment = (String)printerComments.elementAt(beginIndex);
            byte data[] = buildPrinterData(name, driver, port, comment);
            ByteUtil.writeShort(buff, data.length);
            buff.write(data, 0, data.length);
        }
        // The reply is assembled in full and sent with one writeBytes call, then flushed so it is
        // not left in the stream's buffer.
        byte writeBuff[] = buff.toByteArray();
        super.stream.writeBytes(writeBuff, 0, writeBuff.length);
        super.stream.flush();
    }

    /**
     * Coding 1 uses two bytes per char: decoded as little-endian UTF-16 when the platform supports
     * that encoding name, otherwise read as length / 2 unsigned shorts, so 6 bytes give 3 chars.
     * Coding 0 decodes single bytes as Cp1252. A length of zero returns an empty string without
     * touching the stream, and any other coding throws.
     */
    private String readString(ChannelStream reader, int length)
        throws IOException
    {
        if(length == 0)
            return "";
        if(super.charCoding == 1)
        {
            String enc = Platform.supportedEncoding("UnicodeLittleUnmarked");
            if(enc != null)
            {
                byte data[] = new byte[length];
                reader.readFully(data, 0, length);
                return new String(data, enc);
            }
            char cdata[] = new char[length / 2];
            for(int i = 0; i < length; i += 2)
                cdata[i / 2] = (char)reader.readUnsignedShort();

            return new String(cdata);
        }
        if(super.charCoding == 0)
        {
            String enc = Platform.supportedEncoding("Cp1252");
            byte data[] = new byte[length];
            reader.readFully(data, 0, length);
            return new String(data, enc);
        }
        throw new UnsupportedEncodingException((new StringBuffer("Invalid ICA character coding ")).append(super.charCoding).toString());
    }

    private int dataSize(String name, String driver, String port, String sep)
    {
        int headerSize = 10;
        if(super.charCoding == 1)
            return headerSize + 2 * (name.length() + driver.length() + port.length() + sep.length());
        else
            return headerSize + name.length() + driver.length() + port.length() + sep.length();
    }

    /**
     * Builds a printer record: a 10-byte header whose first four bytes hold the byte lengths of
     * name, driver, port and comment, each counting its NUL terminator, followed by the four
     * NUL-terminated strings. sepLen holds the name length, nameLen the driver, commentLen the
     * port and portLen the comment. Name lp, driver PS, port out and an empty comment give 3, 3,
     * 4, 1 and 21 bytes in coding 0, or 6, 6, 8, 2 and 32 bytes in coding 1. Bytes 4 to 9 stay
     * zero, and any other coding returns null.
     */
    private byte[] buildPrinterData(String name, String driver, String port, String sep)
    {
        byte data[] = null;
        int headerSize = 10;
        String concat = new String((new StringBuffer()).append(name).append("\0").append(driver).append("\0").append(port).append("\0").append(sep).append("\0").toString());
        int nameLen = driver.length() + 1;
        int sepLen = name.length() + 1;
        int commentLen = port.length() + 1;
        int portLen = sep.length() + 1;
        if(super.charCoding == 1)
        {
            data = new byte[headerSize + 2 * (nameLen + sepLen + commentLen + portLen)];
            data[0] = (byte)(sepLen * 2);
            data[1] = (byte)(nameLen * 2);
            data[2] = (byte)(commentLen * 2);
            data[3] = (byte)(portLen * 2);
            for(int i = 0; i < concat.length(); i++)
            {
                // Each char is split low byte first, matching the little-endian decoding
                // readString uses for coding 1.
                data[headerSize + 2 * i] = (byte)concat.charAt(i);
                data[headerSize + 2 * i + 1] = (byte)(concat.charAt(i) >> 8);
            }

            return data;
        }
        if(super.charCoding == 0)
        {
            data = new byte[headerSize + nameLen + sepLen + commentLen + portLen];
            data[0] = (byte)sepLen;
            data[1] = (byte)nameLen;
            data[2] = (byte)commentLen;
            data[3] = (byte)portLen;
            for(int i = 0; i < concat.length(); i++)
                data[headerSize + i] = (byte)concat.charAt(i);

            return data;
        } else
        {
            return data;
        }
    }

    /**
     * The name is matched case-insensitively from the end of the list, so if one name was added
     * twice, the newer entry's port is used. An unknown name replies 8, 2 and handle 65535 without
     * touching streamTable. Success replies zeros and the new handle; IOException gives 14/255,
     * SecurityException (sandbox or user refusal in openOutput) gives 3/5, and a full handle table
     * gives 1/4, all with handle 65535.
     */
    private void openPrinterStream(int handle, int logic, String name)
        throws IOException
    {
        int status = 0;
        int err = 0;
        int result = 65535;
        int j;
        for(j = printerNames.size() - 1; j >= 0; j--)
        {
            String lpname = (String)printerNames.elementAt(j);
            if(lpname.equalsIgnoreCase(name))
            {
                // Takes the stored spelling, so the file prompt shows the name as configured.
                name = lpname;
                break;
            }
        }

        if(j < 0)
        {
            sendStatus(handle, 8, 2, 65535);
            return;
        }
        String destination = (String)printerPorts.elementAt(j);
        // The UniversalFileAccess privilege is requested before any stream opens, except in a
        // restricted sandbox, where openOutput refuses files anyway.
        if(!Sandbox.isRestricted() && Platform.needsPrivilegeRequest())
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
        try
        {
            FilterOutputStream out;
            // The process streams are used without a BufferedOutputStream wrapper, and closeStream
            // leaves them open.
            if("stdout".equalsIgnoreCase(destination))
                out = System.out;
            else
            if("stderr".equalsIgnoreCase(destination))
                out = System.err;
            else
            {
                // "host:queue[:...]" or "host:queue" goes to an LPR queue, anything else to a file
                int first = destination.indexOf(":");
                int second = destination.indexOf(":", first + 1);
                int length = destination.length();
                // Example: srv:q:extra prints to host srv and queue q, and everything from the
                // second colon on is ignored.
                if(first != -1 && second != -1)
                {
                    String host = destination.substring(0, first);
                    String queue = destination.substring(first + 1, second);
                    out = new BufferedOutputStream(new LprStream.JobOutput(host, queue));
                } else
                if(first != -1)
                {
                    // With one colon, only non-blank text after it counts as host:queue; out: or
                    // out: followed by spaces goes to the file branch and writes to the file named
                    // out.
                    if(first < length - 1 && !destination.substring(first + 1).trim().equals(""))
                    {
                        String host = destination.substring(0, first);
                        String queue = destination.substring(first + 1, length);
                        out = new BufferedOutputStream(new LprStream.JobOutput(host, queue));
                    } else
                    {
                        String file = destination.substring(0, first);
                        out = new BufferedOutputStream(openOutput(name, file));
                    }
                } else
                {
                    out = new BufferedOutputStream(openOutput(name, destination));
                }
            }
            // find the first free stream handle
            int idx = 0;
            // Handles freed by closeStream are reused because the scan starts at 0; 65536 live
            // handles raise IllegalStateException, which is reported as 1/4.
            while(streamTable.get(idx) != null)
                if(++idx >= 65536)
                    throw new IllegalStateException();

            // A handle is stored only after the stream has opened, so a failed open leaves no
            // entry.
            streamTable.put(idx, out);
            result = idx;
        }
        catch(IOException e)
        {
            status = 14;
            err = 255;
        }
        catch(SecurityException e)
        {
            status = 3;
            err = 5;
        }
        catch(IllegalStateException e)
        {
            status = 1;
            err = 4;
        }
        sendStatus(handle, status, err, result);
    }

    /**
     * Returns a FileOutputStream for path lp, which creates or truncates the file. A restricted
     * sandbox always throws SecurityException. With promptAlways off, no question is asked. With
     * it on, a path accepted by Platform.isTrustedPath is allowed silently, and any other path
     * needs the user to confirm a dialog naming the printer and path. A refusal also throws
     * SecurityException.
     */
    private OutputStream openOutput(String name, String lp)
        throws IOException
    {
        if(Sandbox.isRestricted())
            throw new SecurityException("No privilege to write to the filesystem for printing");
        boolean allow = true;
        if(promptAlways)
        {
            if(Platform.isTrustedPath(lp))
                allow = true;
            else
            {
                Object data[] = {
                    name, lp
                };
                String title = Messages.bundle.getString("PRINT_TITLE");
                String message = MessageFormat.format(Messages.bundle.getString("PRINT_MESSAGE"), data);
                allow = super.userInterface.confirm(title, message);
            }
        }
        if(allow)
            return new FileOutputStream(lp);
        else
            throw new SecurityException("User has denied access to the filesystem for printing");
    }

    /**
     * Open reply, 6 bytes: -63, request handle, status, error, then the stream handle low byte
     * first, so 65535 goes out as two 0xFF bytes and handle 258 as 2, 1.
     */
    private void sendStatus(int handle, int status, int err, int result)
        throws IOException
    {
        byte buff[] = new byte[6];
        buff[0] = -63;
        buff[1] = (byte)handle;
        buff[2] = (byte)status;
        buff[3] = (byte)err;
        buff[4] = (byte)result;
        buff[5] = (byte)(result >> 8);
        super.stream.writeBytes(buff, 0, buff.length);
        super.stream.flush();
    }

    /**
     * System.out and System.err are dropped from the table without being closed, because closing
     * them would shut the process output. The entry is removed even when close throws, which frees
     * the handle. A failed close and an unknown handle both reply 14/255.
     */
    private void closeStream(int handle, int result)
        throws IOException
    {
        int code = 0;
        int error = 0;
        OutputStream stream = (OutputStream)streamTable.get(result);
        if(stream != null)
        {
            if(stream != System.out && stream != System.err)
                try
                {
                    stream.close();
                }
                catch(IOException e)
                {
                    code = 14;
                    error = 255;
                    System.err.println((new StringBuffer("Fatal error occurred - Printing unknown error: ")).append(e).toString());
                }
            streamTable.remove(result);
        } else
        {
            code = 14;
            error = 255;
        }
        sendCloseAck(handle, code, error);
    }

    /**
     * Close reply: -62, the request handle, then the two codes from closeStream.
     */
    private void sendCloseAck(int handle, int result, int status)
        throws IOException
    {
        byte buff[] = new byte[4];
        buff[0] = -62;
        buff[1] = (byte)handle;
        buff[2] = (byte)result;
        buff[3] = (byte)status;
        super.stream.writeBytes(buff, 0, buff.length);
        super.stream.flush();
    }

    /**
     * Writes the payload one byte at a time, and i counts how many went out before any
     * IOException, so the ack can report a partial count, e.g. 100 when the 101st write fails. A
     * missing handle takes the same error path with 0 written. markConsumed runs whether or not
     * writing succeeds, so the payload read in readCommand is always accounted for.
     */
    private void writeData(int handle, int result, byte data[])
        throws IOException
    {
        int status = 0;
        int error = 0;
        int i = 0;
        OutputStream stream = (OutputStream)streamTable.get(result);
        try
        {
            if(stream == null)
                throw new IOException("Invalid print handle");
            for(; i < data.length; i++)
                stream.write(data[i]);

        }
        catch(IOException e)
        {
            status = 14;
            error = 255;
        }
        super.stream.markConsumed(data.length);
        sendWriteAck(handle, status, error, i);
    }

    /**
     * Write reply: -60, handle, status, error, and the count low byte first; bufferSize is read as
     * an unsigned short, so the count fits in these two bytes.
     */
    private void sendWriteAck(int handle, int result, int status, int written)
        throws IOException
    {
        byte buff[] = new byte[6];
        buff[0] = -60;
        buff[1] = (byte)handle;
        buff[2] = (byte)result;
        buff[3] = (byte)status;
        buff[4] = (byte)written;
        buff[5] = (byte)(written >> 8);
        super.stream.writeBytes(buff, 0, buff.length);
        super.stream.flush();
    }

    /**
     * Every end-of-job request is acknowledged with a zero handle and result, and no stream state
     * changes.
     */
    private void sendEndJob(int session)
        throws IOException
    {
        sendEndJobAck(session, 0, 0);
    }

    /**
     * The reply starts with REPLY_CAPS, the session and the two given bytes, followed by five
     * fixed ints written through ByteUtil.writeInt.
     */
    private void sendEndJobAck(int session, int handle, int result)
        throws IOException
    {
        PacketBuffer buff = new PacketBuffer();
        buff.write(REPLY_CAPS);
        buff.write(session);
        buff.write(handle);
        buff.write(result);
        ByteUtil.writeInt(buff, 16);
        ByteUtil.writeInt(buff, 3);
        ByteUtil.writeInt(buff, 7);
        ByteUtil.writeInt(buff, 7);
        ByteUtil.writeInt(buff, 0);
        byte writeBuff[] = buff.toByteArray();
        super.stream.writeBytes(writeBuff, 0, writeBuff.length);
        super.stream.flush();
    }

    /**
     * A refusal replies 3/5 and changes nothing. On approval the printer is appended to all four
     * vectors and saved to the profile, then acknowledged with 0/0. Names are not checked for
     * duplicates: adding lp twice keeps two entries, openPrinterStream uses the later one, and
     * removePrinter drops the earlier one first.
     */
    private void addPrinter(int handle, String name, String driver, String port, String sep, 
            int flags)
        throws IOException
    {
        // a printer the server adds is kept only once the user allows its port, whatever promptAlways says
        Object data[] = {
            name, port
        };
        // Uses the same title and message as openOutput, filled with the name and port.
        if(!super.userInterface.confirm(Messages.bundle.getString("PRINT_TITLE"), MessageFormat.format(Messages.bundle.getString("PRINT_MESSAGE"), data)))
        {
            sendAddAck(handle, 3, 5);
            return;
        }
        printerNames.addElement(name);
        printerDrivers.addElement(driver);
        printerPorts.addElement(port);
        printerComments.addElement(sep);
        saveLocalPrinter(name, driver, port, sep, flags);
        int error = 0;
        int result = 0;
        sendAddAck(handle, error, result);
    }

    /**
     * Add reply: four bytes, starting with -55, then the handle and the two codes.
     */
    private void sendAddAck(int handle, int result, int status)
        throws IOException
    {
        byte buff[] = new byte[4];
        buff[0] = -55;
        buff[1] = (byte)handle;
        buff[2] = (byte)result;
        buff[3] = (byte)status;
        super.stream.writeBytes(buff, 0, buff.length);
        super.stream.flush();
    }

    /**
     * Removes the first case-insensitive match at the same index in all four vectors, which keeps
     * them aligned. The profile entry is deleted, and 0/0 is replied, even when no printer
     * matched.
     */
    private void removePrinter(int handle, String name)
        throws IOException
    {
        int i = 0;
        for(int count = printerNames.size(); i < count; i++)
            if(((String)printerNames.elementAt(i)).equalsIgnoreCase(name))
            {
                printerNames.removeElementAt(i);
                printerDrivers.removeElementAt(i);
                printerPorts.removeElementAt(i);
                printerComments.removeElementAt(i);
                break;
            }

        deleteLocalPrinter(name);
        int error = 0;
        int result = 0;
        sendRemoveAck(handle, error, result);
    }

    /**
     * Remove reply: four bytes starting with -54, then the handle and the two codes.
     */
    private void sendRemoveAck(int handle, int result, int status)
        throws IOException
    {
        byte buff[] = new byte[4];
        buff[0] = -54;
        buff[1] = (byte)handle;
        buff[2] = (byte)result;
        buff[3] = (byte)status;
        super.stream.writeBytes(buff, 0, buff.length);
        super.stream.flush();
    }

    /**
     * Stores the printer in the user scope: an empty value under LocalClientPrinters marks it as
     * added here, and a section named after the printer holds Driver, Port, Comment and Fields,
     * which is always 0. Nothing is written without an editable profile.
     */
    private void saveLocalPrinter(String name, String driver, String port, String sep, int flag)
    {
        if(profile == null)
            return;
        String existingFlags[] = profile.getKeys("user", name);
        // A section with this name that LocalClientPrinters does not list came from elsewhere and
        // is left untouched.
        if(existingFlags != null && existingFlags.length != 0)
        {
            String s = profile.getString("user", "LocalClientPrinters", name, null);
            if(s == null)
                return;
        }
        profile.setString("user", "LocalClientPrinters", name, "", true);
        profile.setString("user", name, "Driver", driver, true);
        profile.setString("user", name, "Port", port, true);
        profile.setString("user", name, "Comment", sep, true);
        profile.setString("user", name, "Fields", "0", true);
        profile.save();
    }

    /**
     * Only printers listed under LocalClientPrinters are removed, so a section set up by other
     * means survives a remove command. The marker and the four keys are removed, then the profile
     * is saved once.
     */
    private void deleteLocalPrinter(String name)
    {
        if(profile == null)
            return;
        String s = profile.getString("user", "LocalClientPrinters", name, null);
        if(s == null)
            return;
        profile.remove("user", "LocalClientPrinters", name, true);
        profile.remove("user", name, "Driver", true);
        profile.remove("user", name, "Port", true);
        profile.remove("user", name, "Comment", true);
        profile.remove("user", name, "Fields", true);
        profile.save();
    }

    /**
     * Handles commands until the stream ends. EOFException closes the stream quietly; any other
     * Exception, including ProtocolException for an unknown command, is reported as a
     * DriverFailure and ends the loop; an Error is reported and rethrown. In every case the
     * finally block clears super.stream, so nothing more is read after run returns.
     */
    public final void run()
    {
        Exception ex = null;
        Error err = null;
        try
        {
            do
                readCommand();
            while(true);
        }
        catch(EOFException _ex)
        {
            super.stream.close();
            return;
        }
        catch(Exception exc)
        {
            ex = exc;
            super.stream.reportError(new DriverFailure(ex, this));
        }
        catch(Error error)
        {
            err = error;
            super.stream.reportError(new DriverFailure(err, this));
            throw err;
        }
        finally
        {
            super.stream = null;
        }
    }

    /**
     * The profile is kept for saving only when it is editable; otherwise add and remove change
     * just the in-memory list. Printers without a Port value are skipped, because
     * openPrinterStream needs a destination.
     */
    public void configure(Profile p)
    {
        promptAlways = p.getBoolean("CDMPromptAlways", true);
        if(p instanceof EditableProfile)
            profile = (EditableProfile)p;
        String printers[] = p.getKeys("user", "LocalClientPrinters");
        if(printers != null)
        {
            for(int i = 0; i < printers.length; i++)
            {
                String name = printers[i];
                String driver = p.getString("user", name, "Driver", "");
                String port = p.getString("user", name, "Port", null);
                String comment = p.getString("user", name, "Comment", "");
                if(port != null && port.length() != 0)
                {
                    printerNames.addElement(name);
                    printerDrivers.addElement(driver);
                    printerPorts.addElement(port);
                    printerComments.addElement(comment);
                }
            }

        }
        // Both sizes read the same WindowSize key with different final arguments, and max is
        // raised to at least min; reads of 1024 and 512 leave both at 1024.
        windowSizeMin = p.getInt("global", "ClientPrinter", "WindowSize", 10, 1024);
        windowSizeMax = p.getInt("global", "ClientPrinter", "WindowSize", 10, 2048);
        windowSizeMax = Math.max(windowSizeMin, windowSizeMax);
    }

    /**
     * The reply is four bytes longer in coding 1, where the two shorts are added.
     */
    public void writeInitResponse(PacketBuffer buff)
    {
        buff.write(0);
        buff.write(0);
        if(super.charCoding == 1)
        {
            ByteUtil.writeShort(buff, 1);
            ByteUtil.writeShort(buff, 0);
        }
        ByteUtil.writeInt(buff, 2);
    }

    /**
     * Both window values come from configure and stay 0 until it runs.
     */
    public int getMaxWindowSize()
    {
        return windowSizeMax;
    }

    public int getMinWindowSize()
    {
        return windowSizeMin;
    }
}

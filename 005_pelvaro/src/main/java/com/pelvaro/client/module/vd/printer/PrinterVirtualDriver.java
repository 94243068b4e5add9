/*
 * Serves the client-printer virtual channel. A worker thread started by open loops through
 * processNextCmd, which reads one command code and its fields from the channel and hands them to a
 * handler that writes a reply frame back. The printer list is kept in four parallel vectors
 * (names, drivers, ports, comments) that share indexes. initialize fills them from the profile,
 * and the add and remove commands change them and mirror each change into the profile. Opening a
 * printer turns its port into an output stream whose slot in outputStreams becomes the handle that
 * later write and close commands use. setWinstationDriver must set channel before open, because
 * every handler reads and writes through it.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.OffsetableOutputStream;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.icaprofile.ProfileStore;
import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.virtualdriver.WindowSizeProvider;
import com.pelvaro.client.module.vd.printer.LprStream.LprOutputStream;
import com.pelvaro.client.module.winstation.VirtualChannel;
import com.pelvaro.client.module.winstation.WinStation;
import com.pelvaro.client.HotkeyOptions;
import com.pelvaro.client.ObjectVector;
import com.pelvaro.client.BuildInfo;
import com.pelvaro.client.ProtocolException;
import com.pelvaro.client.ModuleHost;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import netscape.security.PrivilegeManager;

/**
 * This class implements the <i>Printer Virtual Driver</i> protocol, which enables print spool operations to be invoked
 * on windows servers and sent to the client for printing. It also ensures that applications that ask for a list
 * of printers find all configured client printers.
 *
 * <BR><B>Profile entries</B><BR>
 * <DL>
 * <DT>[printer] LocalClientPrinters (or [user] LocalClientPrinters)</DT>
 * <DD>Specifies the list of printers to display in print dialogs.</DD>
 * <DT>&lt;printername&gt; Port</DT>
 * <DD>Specifies the port to associate with printer named &lt;printername&gt;. Legal values include <code>myprinter.txt</code>,<br>
 * 			<code>stdout</code>,<br>
 * 			<code>stderr</code>,<br>
 * 			<code>servername:queuename</code>.</DD>
 * <DT>&lt;printername&gt; Driver</DT>
 * <DD>		The name of the driver used for printer &lt;printername&gt;.</DD>
 * <DT>&lt;printername&gt; Comment</DT>
 * <DD>A comment associated with printer &lt;printername&gt;.</DD>
 * <DT>&lt;printername&gt; Fields</DT>
 * <DD>Written as '0' when printers are added; ignored while loading printers from the profile.</DD>
 * </DL>
 *
 * @see VirtualDriver
 */
public final class PrinterVirtualDriver
    implements VirtualDriver, WindowSizeProvider, Runnable, HotkeyOptions
{
	private static final String	LOG_PREFIX		= "PrinterVirtualDrvr> ";
    // { Field constants

    private static final int FLAG_VALUE_1               = 0x0001;
    private static final int FLAG_VALUE_2               = 0x0002;

    private static final int FLAG_PRINTER_LIST          = 0x0001;
    private static final int FLAG_PRINTER_DRIVER        = 0x0002;
    private static final int FLAG_PRINTER_PORT          = 0x0004;
    private static final int FLAG_PRINTER_COMMENT       = 0x0008;

    private static final int FLAG_OPTION_1              = 0x0001;
    private static final int FLAG_OPTION_2              = 0x0002;
    private static final int FLAG_OPTION_4              = 0x0004;

    private static final int FLAG_MODE_1                = 0x0001;
    private static final int FLAG_MODE_2                = 0x0002;
    private static final int FLAG_MODE_4                = 0x0004;

    // )

    // { Command constants

    private static final int CMD_QUERY_PRINTER          = 0x40;
    /**
     * Command codes arrive as the first int of each request. Any value not listed here makes
     * processNextCmd abort the session.
     */
    private static final int CMD_OPEN_PRINTER           = 0x41;
    private static final int CMD_CLOSE_PRINTER          = 0x42;
    private static final int CMD_WRITE_PRINTER          = 0x44;
    private static final int CMD_RESERVED_72            = 0x48;
    private static final int CMD_ADD_PRINTER            = 0x49;
    private static final int CMD_REMOVE_PRINTER         = 0x4A;
    private static final int CMD_GET_STATUS             = 0x4B;

    /**
     * The int literals are negative values within byte range, so these byte constants keep only
     * the low eight bits; for example, 0xFFFFFFC0 is -64, which goes on the wire as 0xC0.
     */
    private static final byte RESP_QUERY_PRINTER        = 0xFFFFFFC0;

    private static final byte RESP_OPEN_PRINTER         = 0xFFFFFFC1;
    private static final byte RESP_CLOSE_PRINTER        = 0xFFFFFFC2;
    private static final byte RESP_WRITE_PRINTER        = 0xFFFFFFC4;
    /**
     * These three are ints, but each fits in a byte, so the byte array initializers in the send
     * methods accept them without a cast.
     */
    private static final int RESP_ADD_PRINTER           = 0xFFFFFFC9;
    private static final int RESP_REMOVE_PRINTER        = 0xFFFFFFCA;
    private static final int RESP_STATUS                = 0xFFFFFFCB;

    // )

    // { Status constants

    private static final int   STATUS_OK           = 0x000;

    /**
     * Besides being returned by getModuleClass, this value is sent as the status byte when opening
     * a port throws SecurityException or when an add is refused.
     */
    private static final int   MODULE_CLASS        = 0x003;

    /**
     * Written with WINDOW_FLAG as the two leading bytes of a query reply when the requested index
     * is the last printer or past the end. Two STATUS_OK bytes mean more entries follow.
     */
    private static final int   OPTION_8            = 0x008;

    /**
     * Status for a failed open, close or write and for an unknown printer name, always paired with
     * ERROR_GENERIC as the error byte.
     */
    private static final int   ERROR_IO            = 0x00E;

    private static final int STATUS_NONE        = 0x000;

    // )

    private static final int MAX_FIELDS	        = 5;
    private static final int WINDOW_FLAG	    = 0x012;

    private static final int ERROR_GENERIC      = 0xFF;

    // { Fields

    private	ModuleHost		eventHandler;
    private	ProfileStore	profile;
    /**
     * Index i in each of these four vectors describes the same printer, so every add and remove
     * touches all four at the same index, and sendPrinterInfo reads all four with the server's
     * index.
     */
    private	Vector			printerNames    = new Vector();
    private	Vector			printerDrivers  = new Vector();
    private	Vector			printerPorts    = new Vector();
    private	Vector			printerComments = new Vector();
    /**
     * Holds the open print streams, indexed by the handle sent to the server. A null slot counts
     * as free, and openPrinterStream takes the lowest one.
     */
    private	ObjectVector	outputStreams   = new ObjectVector();
	private VirtualChannel	channel;
    private	Thread			worker;
    /**
     * Both window sizes are read from the profile in initialize and are exposed through
     * getWindowSize and getMaxWindowSize.
     */
    private	int				minWindowSize;
    private	int				maxWindowSize;

    // )
    // /----------------------------------------------------------------------
    // | Printer command handling
    // \----------------------------------------------------------------------

    /**
     * Reads the next printer command from the server.
     *
     * @return                      true if a command was processed, false if an error occured
     */
    public boolean processNextCmd()
    {
        boolean fSuccess = true;
        VirtualChannel	channel = this.channel;

        try {
            // Every request starts with an int command code. The fields after it depend on the
            // code, so each case must read exactly its own fields or later commands are read out
            // of step.
            int cmd = channel.readInt();

            switch (cmd) {
            case CMD_QUERY_PRINTER:
                {
                    int resId           = channel.readInt();
                    int printer		    = channel.readUnsignedShort();
                    int flags           = channel.readUnsignedShort();

                    // Each case calls writeByte with a count fixed for its command (6 here, 4 plus
                    // the name length for open, 10 for the reserved code) before the handler
                    // writes its reply.
                    channel.writeByte(6);

                    sendPrinterInfo(resId, printer, flags);
                    break;
                }

            case CMD_OPEN_PRINTER:
                {
                    int resId           = channel.readInt();
                    int len             = channel.readInt();
                    int mode            = channel.readInt();

                    byte[]	nameBytes   = new byte[len];

                    channel.readFully(nameBytes, 0, len);

                    String name = new String("");
                    // In mode 1 the name comes as two-byte little-endian units: byte i is the low
                    // half and byte i+1 the high half, so 0x41 0x00 gives 'A'. Mode 0 uses the
                    // platform default charset, and any other mode leaves the name empty.
                    if (encodingType == 1) {
                        for (int i = 0; i < nameBytes.length; i += 2) {
                            name = name + (char)((nameBytes[i] & 0xFF) |(nameBytes[i + 1] & 0xFF) << 8);
                        }
                    } else if (encodingType == 0) {
                        name = new String(nameBytes);
                    }

                    // trim drops leading and trailing characters up to U+0020, NUL included, so a
                    // terminated or padded name can still match the profile name in
                    // openPrinterStream.
                    name = name.trim();

					channel.writeByte(4 + len);

                    openPrinterStream(resId, mode, name);
                    break;
                }

            case CMD_CLOSE_PRINTER:
                {
                    int resId           = channel.readInt();
                    int printer         = channel.readUnsignedShort();

					channel.writeByte(4);

                    closePrinterStream(resId, printer);
                    break;
                }

            case CMD_WRITE_PRINTER:
                {
                    int resId           = channel.readInt();
                    int printer		    = channel.readUnsignedShort();
                    int len 		    = channel.readUnsignedShort();

                    byte[]	buffer      = new byte[len];

                    channel.readFully(buffer, 0, len);

					channel.writeByte(6);

                    writePrinterData(resId, printer, buffer);
                    break;
                }

            // The fields are read only to consume them from the channel. No handler is called for
            // this code.
            case CMD_RESERVED_72:
                {
                    int resId	        = channel.readInt();
                    int flags	        = channel.readUnsignedShort();
                    int flags2	        = channel.readUnsignedShort();
                    int printer	        = channel.readUnsignedShort();
                    int len	            = channel.readUnsignedShort();

					channel.writeByte(10);

                    break;
                }

            case CMD_ADD_PRINTER:
                {
                    int   resId		= channel.readInt();
                    int   nameLen	= channel.readInt();
                    int   driverLen	= channel.readInt();
                    int   portLen	= channel.readInt();
                    int   commentLen	= channel.readInt();
                    int   flags		= channel.readChar();

                    // The strings are read in the same order as their lengths above, and
                    // readString takes each one straight from the channel.
                    addPrinter(resId,
                        readString(channel, nameLen),
                        readString(channel, driverLen),
                        readString(channel, portLen),
                        readString(channel, commentLen),
                        flags);
                    break;
                }

            case CMD_REMOVE_PRINTER:
                {
                    int resId 	    = channel.readInt();
                    int nLen 	    = channel.readInt();
                    removePrinter(resId, readString(channel, nLen));
                    break;
                }

            case CMD_GET_STATUS:
                {
                    int resId 	= channel.readInt();
                    // This field is consumed so the next command lines up. The status reply
                    // carries only resId.
                    int printer = channel.readChar();

                    sendStatus(resId);
                    break;
                }

            default:
                // invalid command...

                fSuccess = false;
                // An unknown code aborts with code 15 and the command's low byte in hex. The false
                // result then ends the loop in run.
                eventHandler.abort(
                    15,
                    new StringBuffer("CPMVD 0x")
                        .append(ImageLoader.toHexByte((byte) cmd))
                        .toString());
                break;
            }
        } catch (IOException e) {
            // I/O error...

            fSuccess = false;
            // Any I/O failure while reading a request or writing a reply aborts with code 16 and
            // stops the worker loop.
            eventHandler.abort(16, e);
        }

        return fSuccess;
    }

    /**
     * Describes the one printer at the given index of the parallel vectors. With three printers,
     * index 0 or 1 gets two zero bytes, a count of 1 and the entry; index 2 gets the end marker
     * and the entry; index 3 or above gets the end marker and two zero shorts with no entry.
     */
    private void sendPrinterInfo(int resId, int printer, int flags) throws IOException
    {
        // Send the flags, driver, and description

        OffsetableOutputStream out = new OffsetableOutputStream();

        out.write(RESP_QUERY_PRINTER);

        out.write(resId);

        // the last entry, or a request past the end, is marked with 8 and 18

        int len = printerNames.size();

        if (printer >= len) {
            out.write(OPTION_8);
            out.write(WINDOW_FLAG);

            ImageLoader.writeShort(out, STATUS_NONE);
            ImageLoader.writeShort(out, STATUS_NONE);
        } else {
            if (printer + 1 == len) {
                out.write(OPTION_8);
                out.write(WINDOW_FLAG);
            } else {
                out.write(STATUS_OK);
                out.write(STATUS_OK);                  // continue...
            }

            // The count 1 here, against 0 in the past-the-end branch, matches the single entry
            // that follows.
            ImageLoader.writeShort(out, 1);

            byte[] entry = buildPrinterEntry(
                (String) printerNames.elementAt(printer),
                (String) printerDrivers.elementAt(printer),
                (String) printerPorts.elementAt(printer),
                (String) printerComments.elementAt(printer));

            // The entry's byte length comes before it. For example, name "P", driver "D", port "x"
            // and comment "" in mode 1 give 10 + (2+2+2+1)*2 = 24.
            int sz = entry.length;
            ImageLoader.writeShort(out, sz);
            out.write(entry, 0, sz);
        }
        byte[] bytes = out.toByteArray();
        channel.writeBytes(bytes, 0, bytes.length);
        channel.flush();
    }


    /**
     * Reads an optionally Unicode-encoded String from the input stream.
     *
     * @param len                           The length of the string, in bytes.
     * @return                              The String value.
     * @see #entrySize(String, String, String, String)
     * @see #buildPrinterEntry(String, String, String, String)
     */
    private String readString(VirtualChannel channel, int len)
        throws IOException
    {
        // A zero length returns an empty string without reading the channel.
        String s = new String("");
        if (len == 0) {
            return s;
        }
        byte[]	buf = new byte[len];
        channel.readFully(buf, 0, len);

        // Decodes the same way as the open-printer name: two-byte little-endian units in mode 1,
        // the default charset in mode 0, and an empty string for any other mode.
        if (encodingType == 1) {
            for (int i = 0; i < buf.length; i += 2) {
                s += (char)((buf[i] & 0xFF) | (buf[i + 1] & 0xFF) << 8);
            }
        } else if (encodingType == 0) {
            s = new String(buf);
        }

        return s.trim();
    }

    /**
     * Returns size of LocalClientPrinter entry for given printer.
     *
     * @param name                      The name of the printer
     * @param driver                    The name of <code>printer</code>'s driver
     * @param port                      The name or port for <code>printer</code>
     * @param comment                   The comment associated with <code>printer</code>
     * @return                          The size of the entry in bytes
     * @see #readString(VirtualChannel, int)
     */
    private static int entrySize(String name, String driver, String port, String comment)
    {
        // Counts a ten-byte header plus one byte per character in mode 0 or two in mode 1. For
        // example, "LPT", "", "a" and "" in mode 1 give 10 + 4*2 = 18.
        int headerSize = 10;

        if (encodingType == 1) {
            return headerSize +
                (name.length() + driver.length() + port.length() + comment.length()) * 2;
        } else {
            return headerSize +
                (name.length() + driver.length() + port.length() + comment.length());
        }
    }

    /**
     * Creates a LocalClientPrinter entry for given printer.
     *
     * @param name                      The name of the printer
     * @param driver                    The driver for <code>printer</code>
     * @param port                      The name or port for <code>printer</code>
     * @param comment                   The comment associated with <code>printer</code>
     * @return                          A byte array containing the printer entry
     * @see #entrySize(String, String, String, String)
     */
    private static byte[] buildPrinterEntry(String name, String driver, String port, String comment)
    {
        byte[] entry = null;
        // Bytes 0 to 3 of the header hold the byte lengths of the name, driver, port and comment,
        // each with its terminator. Bytes 4 to 9 stay zero, and the strings follow the header back
        // to back.
        int headerSize = 10;

        // join 4 strings together separated by null terminators

        String strings = new String(
            name + "\0" +
            driver +  "\0" +
            port +  "\0" +
            comment + "\0");

        // Each length counts the NUL that was appended to its string above.
        int driverLen =    driver.length() + 1;
        int nameLen =      name.length() + 1;
        int portLen =      port.length() + 1;
        int commentLen =  	comment.length() + 1;

        // Mode 1 doubles each length and splits each char low byte first. Each length is cast to
        // one byte, so 130 characters plus a terminator (262 bytes) is stored as 6.
        if (encodingType == 1) {
            entry = new byte[headerSize + (driverLen + nameLen + portLen + commentLen) * 2];
            entry[0] = (byte)(nameLen * 2);
            entry[1] = (byte)(driverLen * 2);
            entry[2] = (byte)(portLen * 2);
            entry[3] = (byte)(commentLen * 2);
            for (int i = 0; i < strings.length(); i++) {
                entry[2 * i + headerSize] = (byte) strings.charAt(i);
                entry[2 * i + 1 + headerSize] = (byte)(strings.charAt(i) >> 8);
            }
        } else if (encodingType == 0) {
            entry = new byte[headerSize + driverLen + nameLen + portLen + commentLen];
            entry[0] = (byte) nameLen;
            entry[1] = (byte) driverLen;
            entry[2] = (byte) portLen;
            entry[3] = (byte) commentLen;
            for (int i = 0; i < strings.length(); i++) {
                entry[i + headerSize] = (byte)(strings.charAt(i));
            }
        }
        // entry stays null when encodingType is neither 0 nor 1.
        return entry;
    }


    /**
     * The name is searched case-insensitively from the end, so if two printers share a name, the
     * later one is used.
     */
    private void openPrinterStream(int resId, int mode, String printerName) throws IOException
    {
        // find printer with name matching printerName...
        int i = printerNames.size() - 1;
        while (i >= 0
               && ! ((String)printerNames.elementAt(i)).equalsIgnoreCase(printerName)) {
            --i;
        }
        // For an unknown name the reply has ERROR_IO and ERROR_GENERIC, and the handle -1 goes out
        // as 0xFF 0xFF.
        if (i < 0) {
            sendOpenResponse(resId, ERROR_IO, ERROR_GENERIC, -1);
            return;
        }

        int		streamId;
        int		status;
        int		error;
        String	port = (String)printerPorts.elementAt(i);

        try {
            try {
                // Failure to get the privilege is ignored. If file access is then denied, the
                // SecurityException is answered below.
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            } catch (RuntimeException e) {
                // ignored: go on without the privilege
            }

            FilterOutputStream out;
            if ("stdout".equalsIgnoreCase(port)) {
                out = System.out;
            }
            else if ("stderr".equalsIgnoreCase(port)) {
                out = System.err;
            }
            else {
                // look for host:queue format
                int first = port.indexOf(":");
                int second = port.indexOf(":", first + 1);
                int len = port.length();
                if (first != -1 && second == -1) {
                    if (first < len - 1) {
                        String server = port.substring(0, first);
                        String queue = port.substring(first + 1, len);
                        out = new BufferedOutputStream(new LprOutputStream(server, queue));
                    } else {
                        // the ':' was last character, probably a device.
                        out = new BufferedOutputStream(new
                            FileOutputStream(port.substring(0, first)));
                    }
                } else {
                    if (first != -1 && second != -1) {
                        String server = port.substring(0, first);
                        String queue = port.substring(first + 1, second);
                        out = new BufferedOutputStream(new LprOutputStream(server, queue));
                    } else {
                        out = new BufferedOutputStream(new FileOutputStream(port));
                    }
                }
            }
            // The first null slot is reused, so after handles 0 and 1 are open and 0 is closed,
            // the next open gets 0 again.
            streamId = 0;
            while (outputStreams.elementAt(streamId) != null) {
                ++streamId;
            }
            outputStreams.setElementAt(out, streamId);
            error = STATUS_OK;
            status = STATUS_OK;
        } catch (IOException e) {
            // Stream creation failed with an I/O error, so no slot is taken and the handle sent is
            // -1.
            streamId = -1;
            status   = ERROR_IO;
            error    = ERROR_GENERIC;
        } catch (SecurityException e) {
            streamId = -1;
            status   = MODULE_CLASS;
            error    = 5;
        }

        sendOpenResponse(resId, status, error, streamId);
    }

    private void sendOpenResponse(int resId, int status, int error, int streamId)
        throws IOException
    {
        // The reply has six bytes: the reply code, the low byte of resId, status, error, then the
        // 16-bit handle low byte first.
        byte outputBuf[] = {
            RESP_OPEN_PRINTER,
            (byte)resId,
            (byte)status,
            (byte)error,
            (byte)streamId,
            (byte)(streamId >> 8)
        };
    	channel.writeBytes(outputBuf, 0, outputBuf.length);
        channel.flush();
    }

    private void closePrinterStream(int resId, int streamId) throws IOException
    {
        int		status;
        int		error;
        // The handle from the server is used directly as the slot index.
        OutputStream out = (OutputStream)outputStreams.elementAt(streamId);

        if (out != null)
        {
            status = STATUS_OK;
            error = STATUS_OK;
            // The process's standard streams are never closed here, because closing them would
            // affect all other output of the process.
            if (out != System.out && out != System.err)
            {
                try
                {
                    out.close();
                } catch (IOException e)
                {
                    status   = ERROR_IO;
                    error    = ERROR_GENERIC;
                    eventHandler.reportWarning(error, e);
                }
            }
            // The slot is freed even when close failed, so a later open can reuse it.
            outputStreams.setElementAt(null, streamId);
        }
        else
        {
            // A null slot means the handle was never opened or is already closed, which is
            // reported as an I/O error.
            status   = ERROR_IO;
            error    = ERROR_GENERIC;
        }

        sendCloseResponse(resId, status, error);
    }

    private void sendCloseResponse(int resId, int status, int error) throws IOException
    {
        byte outputBuf[] = {
            RESP_CLOSE_PRINTER,
            (byte)resId,
            (byte)status,
            (byte)error
        };
    	channel.writeBytes(outputBuf, 0, outputBuf.length);
        channel.flush();
    }

    private void writePrinterData(int resId, int streamId, byte[] data) throws IOException
    {
        // write data to output.
        int status, error, i;
        i = 0;

        OutputStream outStream = (OutputStream)outputStreams.elementAt(streamId);

        try
        {
            if (outStream == null)
                throw new IOException("Invalid print handle");
            // Bytes are written one at a time, so on failure i is the number already written. For
            // example, a failure at byte 100 of 512 reports 100, and a null handle reports 0.
            for(i = 0; i < data.length; i++) outStream.write(data[i]);
            status   = STATUS_OK;
            error    = STATUS_OK;
        }
        catch (IOException e)
        {
            status   = ERROR_IO;
            error    = ERROR_GENERIC;
        }

        // This count byte goes out before the reply frame, as the count in processNextCmd does.
        channel.writeByte(data.length);
        sendWriteResponse(resId, status, error, i);
    }

    private void sendWriteResponse(int resId, int status, int error, int count) throws IOException
    {
        // The count is sent as 16 bits, low byte first. It fits because the data length was read
        // as an unsigned short.
        byte outputBuf[] = {
            RESP_WRITE_PRINTER,
            (byte)resId,
            (byte)status,
            (byte)error,
            (byte)count,
            (byte)(count >> 8)
        };
    	channel.writeBytes(outputBuf, 0, outputBuf.length);
        channel.flush();
    }

    /**
     * Always reports success with no error, whatever the state of any printer or stream.
     */
    private void sendStatus(int resId) throws IOException
    {
        int	status = STATUS_OK;
        int	error = STATUS_NONE;
        sendStatusResponse(resId, status, error);
    }

    private void sendStatusResponse(int resId, int status, int error) throws IOException
    {
        OffsetableOutputStream out = new OffsetableOutputStream();

        out.write(RESP_STATUS);
        out.write(resId);

        out.write(status);
        out.write(error);

        // The five ints are fixed values and do not depend on the request.
        ImageLoader.writeInt(out, 16);
        ImageLoader.writeInt(out, 3);
        ImageLoader.writeInt(out, 7);
        ImageLoader.writeInt(out, 7);
        ImageLoader.writeInt(out, STATUS_NONE);

        byte[] bytes = out.toByteArray();
        channel.writeBytes(bytes, 0, bytes.length);
        channel.flush();
    }

    private void addPrinter(int resId,
                            String name,
                            String driver,
                            String port,
                            String comment,
                            int flags) throws IOException
    {
        // the server may only add a printer on a port the user's own printers already print to
        if (!printerPorts.contains(port)) {
            // A refusal sends the same status and error pair as a denied open and leaves the
            // vectors and profile unchanged.
            sendAddResponse(resId, MODULE_CLASS, 5);
            return;
        }
        // Names are not checked for duplicates. Adding an existing name creates a second entry,
        // which openPrinterStream then prefers.
        printerNames.addElement(name);
        printerDrivers.addElement(driver);
        printerPorts.addElement(port);
        printerComments.addElement(comment);

        // put new printer in region with rest of printers in profile

        savePrinterToProfile(name, driver, port, comment, flags);

        sendAddResponse(resId, STATUS_OK, STATUS_OK);
    }

    private void sendAddResponse(int resId, int status, int error) throws IOException
    {
        byte outputBuf[] = {
            RESP_ADD_PRINTER,
            (byte)resId,
            (byte)status,
            (byte)error,
        };
    	channel.writeBytes(outputBuf, 0, outputBuf.length);
        channel.flush();
    }

    private void removePrinter(int resId, String name) throws IOException
    {
        int nLen = printerNames.size();
        // Only the first case-insensitive match is removed from all four vectors. The profile
        // removal and the OK reply happen even when nothing matched.
        for (int i = 0; i < nLen; ++i) {
            if (((String)printerNames.elementAt(i)).equalsIgnoreCase(name)) {
                printerNames.removeElementAt(i);
                printerDrivers.removeElementAt(i);
                printerPorts.removeElementAt(i);
                printerComments.removeElementAt(i);
                break;
            }
        }

        // remove printer from profile

        removePrinterFromProfile(name);

        sendRemoveResponse(resId, STATUS_OK, STATUS_OK);
    }

    private void sendRemoveResponse(int resId, int status, int error) throws IOException
    {
        byte outputBuf[] = {
            RESP_REMOVE_PRINTER,
            (byte)resId,
            (byte)status,
            (byte)error
        };
    	channel.writeBytes(outputBuf, 0, outputBuf.length);
        channel.flush();
    }

    private void savePrinterToProfile(String name, String driver, String port, String comment, int flags)
    {
        if (profile == null)
            return;

        // Writes only when the name has no keys of its own yet, or is already listed under
        // LocalClientPrinters. A name that has its own entries but is not listed is left alone.
        // The flags value is not stored, and Fields is always "0".
        String keys[] = profile.getKeys(profileSection, name);

        if ((keys == null || keys.length == 0) ||
            (profile.getString(profileSection, "LocalClientPrinters", name, null) != null)) {
            if(profile != null)
            {
                profile.setProperty(profileSection, "LocalClientPrinters", name, "", true);
                profile.setProperty(profileSection, name, "Driver", driver ,true);
                profile.setProperty(profileSection, name, "Port", port, true);
                profile.setProperty(profileSection, name, "Comment", comment, true);
                profile.setProperty(profileSection, name, "Fields", "0", true);
                profile.clear();
            }
        }
    }

    private void removePrinterFromProfile(String name)
    {
        // Only names listed under LocalClientPrinters are removed, so printers from other sources
        // stay in the profile.
        if(profile == null || profile.getString(profileSection, "LocalClientPrinters", name, null) == null)
            return;

        if(profile != null)
        {
            profile.removeProperty(profileSection, "LocalClientPrinters", name, true);
            profile.removeProperty(profileSection, name, "Driver", true);
            profile.removeProperty(profileSection, name, "Port", true);
            profile.removeProperty(profileSection, name, "Comment", true);
            profile.removeProperty(profileSection, name, "Fields", true);
            profile.clear();
        }
    }

    // )
    // /----------------------------------------------------------------------
    // | Implementation of Runnable and VirtualDriver interfaces
    // \----------------------------------------------------------------------

    public final void run()
    {
        while (processNextCmd()) { };
    }

    public void initialize(ModuleHost eventHandler, ProfileReader profileReader)
      throws ProtocolException
    {
        this.eventHandler = eventHandler;

        // Profile writes happen only when the reader is also a ProfileStore. Otherwise add and
        // remove change only the in-memory list.
        if (profileReader instanceof ProfileStore) {
            this.profile = (ProfileStore)profileReader;
        }

        // The list is read from the printer section, or from the user section if the printer
        // section has no list. profileSection is static, so the section chosen here applies to
        // every instance.
        profileSection = "printer";
        String[] entries = profileReader.getKeys(profileSection, "LocalClientPrinters");
        if (entries == null) {
            profileSection = "user";
            entries = profileReader.getKeys(profileSection, "LocalClientPrinters");
        }

        if (entries != null) {
            for (int i = 0; i < entries.length; ++i) {
                String key = entries[i];
                // Get printer driver settings from profile
                String  driver = profileReader.getString(profileSection, key, "Driver", "");
                // Get printer port settings from profile
                String  port = profileReader.getString(profileSection, key, "Port", null);
                // Get printer comment settings from profile
                String  comment = profileReader.getString(profileSection, key, "Comment",   "");

                // Entries without a port are skipped. A missing driver or comment defaults to an
                // empty string.
                if (port != null && port.length() != 0)
                {
                    printerNames.addElement(key);
                    printerDrivers.addElement(driver);
                    printerPorts.addElement(port);
                    printerComments.addElement(comment);
                }
            }
        }

        // Both reads use the same key and differ only in their last argument. When the key is set,
        // both get its value; when it is absent, they default to 1024 and 2048.
        minWindowSize = profileReader.getInt("global", "ClientPrinter", "WindowSize", 10, 1024);
        maxWindowSize = profileReader.getInt("global", "ClientPrinter", "WindowSize", 10, 2048);
        // Keeps the maximum at least as large as the minimum.
        maxWindowSize = Math.max(minWindowSize, maxWindowSize);
    }

    public void open()
    {
        // Starts a reader thread only if none exists or the previous one has ended, so repeated
        // open calls never run two readers at once.
        if (worker == null)
        {
			worker = new Thread(this, "PrinterVirtualDriver.open");
			worker.start();
	    }
        else if (!worker.isAlive())
        {
            worker = new Thread(this, "PrinterVirtualDriver.open");
            worker.start();
        }
    }

    public void close()
    {
        try
        {
            if (worker != null && worker.isAlive())
            {
                // Stops the reader thread immediately, whatever command it is in the middle of.
                worker.stop();
                worker = null;
            }
        } catch (NullPointerException e)
        {
        }

		// After this, a new open would fail at the first read, because processNextCmd uses channel
		// and catches only IOException. setWinstationDriver and initialize must run again first.
		channel = null;
        eventHandler = null;
    }

    public int getModuleClass()
    {
        return MODULE_CLASS;
    }

    public int getVersionL()
    {
        return VERSION_LOW;
    }

    public int getVersionH()
    {
        return VERSION_HIGH;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public String getHostModuleName()
    {
        return hostModuleName;
    }

    private static final Date moduleDate = new Date();

    public Date getModuleDate()
    {
        // A build date that is empty or does not parse as month/day/year:time falls back to
        // moduleDate, which is set when the class loads.
        final DateFormat	format = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");
        final String		dateString = BuildInfo.getBuildDate();

        if (dateString.length() != 0)
        {
            try
            {
                return format.parse(dateString);
            }
            catch (ParseException ex)
            {
                // fall back to the load time
            }
        }

        return moduleDate;
    }

    public int getModuleSize()
    {
        return DEFAULT_MODULE_SIZE;
    }

    public int getEncodingType()
    {
        return encodingType;
    }

    public void setEncodingType(int type)
    {
        // The field is static, so this call changes the encoding for every instance and for the
        // static entry helpers.
        PrinterVirtualDriver.encodingType = type;
    }

    public CapabilityList getCapabilityList()
    {
        return null;
    }

    public void setCapabilityList(CapabilityList capabilities)
    {
    }

    public boolean setWinstationDriver(WinStation winstation)
    {
        boolean b = false;

        // Opens the named channel with channelBufferSize and returns false when openChannel gives
        // null.
        if ((channel = winstation.openChannel(CHANNEL_NAME, channelBufferSize)) != null)
        {
			b = true;
        }

        return b;
    }

    public int getChannelMask()
    {
		if (channel == null)
		{
			return 0;
		}

        // One bit per channel id; for example, id 5 gives 0x20. The mask is 0 before a channel is
        // opened.
        return 1 << channel.getChannelId();
    }

    public int getBandwidthQuota()
    {
        return BANDWIDTH_QUOTA;
    }

    public void addInitResponseData(OffsetableOutputStream out)
    {
        // Writes two zero bytes. Mode 1 then adds two shorts, 1 and 0, and the data always ends
        // with the FLAG_MODE_2 int, so the length depends on the mode.
        out.write(0);
        out.write(0);
        if (encodingType == 1)
        {
            ImageLoader.writeShort(out, 1);
            ImageLoader.writeShort(out, 0);
        }
        ImageLoader.writeInt(out,  FLAG_MODE_2);
    }

    // )

    public int getMaxWindowSize()
    {
        return maxWindowSize;
    }

    public int getWindowSize()
    {
        return minWindowSize;
    }

    /**
     * Static and shared by all instances. It defaults to 1, the two-byte character mode used by
     * every string read and entry built.
     */
    private static int encodingType		                = 1;
    private static int channelBufferSize			    = 32768;

    // { Protocol constants

    private static final int    VERSION_LOW             = 4;
    private static final int    VERSION_HIGH            = 6;

    // )

    // { Module data...

    private static final String moduleName              = "PrinterVirtualDriver.class";
    private static final String hostModuleName          = "";
    private static final int    DEFAULT_MODULE_SIZE     = 0;
	/**
	 * Set by initialize and then used by the profile save and remove methods to address the
	 * printer list.
	 */
	private static       String profileSection;

    // )

    // { Network queue data...

    private static final String CHANNEL_NAME            = "CTXCPM ";
    private static final int    BANDWIDTH_QUOTA         = 0;

    // )
}

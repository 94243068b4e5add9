/*
 * Serves printing commands that arrive on a virtual channel stream. readCommand takes one command
 * byte, and dispatchCommand reads that command's fixed and variable-length fields, then passes
 * them to a handler. Each handler works on the printers list or on open print jobs, then writes a
 * short reply packet on the same stream and flushes it. Printers are loaded from the profile's
 * "LocalClientPrinters" section by initialize, and server commands can add or remove them. Open
 * jobs sit in the sessions table under small integer handles. initialize must run before commands
 * arrive, because adding a printer and prompting for output files both go through the driver's UI.
 * Port strings are parsed into file or LPR printers.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.util.ByteWriter;
import com.pelvaro.client.util.IntHashtable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * The main class for printing.
 */
class PrinterChannel implements com.pelvaro.client.ClientComponent
{
    /**
     * Set only by initialize and used to reach the UI for confirm prompts, so the add-printer
     * command and prompting in openOutputFile need initialize to have run first.
     */
    private PrinterVirtualDriver driver;

    private static final int FLAG_READ   = 0x0001;
    private static final int FLAG_WRITE  = 0x0002;
    private static final int FLAG_CREATE = 0x0004;
    private static final int FLAG_DELETE = 0x0008;

    private static final int ACCESS_READ  = 0x0001;
    private static final int ACCESS_WRITE = 0x0002;
    private static final int ACCESS_EXEC  = 0x0004;

    private static final int MODE_SHARED    = 0x0001;
    private static final int MODE_EXCLUSIVE = 0x0002;
    private static final int MODE_TEMP      = 0x0004;

    private static final int STATE_READY = 0x0040;
    private static final int STATE_MASK  = 0x00C0;

    /**
     * Command codes compared against the signed command byte in dispatchCommand; every value is
     * below 0x80, so they match without masking.
     */
    protected static final int CMD_OPEN_PRINTER   = 0x0040;
    protected static final int CMD_CREATE_PRINTER = 0x0041;
    protected static final int CMD_CLOSE_PRINTER  = 0x0042;

    protected static final int CMD_WRITE_DATA = 0x0044;
    protected static final int CMD_RESERVED_69  = 0x0045;
    protected static final int CMD_RESERVED_70  = 0x0046;

    protected static final int CMD_SKIP = 0x0048;

    protected static final int CMD_ADD_PRINTER    = 0x0049;
    protected static final int CMD_REMOVE_PRINTER = 0x004A;
    protected static final int CMD_ENUM_PRINTERS  = 0x004B;
    protected static final int CMD_RESERVED_76 = 0x004C;
    protected static final int CMD_RESERVED_77 = 0x004D;

    /**
     * Reply type bytes, one at the start of each reply. RESP_OPEN heads index replies, RESP_ERROR
     * heads create replies, RESP_WRITE heads close replies and RESP_STATUS heads write replies.
     * RESP_ADD, RESP_REMOVE and RESP_ENUM head their own commands.
     */
    protected static final byte RESP_OPEN   = (byte)0xC0;
    protected static final byte RESP_ERROR  = (byte)0xC1;
    protected static final byte RESP_WRITE  = (byte)0xC2;
    protected static final byte RESP_STATUS = (byte)0xC4;

    protected static final byte RESP_CLOSE = (byte)0xC5;
    protected static final byte RESP_WRITE_DONE = (byte)0xC6;

    protected static final byte RESP_ADD    = (byte)0xC9;
    protected static final byte RESP_REMOVE = (byte)0xCA;
    protected static final byte RESP_ENUM   = (byte)0xCB;
    protected static final byte RESP_RESERVED_52  = (byte)0xCC;
    protected static final byte RESP_RESERVED_51  = (byte)0xCD;

    protected static final int STATUS_OK      = 0x0000;
    protected static final int STATUS_PENDING = 0x0001;

    protected static final int STATUS_ERROR_3 = 0x0003;

    /**
     * Small constants reused by the handlers as reply codes, skip counts and header bytes,
     * whatever their names say; for example, SIZE_FIELD_14 with MASK_BYTE is the error/status pair
     * for a failed close or write.
     */
    protected static final int SIZE_HEADER_8 = 0x0008;
    protected static final int SIZE_FIELD_7  = 0x0007;

    protected static final int SIZE_FIELD_14 = 0x000E;
    protected static final int RESULT_NONE   = 0x0000;
    protected static final int RESULT_TWO    = 0x0002;
    protected static final int RESULT_FOUR   = 0x0004;
    protected static final int RESULT_FIVE   = 0x0005;
    protected static final int RESULT_SIX    = 0x0006;
    protected static final int SIZE_ENTRY_18 = 0x0012;

    protected static final int MASK_BYTE  = 0xff;
    protected static final int MASK_SHORT = 0xffff;

    /** A collection of known printer objects */
    protected final Vector printers;

    /**
     * Open print jobs, keyed by the handle openPrinter hands out (the lowest free value counting
     * from 0); closePrinter removes the entry, while writePrinterData and getSession look it up.
     */
    private final IntHashtable sessions;

    // For updating the profile when printers are added and removed

    private com.pelvaro.client.icaprofile.WritableProfile profileWriter = null;
    /**
     * Same object as profileWriter when that one is set; profileWriter is set only when the
     * profile is writable, so without it added printers get no profile and removals are not
     * persisted.
     */
    protected com.pelvaro.client.icaprofile.Profile profile = null;

    /**
     * Read from the "CDMPromptAlways" setting in initialize; when false, openOutputFile opens
     * files without asking.
     */
    private boolean promptAlways;   // always prompt user to save file - default true.

    /**
     * Constructor for the PrinterChannel object
     */
    public PrinterChannel()
    {
        printers = new Vector();
        sessions = new IntHashtable();
    }

    /**
     * Read a printing command from the stream.
     */
    void readCommand(final VirtualStream s) throws IOException {
        // The first byte selects the command, and the matching branch in dispatchCommand consumes
        // the rest of the packet.
        dispatchCommand(s.readByte(), s);
    }

    /**
     * Dispatch command to the appropriate handler
     */
    void dispatchCommand(final byte cmd, final VirtualStream s) throws IOException {
        // These locals are shared by all branches and mean different things per command; acc, for
        // instance, is an access word for open but a string byte length for add and remove.
        int ptr, acc, shr;
        int link, num, per;
        int len;
        String nam;

        switch (cmd) {
            // Create carries a link id, the name's byte count and a mode byte, then per bytes of
            // UTF-16LE name; 4+per more bytes are then discarded, so a 12-byte name skips 16
            // bytes.
            case CMD_CREATE_PRINTER:
                link = s.readUnsignedByte();
                per  = s.readUnsignedByte();
                shr  = s.readUnsignedByte();

                nam = readUnicodeString(s, per).trim();
                s.skip(RESULT_FOUR+per);
                openPrinter(s, link, shr, nam);
                break;

            // The reply describes the printer at list position ptr rather than opening anything,
            // which lets the server walk the list one index at a time.
            case CMD_OPEN_PRINTER:
                link = s.readUnsignedByte();
                ptr = s.readUnsignedShort();
                acc = s.readUnsignedShort();
                s.skip(RESULT_SIX);
                sendOpenReply(s, link, ptr, acc);
                break;
            case CMD_CLOSE_PRINTER:
                link = s.readUnsignedByte();
                ptr = s.readUnsignedShort();
                s.skip(RESULT_FOUR);
                closePrinter(s, link, ptr);
                break;

            // num is an unsigned short, so one write carries at most 65535 bytes; readFully blocks
            // until all of them have arrived, before the 6 trailing bytes are skipped.
            case CMD_WRITE_DATA:
                link = s.readUnsignedByte();
                ptr  = s.readUnsignedShort();
                num  = s.readUnsignedShort();
                final byte buf[] = new byte[num];
                s.readFully(buf, 0, num);

                s.skip(RESULT_SIX);
                writePrinterData(s, link, ptr, buf);
                break;

            // No reply is sent: one byte and four shorts are read, then 10 more bytes are skipped,
            // for 19 bytes after the command byte.
            case CMD_SKIP:
                // Read and ignore the command
                s.readUnsignedByte();
                s.readUnsignedShort();
                s.readUnsignedShort();
                s.readUnsignedShort();
                s.readUnsignedShort();
                s.skip(10);
                break;

            // Add carries four byte lengths, an ignored int and then four UTF-16LE strings; given
            // the createPrinterFromPort argument order, they are printer name, driver, port and
            // comment.
            case CMD_ADD_PRINTER:
                link = s.readUnsignedByte();

                acc  = s.readUnsignedByte();
                num  = s.readUnsignedByte();
                per  = s.readUnsignedByte();
                len  = s.readUnsignedByte();

                s.readInt();

                final String an = readUnicodeString(s, acc).trim();
                final String pn = readUnicodeString(s, num).trim();
                final String cn = readUnicodeString(s, per).trim();
                final String dn = readUnicodeString(s, len).trim();

                // The trailing skip grows with the string lengths; lengths 8, 4, 6 and 0 discard
                // 10+18 = 28 bytes.
                s.skip(10+acc+num+per+len);
                // a printer the server adds is kept only once the user allows its port, whatever promptAlways says
                final Object[] added = { an, cn };
                // The PRINT_MESSAGE template is filled with the printer name and port here;
                // openOutputFile fills the same template with target and file. A refusal replies
                // with error 3 and status 5 and stores nothing.
                if (!driver.getContext().ui.confirm(com.pelvaro.client.Messages.bundle.getString("PRINT_TITLE"),
                        MessageFormat.format(com.pelvaro.client.Messages.bundle.getString("PRINT_MESSAGE"), added))) {
                    sendAddReply(s, link, STATUS_ERROR_3, RESULT_FIVE);
                    break;
                }
                // createPrinterFromPort can return null (an unknown "type#" prefix, or "lpr#"
                // without a colon); addPrinter then stores nothing but still replies with success.
                addPrinter(s, link, createPrinterFromPort(an, cn, pn, dn));
                break;

            // Remove carries a one-byte name length and the name, followed by 3+length discarded
            // bytes.
            case CMD_REMOVE_PRINTER:
                link = s.readUnsignedByte();
                acc  = s.readUnsignedByte();
                final String rn = readUnicodeString(s, acc).trim();

                s.skip(STATUS_ERROR_3+acc);
                removePrinter(s, link, rn);
                break;

            // The link id is the only field used; the int and 6 further bytes are discarded, and
            // the reply content is fixed.
            case CMD_ENUM_PRINTERS:
                link = s.readUnsignedByte();
                s.readInt();
                s.skip(RESULT_SIX);
                enumPrinters(s, link);
                break;

            // The rest of an unknown command's packet stays unread on the stream when this
            // exception leaves the method.
            default:
                throw new ProtocolException("Printing unknown command: 0x"+com.pelvaro.client.HexUtil.toHex(cmd));
        }
    }

    /**
     * Returns null for a handle with no open job; the cast holds because openPrinter only ever
     * stores PrintJob values.
     */
    protected PrintJob getSession(final int handle) {
        return(PrintJob)sessions.get(handle);
    }

    /**
     * Reply layout: RESP_OPEN, link, a two-byte marker, a status short, then a length short and
     * encoded printer info when the index is in range.
     */
    private void sendOpenReply(
            final VirtualStream s,
            final int link,
            final int index,
            final int desired) throws IOException {

        // The whole reply is built in memory so that it goes out with one write and one flush.
        final com.pelvaro.client.util.ByteOutputStream n =
            new com.pelvaro.client.util.ByteOutputStream();
        n.write(RESP_OPEN);
        n.write(link);

        final int count = printers.size();

        // An index at or past the end gets the end marker, status STATUS_OK and a zero length with
        // no data.
        if (index >= count) {
            n.write(SIZE_HEADER_8);
            n.write(SIZE_ENTRY_18);

            ByteWriter.writeShort(n, STATUS_OK);
            ByteWriter.writeShort(n, STATUS_OK);
        } else {
            // The end marker (SIZE_HEADER_8, SIZE_ENTRY_18) also tags the last real entry, and
            // earlier entries get two zero bytes; with 3 printers, indexes 0 and 1 carry zeros and
            // index 2 carries the marker.
            if (index+1 == count)
            {
                n.write(SIZE_HEADER_8);
                n.write(SIZE_ENTRY_18);
            }
            else
            {
                n.write(RESULT_NONE);
                n.write(RESULT_NONE);
            }

            ByteWriter.writeShort(n, STATUS_PENDING);

            final byte[] data = encodePrinterInfo((Printer)printers.elementAt(index));

            ByteWriter.writeShort(n, data.length);
            n.write(data,0,data.length);
        }

        final byte[] buf = n.toByteArray();
        s.write(buf,0,buf.length);
        s.flush();
    }

    /**
     * Decodes exactly len bytes as UTF-16LE without a byte order mark ("UnicodeLittleUnmarked"); a
     * zero length reads nothing and yields "".
     */
    private String readUnicodeString(
            final VirtualStream s,
            final int len) throws IOException {
        if (len == 0)
            return("");

        final byte[] buf = new byte[len];
        s.readFully(buf,0,buf.length);
        return new String(
                buf,
                com.pelvaro.client.ClientUtil.getEncodingName("UnicodeLittleUnmarked"));
    }

    /**
     * Builds a 10-byte header followed by name, protocol, port and driver, each NUL-terminated and
     * two bytes per char. Header bytes 0 to 3 hold each string's byte size including the NUL, and
     * bytes 4 to 9 stay zero. For name "P1", protocol "lpr", port "h:q" and an empty driver, the
     * header reads 6, 8, 8, 2 and the total is 10+(3+4+4+1)*2 = 34 bytes.
     */
    private byte[] encodePrinterInfo(final Printer printer) {
        final String name     = printer.getName();
        final String protocol = printer.getProtocol();
        final String port     = printer.getPort();
        final String driver   = printer.getDriver();

        final String compound = new String(
                name+"\000"+
                protocol+"\000"+
                port+"\000"+
                driver+"\000");

        final int np = protocol.length()+1;
        final int nn = name.length()+1;
        final int na = port.length()+1;
        final int nd = driver.length()+1;
        final int len = 10+((np+nn+na+nd)*2);

        final byte[] buf = new byte[len];
        // Each size is cast to a byte, so only its low 8 bits are kept.
        buf[0] = (byte)(nn*2);
        buf[1] = (byte)(np*2);
        buf[2] = (byte)(na*2);
        buf[3] = (byte)(nd*2);

        // Strings are stored as little-endian UTF-16 after a 10 byte header
        for (int i = 0; i < compound.length(); ++i) {
            // Low byte first, then the high byte, so each UTF-16 code unit is laid out
            // little-endian; a surrogate pair is simply two units.
            buf[(2*i)+10]   = (byte)compound.charAt(i);
            buf[(2*i)+1+10] = (byte)(compound.charAt(i) >> 8);
        }
        return buf;
    }

    /**
     * Looks up the printer by name, ignoring case, and takes the first match; if none matches, the
     * reply is error 8, status 2 and handle 0xFFFF.
     */
    private void openPrinter(
            final VirtualStream s,
            final int link,
            final int mode,
            final String printer) throws IOException {
        int status;

        Printer match = null;
        for (int i = 0; i < printers.size(); ++i) {
            final Printer other = (Printer)printers.elementAt(i);
            if (printer.equalsIgnoreCase(other.getName())) {
                match = other;
                break;
            }
        }
        if (match == null) {
            sendStatusReply(s,link,SIZE_HEADER_8,RESULT_TWO,MASK_SHORT);
            return;
        }

        int error;
        int handle;
        try {
            int sid = 0;
            // Probes handles upward from 0 and takes the first free one, so with 0 and 2 in use
            // the new job gets 1. Once 0xFFFF is also occupied, the exception path below reports
            // error 1, status 4 and handle 0xFFFF.
            for (;; ++sid) {
                if (sessions.get(sid) == null)
                    break;
                if (sid >= 0xFFFF)
                    throw new IllegalStateException();
            }
            sessions.put(sid,new PrintJob(match));
            error  = STATUS_OK;
            status = RESULT_NONE;
            handle = sid;
        } catch (final IllegalStateException e) {
            error  = STATUS_PENDING;
            status = RESULT_FOUR;
            handle = MASK_SHORT;
        }
        sendStatusReply(s,link,error,status,handle);
    }

    /**
     * Returns a FileOutputStream on file, which truncates any existing file. No prompt is shown
     * when promptAlways is false or ClientUtil.isTrustedFile accepts the path; a refused prompt
     * throws SecurityException instead.
     */
    OutputStream openOutputFile(final String target, final String file) throws IOException {
        boolean boolValue;
        if (!promptAlways)
            boolValue = true;
        else if (com.pelvaro.client.ClientUtil.isTrustedFile(file))
            boolValue = true;
        else {
            // Prompt user to save file
            final Object[] args = new Object[2];
            args[0] = target;
            args[1] = file;

            final String title = com.pelvaro.client.Messages.bundle.getString("PRINT_TITLE");
            final String message = MessageFormat.format(com.pelvaro.client.Messages.bundle.getString("PRINT_MESSAGE"), args);

            boolValue = driver.getContext().ui.confirm(title, message);
        }

        if (boolValue)
            return new FileOutputStream(file);
        else
            throw new SecurityException("User has denied access to the filesystem for printing"); //$NON-NLS-1$
    }

    /**
     * Six bytes: RESP_ERROR, then link, error and status (each cut to its low 8 bits), then the
     * handle with its low byte first.
     */
    private void sendStatusReply(
            final VirtualStream s,
            final int link,
            final int error,
            final int status,
            final int handle) throws IOException {
        final byte[] buf = new byte[] {
            RESP_ERROR,
            (byte)link,
            (byte)error,
            (byte)status,
            (byte)handle,
            (byte)(handle >> 8)
        };
        s.write(buf,0,buf.length);
        s.flush();
    }

    /**
     * An unknown handle and a failed close both yield error 14 with status 255. After a failed
     * close the entry is still removed, so that handle can be handed out again.
     */
    private void closePrinter(final VirtualStream s, final int link, final int handle) throws IOException {
        final PrintJob session = getSession(handle);
        int error, status;
        if (session != null) {
            error = status = RESULT_NONE;

            try
            {
                session.close();
            }
            catch (IOException ex)
            {
                error = SIZE_FIELD_14;
                status = MASK_BYTE;
                System.err.println("Fatal error occurred - Printing unknown error: " + ex);
            }

            sessions.remove(handle);
        } else {
            error = SIZE_FIELD_14;
            status = MASK_BYTE;
        }
        sendCloseReply(s,link,error,status);
    }

    /**
     * Four-byte reply headed by RESP_WRITE: link, error and status.
     */
    private void sendCloseReply(
            final VirtualStream s,
            final int link,
            final int error,
            final int status) throws IOException {
        final byte[] buf = new byte[] {
            RESP_WRITE,
            (byte)link,
            (byte)error,
            (byte)status
        };
        s.write(buf,0,buf.length);
        s.flush();
    }

    /**
     * Bytes are written one at a time so that written counts how many were accepted before a
     * failure; if 100 bytes fail at index 40, the reply carries 40 with error 14 and status 255. A
     * missing session, or an IOException or SecurityException while getting the job's stream,
     * yields error 3, status 5 and a count of 0.
     */
    private void writePrinterData(
            final VirtualStream s,
            final int link,
            final int handle,
            final byte buf[]) throws IOException {
        int error;
        int status;
        int written;

        final PrintJob session = getSession(handle);

        try {
            if (session == null)
                throw new IOException("Invalid print handle");
            final OutputStream os = session.getOutputStream();

            int i = 0;
            try {
                for (; i < buf.length; ++i) {
                    os.write(buf[i]);
                }
                error   = RESULT_NONE;
                status  = RESULT_NONE;
                written = i;
            } catch (final IOException e) {
                error   = SIZE_FIELD_14;
                status  = MASK_BYTE;
                written = i;
            }
        }
        catch (final IOException | SecurityException ioe)
        {
            error   = STATUS_ERROR_3;
            status  = RESULT_FIVE;
            written = RESULT_NONE;
        }

        // Make sure that all data sent to us is thrown out
        s.skip(buf.length);

        sendWriteReply(s,link,error,status,written);
    }

    /**
     * Six-byte reply headed by RESP_STATUS, with the written count last and its low byte first; a
     * write of at most 65535 bytes fits.
     */
    private void sendWriteReply(
        final VirtualStream s,
        final int link,
        final int error,
        final int status,
        final int written) throws IOException {
        final byte[] buf = new byte[] {
            RESP_STATUS,
            (byte)link,
            (byte)error,
            (byte)status,
            (byte)written,
            (byte)(written >> 8)
        };
        s.write(buf,0,buf.length);
        s.flush();
    }

    /**
     * Ignores the printers list; the reply is the same whatever is loaded.
     */
    private void enumPrinters(
            final VirtualStream s,
            final int link) throws IOException {
        sendEnumReply(s,link,RESULT_NONE,RESULT_NONE);
    }

    /**
     * After the type, link, error and status bytes come five ints: DEV_NAME, DEV_PORT, DEV_DRVR,
     * DEV_SHRE and a zero.
     */
    private void sendEnumReply(
        final VirtualStream ch, final int link, final int error,
        final int status)
        throws
            IOException
    {
        final int DEV_NAME = 0x10;
        final int DEV_PORT = 0x03;
        final int DEV_DRVR = 0x07;
        final int DEV_SHRE = 0x07;

        final com.pelvaro.client.util.ByteOutputStream ba =
            new com.pelvaro.client.util.ByteOutputStream();

        ba.write(RESP_ENUM);
        ba.write(link);
        ba.write(error);
        ba.write(status);

        ByteWriter.writeInt(ba, DEV_NAME);
        ByteWriter.writeInt(ba, DEV_PORT);
        ByteWriter.writeInt(ba, DEV_DRVR);
        ByteWriter.writeInt(ba, DEV_SHRE);
        ByteWriter.writeInt(ba, RESULT_NONE);

        final byte[] buf = ba.toByteArray();
        ch.write(buf, 0, buf.length);
        ch.flush();
    }

    /**
     * A null printer is not stored, but success is still reported. When the profile is writable
     * the new printer is handed profileWriter through setProfile.
     */
    private void addPrinter(
            final VirtualStream s,
            final int link,
            final Printer printer) throws IOException {
        if (printer != null) {
            printers.addElement(printer);

            if (null != profileWriter)
                printer.setProfile(profileWriter);
        }
        sendAddReply(s, link, RESULT_NONE, RESULT_NONE);
    }

    /**
     * Four-byte reply headed by RESP_ADD: link, error and status.
     */
    private void sendAddReply(
        final VirtualStream s, final int link, final int error, final int status)
        throws IOException
    {
        final byte[] buf =
        {
            RESP_ADD,
            (byte) link, (byte) error, (byte) status
        };

        s.write(buf, 0, buf.length);
        s.flush();
    }

    /**
     * Removes only the first name match (ignoring case), then calls removeFromProfile with the
     * server's name, and reports success whether or not a printer matched.
     */
    private void removePrinter(
            final VirtualStream s,
            final int link,
            final String printer) throws IOException {
        for (int i = 0, l = printers.size(); i < l; ++i) {
            final Printer other =
                (Printer)printers.elementAt(i);
            if (!other.getName().equalsIgnoreCase(printer))
                continue;

            printers.removeElementAt(i);
            break;
        }
        removeFromProfile(printer);
        sendRemoveReply(s,link,RESULT_NONE,RESULT_NONE);
    }

    /**
     * Four-byte reply headed by RESP_REMOVE: link, error and status.
     */
    private void sendRemoveReply(
            final VirtualStream s,
            final int link,
            final int error,
            final int status) throws IOException {
        final byte[] buf = new byte[] {
            RESP_REMOVE,
            (byte)link,
            (byte)error,
            (byte)status
        };
        s.write(buf,0,buf.length);
        s.flush();
    }

    /**
     * Does nothing unless the profile is writable and the name has an entry under
     * user/LocalClientPrinters. The cast holds because profileWriter is only set from the Profile
     * given to initialize. The list entry and the printer's Driver, Port, Comment and Fields keys
     * are removed, then the profile is saved once.
     */
    private void removeFromProfile(final String printer) {
        if ((null == profileWriter)
                || (null == ((com.pelvaro.client.icaprofile.Profile) profileWriter).getString(
                    "user",
                    "LocalClientPrinters",
                    printer, null)))
            return;

        profileWriter.removeEntry(
                "user",
                "LocalClientPrinters",
                printer,
                true);
        profileWriter.removeEntry(
                "user",
                printer,
                "Driver",
                true);
        profileWriter.removeEntry(
                "user",
                printer,
                "Port",
                true);
        profileWriter.removeEntry(
                "user",
                printer,
                "Comment",
                true);
        profileWriter.removeEntry(
                "user",
                printer,
                "Fields",
                true);
        profileWriter.save();
    }

    /**
     * The local array shadows the printers field, so new entries go through this.printers. Each
     * key is a printer name, and entries that createPrinter rejects or that report !isValid() are
     * skipped.
     */
    private void loadPrinters(final com.pelvaro.client.icaprofile.Profile profile) {
        final String[] printers =
            profile.getKeys(
                    "user",
                    "LocalClientPrinters");
        if (printers == null)
            return;

        for (int i = 0; i < printers.length; ++i) {
            final String name = printers[i];
            final Printer printer =
                createPrinter(this,profile,name);
            if ((printer == null) || !printer.isValid())
                continue;
            this.printers.addElement(printer);
        }
    }

    /**
     * Sets the profile associated with this session
     *
     * @param  p the profile
     * @param  driver the printer virtual driver
     */
    public void initialize(final com.pelvaro.client.icaprofile.Profile p,
            final PrinterVirtualDriver driver)
    {
        // The profile is stored before getBooleanSetting and loadPrinters read it; loadPrinters
        // appends, so calling initialize again adds the profile's printers a second time.
        if (p instanceof com.pelvaro.client.icaprofile.WritableProfile) // for add/remove
            profileWriter = (com.pelvaro.client.icaprofile.WritableProfile)p;

        // Remember the profile.
        profile = p;

        // Remember the VD.  This is needed to prompt the user
        // before printing to a file.
        this.driver = driver;

        // Always prompt, default true.
        promptAlways = profile.getBooleanSetting("CDMPromptAlways", true);

        loadPrinters(profile);
    }

    boolean isSupported() {
        return false;
    }

    /**
     * Returns null when the printer's "Enabled" flag is false (default true) or its Port is
     * missing or empty; Driver and Comment default to "".
     */
    private Printer createPrinter(final PrinterChannel channel, final com.pelvaro.client.icaprofile.Profile profile, final String name) {
        if (!profile.getBoolean(
                    "user",
                    name,
                    "Enabled",
                    true))
            return null;
        final String type = profile.getString(
                "user",
                name,
                "Port",
                null);
        if ((type == null) || (type.length() == 0))
            return null;
        return createPrinterFromPort(
                name,
                type,
                profile.getString(
                    "user",
                    name,
                    "Driver",
                    ""),
                profile.getString(
                    "user",
                    name,
                    "Comment",
                    ""));
    }

    private Printer createPrinterFromPort(final String printer, final String port, final String dp, final String comment) {
        // A '#' splits the port at its first occurrence into a type and the rest, for example
        // "lpr#srv:q1" gives type "lpr" and rest "srv:q1".
        final int pos = port.indexOf("#");
        if (pos != -1) {
            return createPrinterByType(printer, port.substring(0, pos), port.substring(pos+1), dp, comment);
        }
        final int si = port.indexOf(":");
        final int ei = port.indexOf(":",si+1);
        final int len = port.length();
        // With two or more colons, the host is the text before the first colon and the queue is
        // the text up to the second, so "srv:q1:x" gives host srv and queue q1.
        if ((si != -1) && (ei != -1)) {
            final String host     = port.substring(0, si);
            final String protocol = port.substring(si+1,ei);
            return new LprPrinter(printer, host, protocol, dp, comment);
        }
        // With one colon not at the end, "srv:q1" gives host srv and queue q1; a colon at the end,
        // as in "LPT1:", leaves the full port to a FilePrinter.
        if (si != -1) {
            if (si < len-1) {
                final String host  = port.substring(0,si);
                final String queue = port.substring(si+1,len);
                return new LprPrinter(printer,host,queue,dp,comment);
            }
            final String prt = port.substring(0,si);
            return new FilePrinter(this,printer,port,dp,comment);
        }
        // A port with no colon and no '#' is treated as a file path.
        return new FilePrinter(this,printer,port,dp,comment);
    }

    /**
     * The type is matched ignoring case. "lpr" needs a colon: the host comes before the first
     * colon and the queue after it, cut at any further colon, so "srv:q1:x" gives srv and q1. Any
     * other type, or "lpr" without a colon, gives null.
     */
    protected Printer createPrinterByType(final String printer, final String type, final String port, final String dp, final String comment) {
        if (type.equalsIgnoreCase("file"))
            return new FilePrinter(this,printer,port,dp,comment);
        else if (type.equalsIgnoreCase("lpr")) {
            final int pos = port.indexOf(":");
            if (pos == -1)
                return null;

            final String host  = port.substring(0,pos);
            String queue = port.substring(pos+1);
            final int dp2 = queue.indexOf(":");
            if (dp2 != -1)
                queue = queue.substring(0,dp2);
            return new LprPrinter(printer,host,queue,dp,comment);
        }
        return null;
    }
}

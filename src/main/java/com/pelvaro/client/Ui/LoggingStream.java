/*
 * Wraps a channel's data paths and writes every byte that passes through them to a text log.
 * Outgoing chunks go through writeChunk to the DataSink set by setWriteStream, pull-style reads
 * come from the DataReader set by setReadStream, and pushed inbound data arrives through onData
 * and goes on to the InboundSink set by setDataConsumer; each of these must be set before its path
 * is used. Every traffic entry is a localized summary line followed by a hex and ASCII dump, and
 * connection, error and keyboard events get their own entries. openLog builds an instance from
 * profile settings and is the only place the locale is set.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.DataReader;
import com.pelvaro.client.module.DataSink;
import com.pelvaro.client.module.InboundSink;
import com.pelvaro.client.LocaleManager;

import java.awt.event.KeyEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import netscape.security.PrivilegeManager;

public class LoggingStream extends ChannelStream {

    /**
     * This class implements a simple logging stream.
     */
    private static final String LOG_PREFIX = "CtxLogStream>       ";

    /**
     * Destination of all entries; openLog makes it autoflushing, so each println is written at
     * once.
     */
    private PrintWriter log;
    private String clientName;
    private Locale locale;

    private DataSink writeStream;
    private DataReader readStream;

    /**
     * Each is built on first use with this instance's locale, then reused for every later entry of
     * the same kind.
     */
    private MessageFormat transmitOneFormat;
    private MessageFormat transmitManyFormat;
    private MessageFormat receiveOneFormat;
    private MessageFormat receiveManyFormat;

    InboundSink dataConsumer;

    public LoggingStream(PrintWriter log, String clientName) {
        this.log = log;
        this.clientName = clientName;
    }

    /**
     * Reads the log name from the user's wfclient section, defaulting to wfclient.log. The names
     * stderr and stdout, in any letter case, select the console streams. Any other name is opened
     * as a file, which is appended to only if logappend is true.
     */
    public static LoggingStream openLog(IcaProfileReader reader, String clientName, Locale locale) {
        PrintStream ps = null;
        FileWriter fw = null;
        String name = reader.getStringWithDefault("user", "wfclient", "logfile", "wfclient.log");

        if ("stderr".equalsIgnoreCase(name))
            ps = System.err;
        else if ("stdout".equalsIgnoreCase(name))
            ps = System.out;

        // otherwise a file...
        else {
            boolean append = reader.getBooleanInSection("user", "wfclient", "logappend", false);

            try {
                // Asks PrivilegeManager for file access; a RuntimeException here is ignored and
                // the open below is tried anyway.
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            } catch (RuntimeException errp) {
            }

            try {
                if (append)
                    fw = new FileWriter(name, true);
                else
                    fw = new FileWriter(name);
            } catch (SecurityException e) {
                // A file that can't be opened, for security or I/O reasons, falls back to standard
                // error.
                ps = System.err;
            } catch (IOException e) {
                ps = System.err;
            }
        }

        LoggingStream log;
        if (fw != null) {
            // Autoflush is on for both file and stream writers.
            log = new LoggingStream(new PrintWriter(fw, true), clientName);
        } else {
            log = new LoggingStream(new PrintWriter(ps, true), clientName);
        }
        log.locale = locale;
        return (log);
    }

    /**
     * Each event method is synchronized, so a whole entry, and for traffic the whole dump, is
     * written without lines from other threads in between.
     */
    public synchronized void logConnected() {
        Object[] msg = {
            clientName
        };
        String entry =
            MessageFormat.format(LocaleManager.engineStrings.getString("EVENTLOG_CONNECTED"), msg);
        log.println(logPrefix() + entry);
    }

    public synchronized void logDisconnected() {
        Object[] msg = {
            clientName
        };
        String entry =
            MessageFormat.format(LocaleManager.engineStrings.getString("EVENTLOG_DISCONNECTED"), msg);
        log.println(logPrefix() + entry);
    }

    public synchronized void logFatalError(String message) {
        Object[] msg = {
            message
        };
        String entry =
            MessageFormat.format(LocaleManager.engineStrings.getString("EVENTLOG_FATALERROR"), msg);
        log.println(logPrefix() + entry);
    }

    public synchronized void logNonFatalError(String message) {
        Object[] msg = {
            message
        };
        String entry =
            MessageFormat.format(LocaleManager.engineStrings.getString("EVENTLOG_NON_FATALERROR"), msg);
        log.println(logPrefix() + entry);
    }

    public synchronized void logKeyboardEvent(int keyCode) {
        Object[] msg;
        // The key code is cast straight to a char for display.
        char keyChar = (char)keyCode;

        // Newline and tab are shown as a space.
        if (keyCode == KeyEvent.VK_ENTER)
            keyChar = ' ';
        if (keyCode == KeyEvent.VK_TAB)
            keyChar = ' ';
        // Argument {0} is the key code and {1} the displayed character.
        msg = new Object[] { new Integer(keyCode), new String(String.valueOf(keyChar))};

        String entry =
            MessageFormat.format(LocaleManager.engineStrings.getString("EVENTLOG_KEYBOARD"), msg);
        log.println(logPrefix() + entry);
    }

    public synchronized void logKeyboardDetail(int keyCode, byte keyScanCodes[],
                                               int scanCodeLength) {
        char keyChar = (char)keyCode;

        // Newline and tab are shown as a space.
        if (keyCode == KeyEvent.VK_ENTER)
            keyChar = ' ';
        if (keyCode == KeyEvent.VK_TAB)
            keyChar = ' ';

        log.println(logPrefix() + "KEYBOARD: char (" + keyCode + ") (" +
                        keyChar + ")");
        // Only the first scanCodeLength entries are logged, so the array may be longer than the
        // count.
        for (int i = 0; i < scanCodeLength; i++) {
            log.println(logPrefix() + "KEYBOARD: scan (" + keyScanCodes[i] +
                        ")");
        }
    }

    public synchronized void logTransmit(byte data[], int offset, int length) {
        Object[] msg = {
            new Integer(length)
        };
        MessageFormat mf;
        String entry;

        // A length of one uses the singular message, and any other length, zero included, uses the
        // plural one. The length is passed as argument {0} and formatted with the log's locale.
        if (length == 1) {
            if (transmitOneFormat == null) {
                transmitOneFormat =
                    new MessageFormat(LocaleManager.engineStrings.getString("EVENTLOG_TRANSMIT_ONE"));
                transmitOneFormat.setLocale(locale);
            }
            mf = transmitOneFormat;
        } else {
            if (transmitManyFormat == null) {
                transmitManyFormat =
                    new MessageFormat(LocaleManager.engineStrings.getString("EVENTLOG_TRANSMIT_MORE"));
                transmitManyFormat.setLocale(locale);
            }
            mf = transmitManyFormat;
        }
        entry = mf.format(msg);

        log.println(logPrefix() + entry);
        // dumpHex takes length before offset.
        dumpHex(data, length, offset);
    }

    /**
     * Mirrors logTransmit with the receive messages and its own two cached formats.
     */
    public synchronized void logReceive(byte data[], int offset, int length) {
        Object[] msg = {
            new Integer(length)
        };
        MessageFormat mf;
        String entry;

        if (length == 1) {
            if (receiveOneFormat == null) {
                receiveOneFormat =
                    new MessageFormat(LocaleManager.engineStrings.getString("EVENTLOG_RECEIVE_ONE"));
                receiveOneFormat.setLocale(locale);
            }
            mf = receiveOneFormat;
        } else {
            if (receiveManyFormat == null) {
                receiveManyFormat =
                    new MessageFormat(LocaleManager.engineStrings.getString("EVENTLOG_RECEIVE_MORE"));
                receiveManyFormat.setLocale(locale);
            }
            mf = receiveManyFormat;
        }
        entry = mf.format(msg);

        log.println(logPrefix() + entry);
        dumpHex(data, length, offset);
    }

    /**
     * Writes 16 bytes per line as two-digit hex after the time prefix, followed by the same bytes
     * as ASCII. Nothing is written for a zero or negative length.
     */
    private void dumpHex(byte data[], int length, int offset) {
        int i;
        int markerBegin = offset;
        if (length <= 0)
            return;

        for (i = offset; i < offset + length; i++) {
            // At each 16-byte boundary after the first, the ASCII part of the finished row ends
            // that line before the next prefix.
            if (((i - offset) % 16) == 0) {
                if (i != offset) {
                    dumpAscii(i - 1, markerBegin, data);
                    markerBegin = i;
                }
                log.print(logPrefix() + " ");
            }
            log.print(toHexByte(data[i]) + " ");
        }

        // Pads a short last row with three spaces per missing byte so its ASCII column lines up.
        // With length 20 the last row has 4 bytes and gets 12 pads; with length 16 none are added.
        for (int k = 0; (((i - offset) + k) % 16) > 0; k++)
            log.print("   ");
        // The ASCII part of the last row ends the dump with a newline.
        dumpAscii(i - 1, markerBegin, data);
    }

    /**
     * Zero-pads values below ten, so 7 becomes 07 and 12 stays 12.
     */
    private String twoDigits(int i) {
        StringBuffer sb = new StringBuffer();

        if (i < 10)
            sb.append("0");
        sb.append(i);
        return (sb.toString());
    }

    /**
     * A new formatter per call gives hours, minutes and seconds in the default time zone, followed
     * by the client name.
     */
    private String logPrefix() {
        Date d = new Date();
        DateFormat f = new SimpleDateFormat("HH:mm:ss");
        f.getTimeZone();
        f.setTimeZone(TimeZone.getDefault());

        return (f.format(d) + ":" + clientName + ": ");
    }

    private String toHexByte(byte theByte) {
        // Setting bit 8 forces three hex digits, and dropping the first digit keeps a leading
        // zero: 5 becomes 105 then 05, and -1 becomes 1ff then ff.
        return (Integer.toString((theByte & 0xff) | 0x100, 16).substring(1));
    }

    /**
     * Prints bytes markerBegin through markerEnd inclusive, each printable ASCII byte from 32 to
     * 126 as itself and any other as a dot.
     */
    private void dumpAscii(int markerEnd, int markerBegin, byte[] data) {
        log.print("  ");
        for (int i = markerBegin; i <= markerEnd; i++) {
            if (data[i] >= 32 && data[i] <= 126)
                log.print((char)data[i]);
            else
                log.print(".");
        }
        log.println("");
    }

    /**
     * Logs before forwarding, so the chunk is recorded even if the write then throws.
     */
    public void writeChunk(byte b[], int offset, int len) throws Exception {
        logTransmit(b, offset, len);
        writeStream.writeChunk(b, offset, len);
    }

    /**
     * Passed straight on without a log entry.
     */
    public void finish() {
        writeStream.finish();
    }

    public void onError(Throwable t) {
        writeStream.onError(t);
    }

    public void setWriteStream(DataSink o) {
        writeStream = o;
    }

    /**
     * Reads are logged only after they succeed; a failed read throws before anything is written.
     */
    public byte readByte() throws IOException {
        byte ret = readStream.readByte();
        // Wrapped in a one-byte array because logReceive takes a buffer.
        byte data[] = new byte[1];
        data[0] = ret;
        logReceive(data, 0, 1);
        return (ret);
    }

    public void readBytes(byte b[], int offset, int len) throws IOException {
        readStream.readBytes(b, offset, len);
        logReceive(b, offset, len);
    }

    public int readUnsignedByte() throws IOException {
        int ret = readStream.readUnsignedByte();
        byte data[] = new byte[1];
        data[0] = (byte)(ret & 0xff);
        logReceive(data, 0, 1);
        return (ret);
    }

    public int readShort() throws IOException {
        int ret = readStream.readShort();
        byte data[] = new byte[2];
        // The logged bytes are rebuilt from the returned value, lowest byte first.
        data[0] = (byte)(ret & 0xff);
        data[1] = (byte)((ret >>> 8) & 0xff);
        logReceive(data, 0, 2);
        return (ret);
    }

    public int readInt() throws IOException {
        int ret = readStream.readInt();
        byte data[] = new byte[2];
        data[0] = (byte)(ret & 0xff);
        data[1] = (byte)((ret >>> 8) & 0xff);
        logReceive(data, 0, 2);
        return (ret);
    }

    public int readUnsignedShort() throws IOException {
        int ret = readStream.readUnsignedShort();
        byte data[] = new byte[3];
        data[0] = (byte)(ret & 0xff);
        data[1] = (byte)((ret >>> 8) & 0xff);
        data[2] = (byte)((ret >>> 16) & 0xff);
        logReceive(data, 0, 3);
        return (ret);
    }

    public int readUnsignedInt() throws IOException {
        int ret = readStream.readUnsignedInt();
        byte data[] = new byte[3];
        data[0] = (byte)(ret & 0xff);
        data[1] = (byte)((ret >>> 8) & 0xff);
        data[2] = (byte)((ret >>> 16) & 0xff);
        logReceive(data, 0, 3);
        return (ret);
    }

    public int readVarInt() throws IOException {
        int ret = readStream.readVarInt();
        // All four bytes of the decoded value are logged, lowest first, whatever number of bytes
        // the reader used.
        byte data[] = new byte[4];
        data[0] = (byte)(ret & 0xff);
        data[1] = (byte)((ret >>> 8) & 0xff);
        data[2] = (byte)((ret >>> 16) & 0xff);
        data[3] = (byte)((ret >>> 24) & 0xff);
        logReceive(data, 0, 4);
        return (ret);
    }

    public void skip(int len) throws IOException {
        // Skipped bytes are still read into a scratch buffer so they appear in the log; a negative
        // len throws NegativeArraySizeException.
        byte data[] = new byte[len];
        readStream.readBytes(data, 0, len);
        logReceive(data, 0, len);
    }

    public String readString(int len, int mode) throws IOException {
        String ret = readStream.readString(len, mode);
        // The logged bytes are the returned string encoded in the platform default charset.
        byte b[] = ret.getBytes();
        logReceive(b, 0, b.length);
        return (ret);
    }

    public int available() {
        return readStream.available();
    }

    public void setReadStream(DataReader i) {
        readStream = i;
    }

    public DataReader getReadStream() {
        return (readStream);
    }

    public void setDataConsumer(InboundSink d) {
        dataConsumer = d;
    }

    /**
     * Logs before passing on, so the data is recorded even if the consumer throws.
     */
    public void onData(byte buff[], int offset, int length) throws Exception {
        logReceive(buff, offset, length);
        dataConsumer.onData(buff, offset, length);
    }

    /**
     * Error notifications are forwarded without a log entry.
     */
    public void onErrorCode(int code, Throwable cause) {
        dataConsumer.onErrorCode(code, cause);
    }

    public void onException(Throwable cause) {
        dataConsumer.onException(cause);
    }
}

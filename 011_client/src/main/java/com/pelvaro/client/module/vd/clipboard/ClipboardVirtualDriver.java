package com.pelvaro.client.module.vd.clipboard;

import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.icaprofile.ProfileSettings;
import com.pelvaro.client.module.vd.ChannelDescriptor;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.util.ByteUtil;
import com.pelvaro.client.util.ClientEvent;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;

/**
 * The <b><CODE>ClipboardVirtualDriver</CODE></b> implements the side of the
 * clipboard virtual channel that runs in the client process.
 * 
 * <p/>
 * Clipboard protocol overview:
 * 
 * <p/>
 * After the server sends a connect command, the client replies with its
 * clipboard status.
 * 
 * <p/>
 * Client->Server
 * <ul>
 * <li>clipboard status (2)</li>
 * <li>format announce (3)</li>
 * <li>data request (4)</li>
 * <li>data (5)</li>
 * </ul>
 * <p/>
 * Server -> Client
 * <ul>
 * <li>connect (1)</li>
 * <li>format announce (3)</li>
 * <li>data request (4)</li>
 * <li>data (5)</li>
 * </ul>
 */
public final class ClipboardVirtualDriver extends VirtualDriver implements
    ClipboardListener
{
    private final static ChannelDescriptor channelInfo = new ChannelDescriptor(
        "Clipboard", 1, 0, "CTXCLIP", 8192, 1, 0);

    private int state;

    private final static String lineSeparator = getLineSeparator();

    private Clipboard clipboard;

    private boolean ignoreChange;

    private String lastText = null;

    private int pendingLength = 0;

    static final int cRS = 0;

    static final int cST = 1;

    static final int cCT = 2;

    /**
     * Construct an instance of the clipboard Virtual Channel driver
     */
    public ClipboardVirtualDriver()
    {
        super(ClipboardVirtualDriver.channelInfo);

        state = ClipboardVirtualDriver.cRS;
        clipboard = ClipboardObserver.getSystemClipboard2();
    }

    /*
     * (non-Javadoc)
     * 
     * @see ClipboardListener#onClipboardChanged(ClipboardEvent)
     */
    public void onClipboardChanged(ClipboardEvent e)
    {
        if (ignoreChange || state != ClipboardVirtualDriver.cST)
        {
            ignoreChange = false;
            return;
        }

        // Clear lastText so that the next text from the server is applied
        lastText = null;
        Transferable xfer = null;
        try
        {
        	xfer = e.getClipboard().getContents(this);
        }
        catch(OutOfMemoryError oome)
        {
        	// Ignore this and return.
        }

        if(xfer == null)
            return;

        DataFlavor[] flavors = null;
        try
        {
            synchronized (ClipboardObserver.clipboardLock)
            {
                flavors = xfer.getTransferDataFlavors();
            }
        }
        catch(NullPointerException npe)
        {
            return;
        }
        if(flavors == null || flavors.length == 0)
            flavors = new DataFlavor[] {DataFlavor.stringFlavor};

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // format announce command
        ByteUtil.writeShort(output, 3);
        int nFormats = 0;
        ByteArrayOutputStream formatlist = new ByteArrayOutputStream();
        for (int i = 0; i < flavors.length; i++)
        {
            if(flavors[i].equals(DataFlavor.stringFlavor))
            {
                // Unicode text
                ByteUtil.writeShort(formatlist, 13);
                ByteUtil.writeInt(formatlist, 0);
                nFormats++;
                // ANSI text
                ByteUtil.writeShort(formatlist, 1);
                ByteUtil.writeInt(formatlist, 0);
                nFormats++;
            }
        }

        if(nFormats == 0)
            return;
        
        if(nFormats > 1)
        {
            // format list flags, followed by a terminating 0
            ByteUtil.writeShort(output, 3);
            output.write(formatlist.toByteArray(), 0, formatlist.size());
            ByteUtil.writeShort(output, 0);
        }
        else
        {
            ByteUtil.writeShort(output, 1);
            output.write(formatlist.toByteArray(), 0, formatlist.size());
        }
        byte[] packet = output.toByteArray();
        channel.writeBytes(packet, 0, packet.length);
        channel.flush();
    }

    /*
     * (non-Javadoc)
     * 
     * @see VirtualDriver#initialize()
     */
    protected final void initialize()
    {
        setState(ClipboardVirtualDriver.cRS);
        ignoreChange = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see VirtualDriver#shutdown()
     */
    protected final void shutdown()
    {
        ClipboardObserver.removeObserver(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see VirtualDriver#processData()
     */
    protected final void processData() throws IOException
    {
        int cmd = channel.readShort();

        switch (cmd)
        {
        case 1: // connect
            handleConnect();
            break;

        case 3: // format announce
            handleFormatAnnounce();
            break;

        case 4: // data request
            handleDataRequest();
            break;

        case 5: // data receive
            handleDataReceive();
            break;

        default:
            throw new ProtocolException("Clipboard unknown command: " + cmd);
        }
    }

    private void setState(int newState)
    {
        if(newState == state)
            return;

        int oldState = state;
        state = newState;

        if(oldState == ClipboardVirtualDriver.cRS)
        {
            ClipboardObserver.addObserver(this);
        }
    }

    /**
     * Send the client clipboard status message
     */
    private final void sendClipboardStatus()
    {
        if (clipboard != null)
        {
            byte[] status =
            {
                2, 0, 0, 0, (byte) getVersionLow(),
                (byte) getVersionHigh(), 0, 0, 0, 0, 0, 0
            };
            channel.writeBytes(status, 0, status.length);
            channel.flush();
        }
        else
        {
            byte[] status =
            {
                2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };
            channel.writeBytes(status, 0, status.length);
            channel.flush();
        }
    }

    /**
     * Ask the server for the clipboard data in the given format
     */
    private final void sendFormat(int format)
    {
        byte[] dfanpkt =
        {
            4, 0, 0, 0, (byte) format, 0, 0, 0
        };

        channel.writeBytes(dfanpkt, 0, dfanpkt.length);
        channel.flush();
        return;
    }

    /**
     * Handle a connect message
     */
    private final void handleConnect() throws IOException
    {
        channel.readByte();
        channel.readByte();
        channel.readByte();
        channel.readByte();

        sendClipboardStatus();
        setState(ClipboardVirtualDriver.cST);
    }

    /**
     * Handle a Format Announce message from the server
     */
    private final void handleFormatAnnounce() throws IOException
    {
        int flags = channel.readShort();
        // nothing to do on a flush
        if((flags & 4) != 0)
            return;
        boolean ascii = false;
        int format = 0;

        if((flags & 1) != 0)
            ascii = true;
        
        if((flags & 2) != 0)
        {
            // read the list of formats, preferring Unicode (13) over
            // ANSI (1) and OEM (7) text
            int remaining = channel.readShort();
            while (remaining > 0)
            {
                switch (remaining)
                {
                case 1:
                    if(format != 13)
                        format = remaining;
                    break;

                case 7:
                    if(format != 13)
                        format = remaining;
                    break;

                case 13:
                    format = remaining;
                    break;

                default:
                    break;
                }
                channel.readInt();
                remaining = channel.readShort();
            }
        }
        else
        {
            int remaining = channel.readShort();
            channel.readInt();
            switch (remaining)
            {
            case 1:
                if(format != 13)
                    format = remaining;
                break;

            case 7:
                if(format != 13)
                    format = remaining;
                break;

            case 13:
                format = remaining;
                break;

            default:
                break;
            }
        }

        if(format != 0)
        {
            setState(ClipboardVirtualDriver.cCT);
            sendFormat(format);
        }
        else
        {
            // No text format offered: clear the local clipboard
            setContents(null,null);

            setState(ClipboardVirtualDriver.cST);
        }
    }

    /**
     * Set the local clipboard contents, retrying while the clipboard is busy
     */
    private void setContents(Transferable xfer, ClipboardOwner owner)
    {
        try
        {
            if(xfer==null)
                xfer = new StringSelection("");
            int retries = 0;
            while (retries < 3)
            {
                try
                {
                    clipboard.setContents(xfer, owner);
                    return;
                }
                catch (IllegalStateException e)
                {
                    Thread.sleep(500);
                    retries++;
                }
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Handle a data request from the server
     */
    private final void handleDataRequest() throws IOException
    {
        // ignored
        channel.readShort();
        // Requesting format
        int format = channel.readShort();
        // ignored
        channel.readShort();

        sendData(format);
    }
    
    /**
     * Send data to server in requested format
     * 
     * @throws ProtocolException if the format is not supported
     */
    private void sendData(int format) throws ProtocolException
    {
        byte[] buf;
        try
        {
            switch (format)
            {
            case 7: // OEM text
                buf = getClipboardText().getBytes(
                    ClientConfig.supportedEncoding("Cp437")); //$NON-NLS-1$
                break;

            case 13: // Unicode text, little endian
                char[] ja = getClipboardText().toCharArray();

                buf = new byte[ja.length * 2];
                for (int i = 0; i < ja.length; i++)
                {
                    buf[i * 2] = (byte) ja[i];
                    buf[i * 2 + 1] = (byte) (ja[i] >>> 8);
                }
                break;

            case 1: // ANSI text
                buf = getClipboardText().getBytes(ClientConfig.supportedEncoding("Cp1252")); //$NON-NLS-1$
                break;

            case 2:
            case 3:
            case 8:
            case 9:
                throw new ProtocolException("Unsupported clipboard format: " + //$NON-NLS-1$
                    format);

            default:
                throw new ProtocolException("Unknown clipboard format: " + //$NON-NLS-1$
                    format);
            }
        }
        catch(ProtocolException pe)
        {
            throw pe;
        }
        catch(Exception ae)
        {
            buf = null;
        }
        catch(OutOfMemoryError oome)
        {
            buf = null;
        }

        if(buf == null)
        {
            // Send failed status if data formatting is null
            byte[] dfail = new byte[4];
            ByteUtil.putShort(dfail, 0, 5);
            ByteUtil.putShort(dfail, 2, 4);
            channel.writeBytes(dfail, 0, dfail.length);
            channel.flush();
            return;
        }

        int sourceLen = buf.length;

        byte[] packet = new byte[sourceLen + 10];
        ByteUtil.putShort(packet, 0, 5);
        ByteUtil.putShort(packet, 2, 0);
        ByteUtil.putShort(packet, 4, format);
        ByteUtil.putInt(packet, 6, sourceLen);
        System.arraycopy(buf, 0, packet, 10, sourceLen);

        int remaining = packet.length;
        int bufOffset = 0;

        // write in chunks of at most 1020 bytes
        while (remaining > 1020)
        {
            channel.writeBytes(packet, bufOffset, 1020);
            channel.flush();
            bufOffset += 1020;
            remaining -= 1020;
        }

        channel.writeBytes(packet, bufOffset, remaining);
        channel.flush();
        return;
    }

    /**
     * Get the current clipboard text with CRLF line ends and a trailing NUL
     */
    private String getClipboardText() throws UnsupportedFlavorException,
        IOException
    {
        try
        {
            Transferable xfer = clipboard.getContents(this);
            String text;
            synchronized (ClipboardObserver.clipboardLock)
            {
                text = (String) xfer.getTransferData(DataFlavor.stringFlavor);
            }
            StringBuffer expandedText = new StringBuffer(5 * text.length() / 4);
            char[] ctext = text.toCharArray();
            for (int i = 0; i < ctext.length; ++i)
            {
                if(ctext[i] == '\n' && (i <= 0 || ctext[i - 1] != '\r'))
                    expandedText.append("\r\n");
                else
                    expandedText.append(ctext[i]);
            }
            expandedText.append('\0');
            return expandedText.toString();
        }
        catch(OutOfMemoryError oome)
        {
            return "[ICA Client: " + oome + "]";
        }
    }
    
    /**
     * Copy the string into the clipboard
     */
    private void setClipboardText(String text)
    {
        if(lastText != null && lastText.equals(text))
            return;
        lastText = text;

        // Convert CRLF line ends to LF
        StringBuffer append = new StringBuffer(text.length());
        int startIndex = 0;
        int endIndex = 0;

        while (endIndex >= 0)
        {
            endIndex = text.indexOf("\r\n", startIndex); //$NON-NLS-1$
            if(endIndex < 0)
            {
                append.append(text.substring(startIndex));
            }
            else
            {
                append.append(text.substring(startIndex, endIndex));
            }
            startIndex = endIndex + 1;
        }
        text = append.toString();
        int textlen = text.length();

        if(textlen > 0
                && (((int) text.charAt(textlen - 1)) & 0xFFFF) == 0)
        {
            text = text.substring(0, textlen - 1);
        }

        StringSelection ss = new StringSelection(text);
        ignoreChange = true;
        setContents(ss,ss);
    }

    /**
     * Handle a Data Receive packet from the server
     */
    private final void handleDataReceive() throws IOException
    {
        pendingLength = 0;
        try
        {
            boolean fail = (channel.readShort() & 4) != 0;

            if(fail == false)
            {
                int format = channel.readShort();
                pendingLength = channel.readInt();
                if(pendingLength < 0)
                {
                    pendingLength = 0;
                    throw new ProtocolException("Invalid clipboard data length");
                }
                switch (format)
                {
                case 7: // OEM text
                    setClipboardText(readOemText(pendingLength));
                    break;

                case 1: // ANSI text
                    setClipboardText(readAnsiText(pendingLength));
                    break;

                case 13: // Unicode text
                    setClipboardText(readUnicodeText(pendingLength));
                    break;

                case 2:
                case 3:
                case 8:
                case 9:
                    throw new ProtocolException("Unsupported clipboard format");
                default:
                    throw new ProtocolException("Unknown clipboard format");
                }
            }
        }
        catch(OutOfMemoryError oome)
        {
            // Discard the data and return.
            discardData(pendingLength);
            return;
        }

        setState(ClipboardVirtualDriver.cST);
    }

    /*
     * Handle Clipboard specific vd events (no client events)
     */
    public void handleEvent(ClientEvent evt)
    {
    }

    /*
     * Handle profile changed event.
     */
    public final void onProfileChanged(ProfileSettings profile)
    {

    }

    private void discardData(int pendingLength2) throws IOException
    {
        channel.skipBytes(pendingLength2);
        pendingLength = 0;
    }

    /**
     * Read data in ANSI format and return it as a string
     */
    private final String readAnsiText(int length) throws IOException
    {
        byte[] ansitext = new byte[length];
        channel.readBytes(ansitext, 0, length);

        pendingLength = 0;
        String cp = ClientConfig.supportedEncoding("Cp1252"); //$NON-NLS-1$
        return new String(ansitext, cp);
    }

    /**
     * Read data in OEM format and return it as a string
     */
    private final String readOemText(int length) throws IOException
    {
        byte[] oemtext = new byte[length];
        channel.readBytes(oemtext, 0, length);
        pendingLength = 0;

        String cp = ClientConfig.supportedEncoding("Cp437"); //$NON-NLS-1$
        return new String(oemtext, cp);
    }

    /**
     * Read data in little endian Unicode and return it as a string
     */
    private final String readUnicodeText(int length) throws IOException
    {
        String charsetName = ClientConfig.supportedEncoding("UnicodeLittleUnmarked"); //$NON-NLS-1$

        if(charsetName != null)
        {
            byte[] unitext = new byte[length];
            channel.readBytes(unitext, 0, length);
            pendingLength = 0;
            return new String(unitext, charsetName);
        }
        else
        {
            char[] unitext = new char[length / 2];
            for (int i = 0; i < length; i += 2)
            {
                unitext[i / 2] = (char) channel.readShort();
                pendingLength -= 2;
            }
            return new String(unitext);
        }

    }

    /**
     * Returns the String used to represent line separators on the current
     * operating system. In System.getProperty("line.separator")
     * 
     * @return the line separator on the current system
     */
    private static String getLineSeparator()
    {
        try
        {
            return System.getProperty("line.separator", "\r\n");
        }
        catch(RuntimeException e)
        {
            return "\r\n";
        }
    }

}

/*
 * Bridges a remote audio channel to local playback. setWinstationDriver opens the channel, and
 * open() starts a thread whose run() loop reads one command byte at a time through
 * processNextCommand, consumes that command's fields and writes replies back on the same channel.
 * Play data goes through MuLawEncoder into an AudioInputBuffer that AudioPlayer.player reads from.
 * That buffer and the open counter are static, so all instances share one playback sink, guarded
 * by LockObject. setWinstationDriver must come before open(), and initialize before an unknown
 * command arrives, because the loop uses m_ChannelWire and m_ModuleContext.
 */
package com.pelvaro.client.module.vd.audio;

import com.pelvaro.client.DataUtil;
import com.pelvaro.client.ModuleContext;
import com.pelvaro.client.ModuleException;
import com.pelvaro.client.OutputBuffer;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.icaprofile.IniReader;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.wd.ChannelStream;
import com.pelvaro.client.module.wd.WinstationDriver;

import java.io.IOException;
import java.util.Date;

import sun.audio.AudioPlayer;

public class AudioVirtualDriver implements VirtualDriver, Runnable
{
    private static final String s_channelName = "CTXCAM ";
    private static final int s_iBandwidthQuota = 0;

    /**
     * Written by addInitResponseData as a short, ahead of a single byte.
     */
    private static final int s_iInitDataMarker = 0x7FF;

    private static final String s_strModuleName = "AudioVirtualDriver.class";
    private static final String s_strHostModuleName = "ICA";

    private static final Date s_DateModuleDate = new Date();

    // Size of the module.
    private static final int s_iModuleSize = 0;

    // Version of the module.
    private static final int s_iVERSION_L = 1;
    private static final int s_iVERSION_H = 1;

    /**
     * Passed unchanged to openChannel together with s_channelName.
     */
    private static final int s_iChannelFlags = 0x10000;

    /**
     * Values of the first byte of each incoming command, matched by the switch in
     * processNextCommand.
     */
    private static final int CMD_INITSTREAM = 0;
    private static final int CMD_START = 1;
    private static final int CMD_STOP = 2;
    private static final int CMD_PLAYDATA = 3;
    private static final int CMD_FLUSH = 4;
    private static final int CMD_QUERYFMTS = 5;

    /**
     * Opcodes that start the messages this driver sends back on the channel.
     */
    private static final int CMDREP_QUERYFMTS = 0x82;
    private static final int CMDREP_SETBUFSIZE = 0x80;

    /**
     * Sub-identifiers written after CMDREP_SETBUFSIZE; sendBufferSizes sends one message per
     * identifier.
     */
    private static final int BS_BUFSIZE = 1;
    private static final int BS_PLAYDATA = 2;

    private WinstationDriver m_WinstationDriver;
    private ModuleContext m_ModuleContext;
    private Thread    m_AudioThread;

    /**
     * Makes open and close run once per cycle, and ends the run loop once it is false.
     */
    private boolean   m_fOpen = false;

    private int m_encodingType;

    private ChannelStream m_ChannelWire;

    /**
     * Shared by all instances. close() sets it to null when the last instance closes, and
     * handleStart creates a new one if it is null, both under LockObject.
     */
    private static AudioInputBuffer m_AudioBuffer = null;

    /**
     * Number of instances that are currently open; it goes up in open() and down in close().
     */
    private static int m_iOpenCount;

    static Object LockObject = new Object();

    /**
     * Creates the buffer and starts the player once, at class load, so play data has a sink before
     * any start command.
     */
    static
    {
        m_AudioBuffer = null;

        m_AudioBuffer = new AudioInputBuffer();
        AudioPlayer.player.start(m_AudioBuffer);
    }

    public AudioVirtualDriver()
    {
    }

    public boolean setWinstationDriver(WinstationDriver wd) {
    	boolean fReturn = false;

        m_WinstationDriver = wd;

        // A null result means the channel could not be opened, and the method then returns false.
        m_ChannelWire = m_WinstationDriver.openChannel(s_channelName, s_iChannelFlags);

        if( m_ChannelWire != null) fReturn = true;

        return fReturn;
    }

    public int getChannelMask() {

    	int iChannelID = 0;

    	// One bit per channel number: channel 3 gives 1 << 3 = 8. Without a channel the mask is 0.
    	if( m_ChannelWire != null) iChannelID = 1 << m_ChannelWire.getChannelNumber();

    	return iChannelID;
    }

    public int getBandwidthQuota() {
        return s_iBandwidthQuota;
    }

    public void addInitResponseData(OutputBuffer buffer) {
    	
		DataUtil.writeShort(buffer, s_iInitDataMarker);
		buffer.write(1);

    }

    public void initialize(ModuleContext moduleContext, IniReader iniReader)
    throws ModuleException {

        m_ModuleContext = moduleContext;
    }

    private static synchronized void incrementOpenCount()
    {
        m_iOpenCount++;
    }

    /**
     * Returns true only when the count reaches zero. After two opens, the first close leaves 1 and
     * returns false; the second leaves 0 and returns true.
     */
    private static synchronized boolean decrementOpenCount()
    {
        if( --m_iOpenCount != 0) return false;
        return true;
    }

    public synchronized void open()
    {
        // Without this check a second open() would start a second reader thread and count this
        // instance twice.
        if( !m_fOpen) {
            m_fOpen = true;
            incrementOpenCount();
            m_AudioThread = new Thread(this);
            m_AudioThread.start();
        }
    }

    /**
     * Also reached from run() when the loop throws. Clearing m_fOpen makes the run loop stop after
     * its current command.
     */
    public synchronized void close()
    {
        if (m_fOpen) {
            m_fOpen = false;

            // The shared player is stopped only when the last driver closes
            synchronized (LockObject) {
                if( decrementOpenCount()) {
                    if( m_AudioBuffer != null) {
                        // Closing the buffer first releases any thread blocked in its read or
                        // write: write returns and read throws IOException.
                        m_AudioBuffer.close();
                        AudioPlayer.player.stop(m_AudioBuffer);
                        m_AudioBuffer = null;
                    }
                }
            }
        }
    }

    public int getModuleClass() {
        return 3;
    }

    public int getVersionL() {
        return s_iVERSION_L;
    }

    public int getVersionH() {
        return s_iVERSION_H;
    }

    public String getModuleName() {
        return s_strModuleName;
    }

    public String getHostModuleName() {
        return s_strHostModuleName;
    }

    public Date getModuleDate() {
        return s_DateModuleDate;
    }

    public int getModuleSize() {
        return s_iModuleSize;
    }

    public void checkClosed()
    {
    }

    public int getEncodingType() {
        return m_encodingType;
    }

    public void setEncodingType(int encodingType) {
        m_encodingType = encodingType;
    }

    public CapabilityList getCapabilityList() {
        return null;
    }

    public void setCapabilityList(CapabilityList capabilityList) {
    }

    /**
     * Runs on the thread started by open(). A false result from processNextCommand just ends the
     * thread, and only an exception that escapes it leads to close().
     */
    public void run() {

        boolean fLoop = true;

        try {
            while (m_fOpen && fLoop) {
                fLoop = processNextCommand();
            }
        }	catch (Exception e) {
            close();
        }
    }

    /**
     * Each positive size is sent as its own message (opcode, sub-identifier short, size short) and
     * flushed at once; a size of zero or less sends nothing. For example, sendBufferSizes(1, 0)
     * sends only the BS_BUFSIZE message.
     */
    private final void sendBufferSizes(int BufSize1, int BufSize2) throws IOException
    {
    	byte buffer[];

    	if( BufSize1 > 0) {

            OutputBuffer ucsBuffer = new OutputBuffer();

            ucsBuffer.write(CMDREP_SETBUFSIZE);
            DataUtil.writeShort(ucsBuffer, BS_BUFSIZE);
            DataUtil.writeShort(ucsBuffer, BufSize1);

            buffer = ucsBuffer.toByteArray();

            m_ChannelWire.writeBytes(buffer, 0, buffer.length);
            m_ChannelWire.flush();
    	}

    	if( BufSize2 > 0) {

            OutputBuffer ucsBuffer = new OutputBuffer();

            ucsBuffer.write(CMDREP_SETBUFSIZE);
            DataUtil.writeShort(ucsBuffer, BS_PLAYDATA);
            DataUtil.writeShort(ucsBuffer, BufSize2);

            buffer = ucsBuffer.toByteArray();

            m_ChannelWire.writeBytes(buffer, 0, buffer.length);
            m_ChannelWire.flush();
    	}

    }

    private final void handleInitStream() throws IOException
    {
        // Two fields of the command are read only to keep the stream in step; their values are
        // discarded.
        m_ChannelWire.readUInt8();
        m_ChannelWire.readUInt8();

        sendBufferSizes(64, 32);
    }

    private final void handleStart() throws IOException
    {
        m_ChannelWire.readUInt8();
        m_ChannelWire.readUInt16();
        m_ChannelWire.readUInt16();

        m_ChannelWire.readUInt8();

        m_ChannelWire.readUInt8();
        m_ChannelWire.readUInt8();
        m_ChannelWire.readUInt8();

        // Only the BS_BUFSIZE size is sent here, because the second argument is 0.
        sendBufferSizes(1, 0);

        // Recreates the sink if the last close removed it. Reset then drops any unplayed bytes
        // from an earlier stream.
        synchronized (LockObject) {
            if( m_AudioBuffer == null) {
                m_AudioBuffer = new AudioInputBuffer();
                AudioPlayer.player.start(m_AudioBuffer);
            }

            m_AudioBuffer.reset();
        }
    }

    private final void handleStop() throws IOException
    {
        // Stop only consumes its one field and leaves playback and the buffer untouched.
        m_ChannelWire.readUInt8();
    }

    private final void handlePlayAudio() throws IOException
    {
        new MuLawEncoder();

        m_ChannelWire.readUInt8();

        // The command byte, the stream byte, these two shorts and the 2 skipped bytes make 8
        // header bytes. iDataStart counts from the command byte, so a value of 12 skips a 4-byte
        // gap, and 8 or less skips nothing.
        int iDataStart = m_ChannelWire.readUInt16();
        int iDataSize  = m_ChannelWire.readUInt16();

        m_ChannelWire.skipBytes(2);

        if (iDataStart > 8) {
            iDataStart -= 8;
            m_ChannelWire.skipBytes(iDataStart);
        }

        // iDataSize comes from a 16-bit field, so it is 0 to 65535, and 0 yields an empty array.
        byte [] buffer = new byte[iDataSize];

        m_ChannelWire.readBytes(buffer, 0, iDataSize);

        byte b [] = MuLawEncoder.encodeMuLaw(buffer);
        AudioInputBuffer audioBuffer;
        // Only the reference is taken under the lock. The write, which can block until the player
        // frees space, happens outside it, so close() can still take LockObject and close the
        // buffer to release that write.
        synchronized (LockObject) {
            audioBuffer = m_AudioBuffer;
        }
        if (audioBuffer != null) audioBuffer.write(b);

        // This reply goes out only after the whole block is queued, so a full buffer holds back
        // the next request.
        sendBufferSizes(1, 2);
    }

    private final void handleQueryFormats() throws IOException
    {
        int iStreamID = m_ChannelWire.readUInt8();

        // The header is 6 bytes here (command, stream id, two shorts); as in handlePlayAudio, any
        // gap up to iDataStart is skipped.
        int iDataStart = m_ChannelWire.readUInt16();
        int iListSize  = m_ChannelWire.readUInt16();

        if (iDataStart > 6) {
            iDataStart -= 6;
            m_ChannelWire.skipBytes(iDataStart);
        }

        int [] fmtData1 = new int[iListSize];
        int [] fmtData2 = new int[iListSize];

        // Each list entry is two shorts. All of them are read so the next command starts at the
        // right byte.
        for (int i = 0; i < iListSize; i++) {
            fmtData1[i] = m_ChannelWire.readUInt16();
            fmtData2[i] = m_ChannelWire.readUInt16();
        }

        OutputBuffer ucsBuffer = new OutputBuffer();

        // The reply is fixed apart from the stream id it echoes: the four shorts after it do not
        // depend on the list that was received.
        ucsBuffer.write(CMDREP_QUERYFMTS);
        ucsBuffer.write(iStreamID);

        DataUtil.writeShort(ucsBuffer, 6);

        DataUtil.writeShort(ucsBuffer, 1);

        DataUtil.writeShort(ucsBuffer, 1);

        DataUtil.writeShort(ucsBuffer, 0);

        byte[] buffer = ucsBuffer.toByteArray();

        m_ChannelWire.writeBytes(buffer, 0, buffer.length);
        m_ChannelWire.flush();

        sendBufferSizes(1, 1);
    }

    /**
     * Flush only consumes its one field. Data already in the buffer keeps playing.
     */
    private final void handleFlush() throws IOException
    {
        m_ChannelWire.readUInt8();
    }

    /**
     * Returns false for an unknown command, which stops the reader loop. An IOException
     * also returns false, so reading stops.
     */
    public boolean processNextCommand() {
        try {
            // Blocks until the next command byte arrives. An IOException here or in a handler ends
            // the loop through the catch below.
            int iCommand = m_ChannelWire.readUInt8();
            switch (iCommand) {
                case CMD_INITSTREAM:
                    handleInitStream();
                    break;
                case CMD_START:
                    handleStart();
                    break;
                case CMD_STOP:
                    handleStop();
                    break;
                case CMD_PLAYDATA:
                    handlePlayAudio();
                    break;
                case CMD_FLUSH:
                    handleFlush();
                    break;
                case CMD_QUERYFMTS:
                    handleQueryFormats();
                    break;
                default:
                    System.out.println("ERROR: CAMVD 0x"+DataUtil.byteToHex((byte)iCommand));
                    // m_ModuleContext is set only by initialize, so initialize must have run
                    // before this line is reached.
                    m_ModuleContext.reportError(0x0f,"CAMVD 0x"+DataUtil.byteToHex((byte)iCommand));
                    return false;
            }
        }
        catch (IOException e) { return false;}

        return true;
    }
}

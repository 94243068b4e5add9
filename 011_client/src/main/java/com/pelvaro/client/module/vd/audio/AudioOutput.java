/*
 * Plays PCM data through a Java Sound SourceDataLine and tracks how much of it has been played.
 * open builds a format from a packed channel word, replaces any current line and starts the new
 * one. write hands each buffer to the line and records its frame count as one queue entry.
 * getPlayedFrames compares the line's frame position with that queue to count whole entries
 * played. The mutating and counting methods synchronize on this object, because a poll timer
 * thread calls getPlayedFrames while writes arrive on another thread.
 */
package com.pelvaro.client.module.vd.audio;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Audio output through a Java Sound source data line. 
 */
class AudioOutput
{
    /**
     * Entries counted before the last reopen; they are added once to the next getPlayedFrames
     * result and then reset.
     */
    private int carryFrames = 0;
    private int frameSize = 0;

    /**
     * Frame position up to which queue entries have already been counted and removed.
     */
    private int lastFramePosition = 0;

    /**
     * Running frame total of all writes since the last open, used in place of the line position
     * when no line is open.
     */
    private volatile int bytesQueued = 0;

    private SourceDataLine line;
    /**
     * One Integer frame count per write, oldest first.
     */
    private List frameQueue = new LinkedList();

    /**
     * Lazily resolved SourceDataLine class shared by all instances, used to build DataLine.Info.
     */
    static java.lang.Class sourceLineClass;

    // interface --------------------------------------------------------

    public final void configure(int format, int numChannels)
    {
        open(format, numChannels);        
    }

    public final synchronized void write(byte[] data, int offset, int length)
    {
        // Frames are whole multiples of frameSize, so 4096 bytes at a 4-byte frame gives 1024.
        // Before any successful open frameSize is 0, and the entry counts zero frames.
        int numFrames = (frameSize > 0) ? length / frameSize : 0;
        
        // Without an open line the data is dropped but still queued, so counting continues from
        // bytesQueued.
        if (line != null) {
            line.write(data, offset, length);
        }

        bytesQueued += numFrames;
        frameQueue.add(new Integer(numFrames));
    }

    public final synchronized void close()
    {
        if (line != null) {
            // drain blocks until the buffered data has played, so close can wait on the audio
            // device.
            line.drain();
            line.close();
            line = null;
        }
    }

    public final void stop() 
    {
        close();
    }

    public final boolean isFormatSupported(int format, int channels)
    {
        AudioFormat fmt = createFormat(format, channels); 

        if (fmt == null) {
            return false;
        }

        return AudioSystem.isLineSupported(new DataLine.Info(sourceLineClass == null ? (sourceLineClass = loadClass("javax.sound.sampled.SourceDataLine")) : sourceLineClass, fmt));
    }

    public final String getDriverName()
    {
        return "J2AudioVirtualDriver.class";
    }


    public final synchronized int getPlayedFrames()
    {
        // Uses the line's frame position when a line is open, and otherwise the frame total of the
        // writes made since the last open.
        int total = (line != null) ? line.getFramePosition() : bytesQueued;
        int esum = 0;
        int chunks = 0;

        // Entries are removed oldest first while their running total fits within diff, and a
        // partly played entry stays queued. E.g. with entries 100,100,100, lastFramePosition 0 and
        // position 250, two entries are removed, lastFramePosition becomes 200 and 2 is returned.
        int diff = total - lastFramePosition;

        for (ListIterator iterator = frameQueue.listIterator(); iterator.hasNext(); ) {
            int num = ((Integer)iterator.next()).intValue();
            
            if (esum + num > diff) {
                break;
            }

            iterator.remove();

            esum += num;
            chunks++;
        }

        lastFramePosition += esum;
        // The result counts queue entries, not frames, plus any carry from the last reopen.
        chunks += carryFrames;
        carryFrames = 0;

        return chunks;
    }

    // implementation ---------------------------------------------------

    private final synchronized void open(int format, int numChannels)
    {
        // close clears line, so the getPlayedFrames call below reads bytesQueued and counts the
        // entries written so far. That count is carried into the next report before the queue is
        // cleared.
        close();

        carryFrames = getPlayedFrames();

        if (frameQueue.size() > 0) {
            frameQueue.clear();
        }
        
        SourceDataLine l;
        AudioFormat fmt = createFormat(format, numChannels);

        // An unsupported format or a failed open leaves line null, so later writes are only
        // counted.
        if (fmt == null) {
            return;
        }

        DataLine.Info info;
        boolean supported = 
                    AudioSystem.isLineSupported(
                            (info = new DataLine.Info(
                                     sourceLineClass == null ? (sourceLineClass = loadClass("javax.sound.sampled.SourceDataLine")) : sourceLineClass, 
                                     fmt)));

        if (!supported) {
            return;
        }

        // Set before the line is opened, so write divides by this frame size even if opening then
        // fails.
        frameSize = fmt.getFrameSize();

        try {
            l = (SourceDataLine)AudioSystem.getLine(info);
            l.open(fmt);

        } catch (LineUnavailableException x) { 
            return; 
        }

        // Counters restart because a new line's frame position starts from zero.
        lastFramePosition = 0;
        bytesQueued = 0;

        l.start();
        this.line = l;
    }

    private static final AudioFormat createFormat(int format, int channels)
    {
        AudioFormat fmt;

        float sampleRate;
        int sampleSize;
        int numChannels;

        switch (format)
        {
            // PCM only
            case AudioVirtualDriver.AUDIO_FORMAT_LPCM:
                break;

            default: 
                return null;
        }

        // The channel word packs the format: bits 0-1 pick the rate, bit 8 picks 8 or 16 bits, and
        // bit 4 picks mono or stereo. E.g. 0x113 gives 44100 Hz, 16-bit, 2 channels.
        switch (channels & 0x03)
        {
            case 0x00: sampleRate =  8000.0f; break;
            case 0x01: sampleRate = 11025.0f; break;
            case 0x02: sampleRate = 22050.0f; break;
            case 0x03: sampleRate = 44100.0f; break;
            default:   sampleRate = -1.0f; break;
        }


        switch (channels & 0x100)
        {
            case (0<<8): sampleSize = 8; break;
            case (1<<8): sampleSize = 16; break;
            default:  sampleSize = -1; break;
        }

        numChannels = ((channels & 0x10) >> 4) + 1;        
               
        // 8-bit samples are unsigned and 16-bit samples are signed; both are little-endian.
        fmt = new AudioFormat(sampleRate, 
                sampleSize, 
                numChannels, 
                sampleSize != 8, //signedness, 
                false); // endian-ness bit
    
        return fmt;
    }
    
    static Class loadClass(String className)
    {
        try {
            // A missing class becomes a NoClassDefFoundError, so callers handle no checked
            // exception.
            return java.lang.Class.forName(className);
        } 
        catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
}

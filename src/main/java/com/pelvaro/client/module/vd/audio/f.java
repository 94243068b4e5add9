/*
 * Plays sound through a JavaSound SourceDataLine. configure closes any current line and opens a
 * new one for the format that buildFormat derives from the type and options bits. write hands
 * bytes to the open line, and flush and stop drain and close it. When the type is not 1, the line
 * is not supported or it cannot be opened, line stays null and writes are dropped without error.
 * supports checks the same derived format against AudioSystem without opening anything.
 */
package com.pelvaro.client.module.vd.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

class f implements AudioBackend {

    private static final String NAME_TAG = "J2AudioVirtualDriver.class";
    /**
     * Null when no line is open; write, flush and open all test it.
     */
    private SourceDataLine line;

    public final void configure(int mode, int options)
    {
        open(mode, options);
    }

    public final void write(byte[] data, int offset, int length)
    {
        if (line != null) {
            line.write(data, offset, length);
        }
    }
    
    /**
     * Drains and closes the current line, if any.
     */
    public final void flush()
    {
        if (line != null) {
            line.drain();
            line.close();
            line = null;
        }
    }
    
    public final void stop()
    {
        flush();
    }
    
    public final boolean supports(int type, int options)
    {
        AudioFormat format = buildFormat(type, options);
        if (format == null) {
            return false;
        }
        
        return AudioSystem.isLineSupported(
                new DataLine.Info(
                dataLineClass == null 
                ? (dataLineClass = loadClass("javax.sound.sampled.SourceDataLine"))
                : dataLineClass, format));
    }

    public final String getName()
    {
        return NAME_TAG;
    }

    private final void open(int mode, int options)
    {
        // Closes the earlier line first, so at most one line is open.
        this.flush(); // close any previously opened line
        
        AudioFormat format = buildFormat(mode, options);
        if (format == null) {
            return;
        }
        DataLine.Info dli = new DataLine.Info(
                dataLineClass == null ? 
            (dataLineClass = loadClass("javax.sound.sampled.SourceDataLine")) : 
            dataLineClass, format);
        if (!AudioSystem.isLineSupported(dli)) {
            return;
        }
        
        SourceDataLine sdl = null;
        try {
            sdl = (SourceDataLine) AudioSystem.getLine(dli);
            sdl.open(format);
        } catch (LineUnavailableException lue) {
            // A line that cannot be opened leaves line null, so later writes are ignored.
            return;
        }
        sdl.start();
        this.line = sdl;
    }

    /**
     * The low two bits of info pick the rate, bit 0x100 selects 16-bit samples and bit 0x10 adds a
     * second channel; info 0x113 gives 44100 Hz, 16-bit, stereo. 8-bit samples are unsigned,
     * 16-bit ones signed, and both are little-endian.
     */
    private final static AudioFormat buildFormat(int type, int info) {
        if (type != 1) {
            return null;
        }

        float sampleRate;
        int rate = info & 3;

        sampleRate = (rate == 0 ? 8000F
                : rate == 1 ? 11025F
                : rate == 2 ? 22050F
                : rate == 3 ? 44100F
                : -1F);

        int sampleSize;
        int size = info & 256;

        sampleSize = (size == 0 ? 8
                : size == 256 ? 16
                : -1);

        int channels = 1 + ((info & 16) >> 4);

        boolean signed = sampleSize != 8;
        boolean bigEndian = false;

        return new AudioFormat(sampleRate, sampleSize, channels, signed, bigEndian);
    }
    /**
     * SourceDataLine class, looked up once on the first call to supports or open.
     */
    static Class dataLineClass;

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException cnfe) {
            // A missing class is rethrown as NoClassDefFoundError carrying the same message.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}

package com.pelvaro.client.module;

/**
 * Sequential reader over a byte stream: every read consumes bytes at the current position, so
 * calls must follow the order in which the data was laid out. It also declares writeBytes and
 * writeByte. Every read and write may throw IOException; available() does not.
 */
public interface DataSource
{
    /**
     * @return read the byte at the current position in the stream.
     */
    byte    readByte() throws java.io.IOException;
    
    /**
     * @param aBytes fill the <code>DataWriter</code> with data from this byte array.
     * @param anOffset offset start for copy from byte array. 
     * @param aLength number of bytes to copy into the <code>DataWriter</code>.
     */
    void writeBytes(byte[] aBytes, int anOffset, int aLength) throws java.io.IOException;
    

    /**
     * @param anOffset fill a single byte into the <code>DataWriter</code> from an integer 
     *  starting at anOffset.
     */
    void writeByte(int anOffset) throws java.io.IOException;
    
    /**
     * @return read the 32 bits at the current position in the stream.
     */
    int     readInt() throws java.io.IOException;
    
    /**
     * @return read the 16 bits in network byte order, at the current position in the stream.
     */
    int     readShort() throws java.io.IOException;
    
    /**
     * @return read the 8 bits at the current position in the stream.
     */
    int     readUnsignedByte() throws java.io.IOException;
    
    /**
     * @return read the 32 bits at the current position in the stream.
     */
    int     readLong() throws java.io.IOException;
    
    /**
     * @return read the char at the current position in the stream.
     */
    int     readChar() throws java.io.IOException;
    
    /**
     * @return read the boolean at the current position in the stream.
     */
    int  readBoolean() throws java.io.IOException;

    /**
     * @return read the String at the current position in the stream.  The size of next string is also read.
     * @param aByteTranslation tells the <code>DataReader</code> how to do ASCII to Unicode translations for this string. 
     * @param aByteCount - the byte count for this string.
     */
    String  readString(int aByteTranslation, int aByteCount) throws java.io.IOException;
    
    /**
     * @return the number of bytes available in the stream
     */
    int available();
}

package com.pelvaro.client.module.vd.thinwire.two;

import java.io.InputStream;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;

/** Common interface for different image decoder implementations. */
interface ImageDecoder
{
    /** Supported image formats */
    public static final int FORMAT_JPEG = 0;
    /**
     * These values index ImageIoDecoder's reader table. Its support check accepts only FORMAT_JPEG
     * through FORMAT_PNG, so the values must stay 0 to 2.
     */
    public static final int FORMAT_GIF = 1;
    public static final int FORMAT_PNG = 2;
    /**
     * This shares FORMAT_PNG's value, so it selects the same reader and passes the same checks.
     */
    public static final int FORMAT_PNG_ALT = 2;
    
    /**
     * Check if the given format is supported by this decoder.
     * 
     * @param format one of the "FORMAT_*" constants
     * @return true if decoder supports format
     */
    boolean isSupported(int format);
    
    /**
     * Decode an image from a byte array.
     * 
     * @param format of the given image
     * @param data to be decoded
     * @param full24bit create a 24-bit image, else reduce each component to 5 bits
     * @return the image a Bitmap object, or null on failure
     * @throws UnsupportedOperationException when not supported
     */
    Bitmap decodeBytes(int format, byte[] data, boolean full24bit)
        throws UnsupportedOperationException;
    
    /**
     * Decode an image from an abstract byte source.
     * 
     * @param format of the given image
     * @param in data to be decoded
     * @param full24bit create a 24-bit image, else reduce each component to 5 bits
     * @return the image a Bitmap object, or null on failure
     * @throws UnsupportedOperationException when not supported
     */
    Bitmap decodeByteSource(int format, BufferReader in, boolean full24bit)
        throws UnsupportedOperationException;
    
    /**
     * Decode an image from a Java stream.
     * 
     * @param format of the given image
     * @param in data to be decoded
     * @param full24bit create a 24-bit image, else reduce each component to 5 bits
     * @return the image a Bitmap object, or null on failure
     * @throws UnsupportedOperationException when not supported
     */
    Bitmap decodeStream(int format, InputStream in, boolean full24bit)
        throws UnsupportedOperationException;
    
    /**
     * General catch-all version taking the data in any acceptable form.
     * 
     * @param format of the given image
     * @param data to be decoded
     * @param full24bit create a 24-bit image, else reduce each component to 5 bits
     * @return the image a Bitmap object, or null on failure
     * @throws UnsupportedOperationException when unsupported data type or other problem
     */
    Bitmap decodeObject(int format, Object data, boolean full24bit)
        throws UnsupportedOperationException;
}

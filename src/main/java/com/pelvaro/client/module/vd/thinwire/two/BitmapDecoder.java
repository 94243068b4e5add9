package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

/**
 * A decoder for bitmap data in the thinwire two protocol
 */
public abstract class BitmapDecoder
{
    /** Raw bitmap type */
    public static final int TYPE_RAW = 0;
    /** 1bpp bitmap type */
    public static final int TYPE_RLE1 = 1;
    /** 4bpp bitmap type */
    public static final int TYPE_RLE4 = 2;
    /** 8bpp bitmap type */
    public static final int TYPE_RLE8 = 3;

    private static final ImageDecoder jpegDecoder;

    static 
    {
        ImageDecoder decoder = null;
        
        if (PlatformInfo.hasImageIoSupport()) {
            try {
                decoder = (ImageDecoder)(Class.forName("com.pelvaro.client.module.vd.thinwire.two.ImageIoDecoder").newInstance());
            } catch (Throwable t) {}
        }
        jpegDecoder = decoder;
    }

    /**
     * Determine whether the specified decoder is for a byte indexed bitmap format
     * @param decoderType one of the DECODER_XXX constants.
     */
    public static boolean isSmallFormat(int decoderType)
    {
        return decoderType < DECODER_16BPP;
    }

    public static final int DECODER_RAW = 0;		// raw bitmap
    public static final int DECODER_1BPP = 1;       // 1 bit per pixel index format
    public static final int DECODER_4BPP = 2;       // 4 bit per pixel index format
    public static final int DECODER_8BPP = 3;		// 8 bit per pixel index format
    public static final int DECODER_16BPP = 4;		// 16 bit per pixel colour
    public static final int DECODER_24BPP = 5;		// 24 bit per pixel colour
    public static final int DECODER_JPEG = 6;		// JPEG data
    public static final int DECODER_RESERVED = 7;	// unused

    /**
     * Decode a run-encoded bitmap image to byte pixels
     * @param decoderType one of the DECODER_XXX constants
     * @param width the image width
     * @param height the image height
     * @param stream the Order reader
     * @param pixels the byte array to receive the image
     * @throws IOException if an error occurs
     */
    public static final void decodeBytes(int decoderType, int width, int height, OrderReader stream, byte[] pixels) throws IOException
    {
        DecoderBase.decodeByteSized(decoderType, width, height, stream, pixels);
    }

    /**
     * Decode a run-encoded bitmap image to integer pixels
     * @param decoderType one of the DECODER_XXX constants
     * @param width the image width
     * @param height the image height
     * @param stream the Order reader
     * @param pixels the int array to receive the image
     * @throws IOException if an error occurs
     */
    public static final void decodeInts(int decoderType, int width, int height, OrderReader stream, int[] pixels) throws IOException
    {
        DecoderBase.decodeIntSized(decoderType, width, height, stream, pixels, false);
    }

    /**
     * Decode a run-encoded bitmap image to integer pixels, with the inverted flag set
     * @param decoderType one of the DECODER_XXX constants
     * @param width the image width
     * @param height the image height
     * @param stream the Order reader
     * @param pixels the int array to receive the image
     * @throws IOException if an error occurs
     */
    public static final void decodeIntsInverted(int decoderType, int width, int height, OrderReader stream, int[] pixels) throws IOException
    {
        DecoderBase.decodeIntSized(decoderType, width, height, stream, pixels, true);
    }

    /**
     * Decode a raw bitmap image to integer pixels
     * @param decoderType one of the DECODER_XXX constants
     * @param width the image width
     * @param height the image height
     * @param stream the Order reader
     * @param pixels the int array to receive the image
     * @throws IOException if an error occurs, or the format is not supported
     */
    public static final void decodeRawInts(int decoderType, int width, int height, OrderReader stream, int[] pixels) throws IOException
    {
        int count = width * height;
        switch (decoderType) {
            case DECODER_16BPP:
                for  (int i = 0; i < count; i++) {
                    pixels[i] = stream.readRgb565();
                }
                break;
            case DECODER_24BPP:
                for  (int i = 0; i < count; i++) {
                    pixels[i] = stream.readBgr();
                }
                break;
            default:
                throw new ProtocolException("Unsupported raw image format");
        }
    }

    /**
     * Unpack a raw packed bitmap image into discrete bytes
     * @param decoderType one of the DECODER_XXX constants
     * @param width the image width
     * @param height the image height
     * @param stream the Order reader
     * @param pixels the byte array to receive the image
     * @throws IOException if an error occurs, or the format is not supported
     */
    public static final void unpackRawBytes(int decoderType, int width, int height, OrderReader stream, byte[] pixels) throws IOException
    {
        int bitsPerPixel;
        switch (decoderType) {
            case TYPE_RLE1:
                bitsPerPixel = 1;
                break;
            case TYPE_RLE4:
                bitsPerPixel = 4;
                break;
            case TYPE_RLE8:
                stream.readBytes(pixels, 0, width * height);
                return;
            case TYPE_RAW:
            default:
                throw new ProtocolException("Unsupported raw image format");
        }
        int pixelsPerByte = (8 / bitsPerPixel);
        int bytesPerRow = (width + pixelsPerByte - 1) / pixelsPerByte;
        int bitShift = 8 - bitsPerPixel;
        int pixelMask = (1 << bitsPerPixel) - 1;
        int partialPixelCount = (width & (pixelsPerByte - 1));
        int outPos = 0;

        for  (int y = 0; y < height; y++) {
            int x = bytesPerRow;
            while (x-- > 0) {
                int packedPixels = stream.readUnsignedByte();
                if (x == 0 && partialPixelCount != 0) {
                    for  (int i = 0; i < partialPixelCount; i++) {
                        pixels[outPos++] = (byte)((packedPixels >> bitShift) & pixelMask);
                        packedPixels = packedPixels << bitsPerPixel;
                    }
                }
                else {
                    switch (bitsPerPixel) {
                        case 1:
                            pixels[outPos++] = (byte)((packedPixels >> bitShift) & pixelMask);
                            packedPixels = packedPixels << bitsPerPixel;
                            pixels[outPos++] = (byte)((packedPixels >> bitShift) & pixelMask);
                            packedPixels = packedPixels << bitsPerPixel;
                            pixels[outPos++] = (byte)((packedPixels >> bitShift) & pixelMask);
                            packedPixels = packedPixels << bitsPerPixel;
                            pixels[outPos++] = (byte)((packedPixels >> bitShift) & pixelMask);
                            packedPixels = packedPixels << bitsPerPixel;
                            pixels[outPos++] = (byte)((packedPixels >> bitShift) & pixelMask);
                            packedPixels = packedPixels << bitsPerPixel;
                            pixels[outPos++] = (byte)((packedPixels >> bitShift) & pixelMask);
                            packedPixels = packedPixels << bitsPerPixel;
                            // fall through
                        case 4:
                            pixels[outPos++] = (byte)((packedPixels >> bitShift) & pixelMask);
                            packedPixels = packedPixels << bitsPerPixel;
                            pixels[outPos++] = (byte)((packedPixels >> bitShift) & pixelMask);
                            packedPixels = packedPixels << bitsPerPixel;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Use the jpegDecoder to decompress a JPEG stream into a bitmap object
     * @param decoderType one of the DECODER_XXX constants
     * @param stream Order reader containing the JPEG stream
     * @return Bitmap object containing the JPEG image
     * @throws IOException if an error occured during decompression
     */
    public static final Bitmap decompressJpeg(int decoderType, OrderReader stream) throws IOException
    {
        if (stream instanceof BufferReader) {
            return jpegDecoder.decodeByteSource(0, (BufferReader)stream, decoderType != 4);
        }
        else {
            System.out.println("decompressJpeg called with non CacheStream TwTwoReadStream"); // shouldnt happen!
            byte[] data0 = new byte[stream.available()];
            stream.readBytes(data0, 0, data0.length);
            return jpegDecoder.decodeBytes(0, data0, decoderType != 4);
        }
    }

    /**
     * Use jpegDecoder to decode a JPEG stream
     * @param decoderType one of the DECODER_XXX constants
     * @param jpegInput the java.io stream containing the JPEG image
     * @return A bitmap object representing the image
     * @throws IOException when an IO error occurs, or when the jpeg data is invalid
     */
    public static final Bitmap decodeJpegStream(int decoderType, InputStream jpegInput) throws IOException
    {
        return jpegDecoder.decodeStream(0, jpegInput, decoderType != 4);
    }

    /**
     * Use jpegDecoder to decode a platform specific image object
     * @param decoderType one of the DECODER_XXX constants
     * @param imageObject the platform specific image object
     * @return A bitmap object representing the image
     * @throws IOException when an IO error occurs, or when the jpeg data is invalid
     */
    public static final Bitmap decodeJpegObject(int decoderType, Object imageObject) throws IOException
    {
        return jpegDecoder.decodeObject(0, imageObject, decoderType != 4);
    }

    /**
     * Use jpegDecoder to decode a platform specific image object in raw mode
     * @param imageObject the platform specific image object
     * @return A bitmap object representing the image
     */
    public static final Bitmap decodeJpegRaw(Object imageObject) throws IOException
    {
        return jpegDecoder.decodeObject(1, imageObject, true);
    }
}

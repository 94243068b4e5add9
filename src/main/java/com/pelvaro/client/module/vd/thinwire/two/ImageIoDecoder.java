package com.pelvaro.client.module.vd.thinwire.two;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.IndexedRaster;
import com.pelvaro.client.module.vd.thinwire.bitmap.RasterBase;

/** Java image decoder implementation built on JavaSE <code>javax.imageio</code> classes. */
class ImageIoDecoder implements ImageDecoder
{
    // Reader providers for each format
    private static final ImageReaderSpi[] readerProviders;
    
    // Grayscale conversion tables
    // Either expanding to 888 or reduced to 5 bits per component
    private static final int[] grayExpanded;
    private static final int[] grayCompact;
    
    // Load the image readers and initialise colour tables
    static
    {
        // The array is indexed by the FORMAT_* constants, so its length must cover FORMAT_PNG. A
        // format with no registered reader is left null here.
        readerProviders = new ImageReaderSpi[3];
        readerProviders[FORMAT_JPEG] = findProvider("jpeg");
        readerProviders[FORMAT_GIF] = findProvider("gif");
        readerProviders[FORMAT_PNG] = findProvider("png");
        
        grayExpanded = new int[256];
        grayCompact = new int[256];
        for (int i = 0; i < 256; ++i)
        {
            int gray = (i | (i << 8) | (i << 16)); // Just repeated value
            grayExpanded[i] = gray;
            // Each byte keeps its top 5 bits and refills its low 3 bits from its own top 3 bits,
            // without carrying into the next byte. For example, 0x84 stays 0x84, 0x0f becomes
            // 0x08, and 0xff stays 0xff.
            grayCompact[i] = gray & 0xf8f8f8 | (gray & 0xe0e0e0) >> 5;
        }
    }
    
    // Find an available decoder for the given format
    private static ImageReaderSpi findProvider(String name)
    {
        Iterator readers = ImageIO.getImageReadersByFormatName(name);
        // Only the first registered reader for the format is used. With none registered, the
        // result is null.
        return readers.hasNext() ? ((ImageReader)readers.next()).getOriginatingProvider() : null;
    }
    
    // Obtain a reader for the given format
    private static ImageReader createReader(int format)
        throws UnsupportedOperationException
    {
        // An out-of-range format raises the index exception, and a null provider raises the null
        // exception. Both, like a failed reader creation, are reported as unsupported.
        try // Index and null exceptions converted to unsupported.
        {   return readerProviders[format].createReaderInstance();}
        catch (ArrayIndexOutOfBoundsException e)
        {   throw new UnsupportedOperationException("Unknown image format");}
        catch (NullPointerException e)
        {   throw new UnsupportedOperationException("Unsupported image format");}
        catch (IOException e)
        {   throw new UnsupportedOperationException("Unsupported image format");}
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    /** @see ImageDecoder#isSupported */
    public boolean isSupported(int format)
    {
        // The range test runs first, so the provider array is never indexed out of bounds.
        return format >= FORMAT_JPEG && format <= FORMAT_PNG && readerProviders[format] != null;
    }
    
    /** @see ImageDecoder#decodeBytes */
    public Bitmap decodeBytes(int format, byte[] data, boolean full24bit)
        throws UnsupportedOperationException
    {
        return decodeStream(format, new ByteArrayInputStream(data), full24bit);
    }
    
    /** @see ImageDecoder#decodeByteSource */
    public Bitmap decodeByteSource(int format, BufferReader in, boolean full24bit)
        throws UnsupportedOperationException
    {
        return decodeImage(format, new BufferImageStream(in), full24bit);
    }
    
    /** @see ImageDecoder#decodeStream */
    public Bitmap decodeStream(int format, InputStream in, boolean full24bit)
        throws UnsupportedOperationException
    {
        // The memory cache allows the reader to seek backwards on a forward-only stream.
        return decodeImage(format, new MemoryCacheImageInputStream(in), full24bit);
    }
    
    /** @see ImageDecoder#decodeObject */
    public Bitmap decodeObject(int format, Object data, boolean full24bit)
        throws UnsupportedOperationException
    {
        if (data instanceof byte[])
        {   return decodeBytes(format, (byte[])data, full24bit);}
        if (data instanceof InputStream)
        {   return decodeStream(format, (InputStream)data, full24bit);}
        if (data instanceof ImageInputStream)
        {   return decodeImage(format, (ImageInputStream)data, full24bit);}
        else
        {   throw new UnsupportedOperationException("Unknown data type");}
    }
    
    // Use the javax.imageio package to perform the decode from an ImageInputStream
    private Bitmap decodeImage(int format, ImageInputStream in, boolean full24bit)
        throws UnsupportedOperationException
    {
        // Prepare image reader for the input stream
        ImageReader reader = createReader(format);
        // False means not seek-forward-only, which the memory-cached stream supports.
        reader.setInput(in, false); // Seeking backwards is allowed
        
        // An IOException from here on gives null. The finally block still resets and disposes the
        // reader.
        try
        {
            // Decode the first image in the stream
            BufferedImage image = reader.read(0);
            
            // Read how the image was encoded
            int width = image.getWidth();
            int height = image.getHeight();
            Raster raster = image.getRaster();
            ColorModel colorModel = image.getColorModel();
            DataBuffer dataBuffer = raster.getDataBuffer();
            // The raster, colour model and data buffer are all taken before flush, and only those
            // are used afterwards.
            image.flush();
            
            int[] bandOffsets = null;
            Object data;
            // Get access to the binary data
            if (dataBuffer instanceof DataBufferByte)
            {
                // Get direct access to the data and (possibly) indices
                SampleModel sampleModel = raster.getSampleModel();
                // This is the buffer's own bank array. For binary images it holds packed indices,
                // not one byte per pixel.
                data = ((DataBufferByte)dataBuffer).getData();
                // bandOffsets stays null for any other sample model. The 3-byte BGR path
                // dereferences it.
                if (sampleModel instanceof ComponentSampleModel)
                {   bandOffsets = ((ComponentSampleModel)sampleModel).getBandOffsets();}
            }
            else
            {
                // Copy the pixel data out of the raster
                data = raster.getDataElements(0, 0, width, height, null);
            }
            
            // Convert from this data to a bitmap matching the format (>=8bpp)
            switch (image.getType())
            {
            // Only these image types are converted. Any other type, for example TYPE_INT_RGB,
            // falls out of the switch and gives null.
            case BufferedImage.TYPE_3BYTE_BGR:
                return toTrueColorBitmap(width, height, (byte[])data, bandOffsets, full24bit);
            case BufferedImage.TYPE_BYTE_GRAY:
                return toByteBitmap(width, height, (byte[])data, full24bit);
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_INDEXED:
                return toPaletteBitmap(width, height, (byte[])data, (IndexColorModel)colorModel);
            }
            
            // Didn't match any known format
            return null;
        }
        catch (IOException e)
        {   return null;}
        finally
        {
            // This runs on every path, including a failed cast or read. The reader is reset before
            // it is disposed.
            reader.reset();  // Release references
            reader.dispose(); // Release resources
        }
    }
    
    // Create an 8.8.8 true-color Bitmap from an 8.8.8 encoded bitmap
    private RasterBase toTrueColorBitmap(int width, int height, byte[] data, int[] offsets, boolean full24bit)
    {
        // Common setup regardless of bitmap details
        int[] pixels = new int[width * height];
        int pixelCount = pixels.length;
        // Green and blue are read relative to red. For BGR band offsets {2,1,0}, red starts at
        // byte 2, green is -1 and blue is -2. The stride of 3 assumes unpadded rows.
        int green = offsets[1] - offsets[0];
        int blue = offsets[2] - offsets[0];
        
        // With full24bit each component is copied as is. Otherwise a component is cut to 5 bits
        // and its top 3 bits are repeated below, so 0xA8 becomes 0xAD, and 0x00 and 0xFF are
        // unchanged.
        if (full24bit)
        {
            // Full color, so just convert RGB -> RGB
            for (int i = 0, j = offsets[0]; i < pixelCount; ++i, j += 3)
            {   pixels[i] = ((data[j] & 0xff) << 16) | ((data[j + green] & 0xff) << 8) | (data[j + blue] & 0xff);}
        }
        else
        {
            // Reduced colour requested, so reduce each component to 5-bits, then expand to full 8.
            for (int i = 0, j = offsets[0]; i < pixelCount; ++i, j += 3)
            {
                // Reduce components to 5-bits
                int r = data[j] & 0xf8;
                int g = data[j + green] & 0xf8;
                int b = data[j + blue] & 0xf8;
                // Expand 5-bit components to full 8-bits
                // (This means bottom 3 bits are copied from top 3 bits)
                pixels[i] = ((r | (r >> 5)) << 16) | ((g | (g >> 5)) << 8) | (b | (b >> 5));
            }
        }
        
        // Create the Bitmap to return it
        return RasterBase.wrap(width, height, pixels);
    }
    
    // Create an indexed Bitmap from 8-bit grayscale data
    private IndexedRaster toByteBitmap(int width, int height, byte[] data, boolean full24bit)
    {
        // 8-bit gray data in, so just copy and use grayscale conversion table
        byte[] pixels = new byte[width * height];
        // One byte per pixel with no row padding is assumed. The copy throws if data is shorter
        // than width*height.
        System.arraycopy(data, 0, pixels, 0, pixels.length);
        // A gray value is used directly as the table index, expanded or 5-bit reduced according to
        // full24bit.
        return IndexedRaster.ofBytesWithInts(width, height, pixels, (full24bit ? grayExpanded : grayCompact));
    }
    
    // Create an indexed Bitmap from an indexed bitmap of any size
    private IndexedRaster toPaletteBitmap(int width, int height, byte[] data, IndexColorModel colorModel)
    {
        // Expected to have <=256 entries in the color table
        byte[] pixels = new byte[width * height];
        
        // If 8-bit data then just copy
        int pixelSize = colorModel.getPixelSize();
        if (pixelSize == 8)
        {   System.arraycopy(data, 0, pixels, 0, pixels.length);}
        else
        {
            // Otherwise unpack the indexes
            int shift = 8 - pixelSize;
            // Indices are packed most significant first, and shift selects the top pixel of a
            // byte. The arithmetic assumes pixelSize is 1, 2 or 4, giving 8, 4 or 2 pixels per
            // byte.
            int mod = 8 / pixelSize;
            int mask = (1 << pixelSize) - 1;
            // Rows are byte aligned. For width 10 at 1 bit, inPitch is 2 bytes and total is 10 & 7
            // = 2 pixels in the last byte.
            int inPitch = (width + mod - 1) / mod;
            // The & works as a remainder only because mod is a power of two. Zero means the row
            // fills its last byte exactly.
            int total = width & (mod - 1);
            for (int y = 0; y < height; ++y)
            {
                int src;
                int out = width * y;
                int col = inPitch;
                for (src = y * inPitch; col-- > 0; /**/)
                {
                    // The byte is sign-extended, but the mask drops the extra high bits.
                    int bits = data[src++];
                    // Only the valid pixels of a partial last byte are written, so out never runs
                    // into the next row.
                    if (col == 0 && total != 0)
                    {
                        // Handle end-tail if incomplete
                        for (int i = 0; i < total; ++i)
                        {
                            pixels[out++] = (byte)((bits >> shift) & mask);
                            bits <<= pixelSize;
                        }
                    }
                    else
                    {
                        // Output entire byte, specialise for when bits divide by bytes
                        switch (pixelSize)
                        {
                        // The cases fall through: 1 bit emits 4+2+2 = 8 pixels, 2 bits emits 4,
                        // and 4 bits emits 2.
                        case 1:
                            pixels[out++] = (byte)((bits >> shift) & mask); 
                            bits <<= pixelSize;
                            pixels[out++] = (byte)((bits >> shift) & mask); 
                            bits <<= pixelSize;
                            pixels[out++] = (byte)((bits >> shift) & mask); 
                            bits <<= pixelSize;
                            pixels[out++] = (byte)((bits >> shift) & mask); 
                            bits <<= pixelSize;
                            // Fall through
                        case 2:
                            pixels[out++] = (byte)((bits >> shift) & mask); 
                            bits <<= pixelSize;
                            pixels[out++] = (byte)((bits >> shift) & mask); 
                            bits <<= pixelSize;
                            // Fall through
                        case 4:
                            pixels[out++] = (byte)((bits >> shift) & mask); 
                            bits <<= pixelSize;
                            pixels[out++] = (byte)((bits >> shift) & mask); 
                        }
                    }
                }
            }
        }
        
        // Need int color table to create the bitmap
        int mapSize = colorModel.getMapSize();
        // Alpha is dropped and each entry becomes 0xRRGGBB. The table has getMapSize entries,
        // which may be fewer than 256.
        int[] map = new int[mapSize];
        for (int i = 0; i < mapSize; ++i)
        {   map[i] = (colorModel.getRed(i) << 16) | (colorModel.getGreen(i) << 8) | colorModel.getBlue(i);}
        
        // Create the bitmap from the data and color table
        return IndexedRaster.ofBytesWithInts(width, height, pixels, map);
    }
}

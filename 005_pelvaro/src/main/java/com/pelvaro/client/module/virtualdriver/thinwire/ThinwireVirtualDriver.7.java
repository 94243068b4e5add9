package com.pelvaro.client.module.virtualdriver.thinwire;

import com.pelvaro.client.TimerUser;
import com.pelvaro.client.Ui.Paintable;
import com.pelvaro.client.UiResources;
import com.pelvaro.client.module.InputChannel;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.winstation.ModeChangeListener;
import com.pelvaro.client.module.winstation.VirtualChannel;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageProducer;
import java.io.IOException;

public final class ThinwireVirtualDriver implements VirtualDriver, Paintable, MouseListener, MouseMotionListener, Runnable, ImageProducer, TimerUser, UiResources, ModeChangeListener, KeyListener
{
    private int stride = 1, screenHeight = 1;
    private VirtualChannel orderStream;
    byte frameBuffer[];

    private boolean dirty;
    private int code, cursorY;
    private byte bitmapBuffer[] = new byte[7232];
    byte cacheData[];

    private static int instanceCount;
    private static int nextId;
    private byte planeScratch[] = new byte[256];
    private static final byte byteValueTable[];
    private byte lastByte, originY;
    private byte curByte;
    byte maskBuffer[] = new byte[8];
    Rectangle screenBounds = new Rectangle(0, 0, 1280, 1024);

    private void expandBitmap(byte bitmap[], int offset, int stride, Rectangle bounds, byte uncompressed[])
    {
        byte patternA = originY, patternB = lastByte;


        if(stride << 3 == bounds.width && bounds.x == 0){
            int height = bounds.height * stride;
            int srcPos = offset + bounds.y * stride;
            int dstPos = 0;
            for(; height >= 4; height -= 4){
                expandBits(bitmap[srcPos++], uncompressed, dstPos, patternB, patternA);
                expandBits(bitmap[srcPos++], uncompressed, dstPos + 8, patternB, patternA);
                expandBits(bitmap[srcPos++], uncompressed, dstPos + 16, patternB, patternA);
                expandBits(bitmap[srcPos++], uncompressed, dstPos + 24, patternB, patternA);
                dstPos += 32;
            }

            while(height-- > 0){
                expandBits(bitmap[srcPos++], uncompressed, dstPos, patternB, patternA);
                dstPos += 8;
            }

        } else {
            // handle bounds that dont align on a byte at values other than 0
            int offsetToByteAlign = (8 - (bounds.x & 7)) & 7;
            if(offsetToByteAlign >= bounds.width){
                int dstPos = 0;
                int srcPos = offset + bounds.y * stride;
                for(int row = 0; row < bounds.height; row++){
                    byte value = bitmap[srcPos + (bounds.x >>> 3)];
                    for(int col = 0; col < bounds.width; col++){
                        int nextByte = (col + bounds.x) & 7;
                        if(nextByte == 0)
                            value = bitmap[srcPos + ((col + bounds.x) >>> 3)];
                        uncompressed[dstPos++] = (value & (128 >> nextByte)) != 0 ? patternA : patternB;
                    }
                    srcPos += stride;
                }
            } else {
                int remainder = 0;
                if(bounds.width - offsetToByteAlign > 0)
                    remainder = (bounds.width - offsetToByteAlign) & 7;
                int bytes = (bounds.width - (offsetToByteAlign + remainder)) >>> 3;
                int remaining = bounds.height;
                int dstPos = 0;
                int srcPos = offset + bounds.y * stride + (bounds.x >> 3);
                while(remaining-- > 0){
                    int cur = srcPos;
                    if(offsetToByteAlign > 0){
                        int value = bitmap[cur++];
                        for(int col = offsetToByteAlign; col > 0; col--){
                            uncompressed[(dstPos + col) - 1] = (value & 1) != 0 ? patternA : patternB;
                            value >>= 1;
                        }

                        dstPos += offsetToByteAlign;
                    }
                    int b = bytes;
                    for(; b >= 4; b -= 4){
                        expandBits(bitmap[cur++], uncompressed, dstPos, patternB, patternA);
                        expandBits(bitmap[cur++], uncompressed, dstPos + 8, patternB, patternA);
                        expandBits(bitmap[cur++], uncompressed, dstPos + 16, patternB, patternA);
                        expandBits(bitmap[cur++], uncompressed, dstPos + 24, patternB, patternA);
                        dstPos += 32;
                    }
                    while(b-- > 0){
                        expandBits(bitmap[cur++], uncompressed, dstPos, patternB, patternA);
                        dstPos += 8;
                    }
                    if(remainder > 0){
                        int r = remainder;
                        int value = bitmap[cur];
                        for(; r-- > 0; value <<= 1)
                            uncompressed[dstPos++] = (value & 0x80) == 0 ? patternB : patternA;
                    }
                    srcPos += stride;
                }
            }
        }
    }

    private void expandIndexedBitmap(byte bitmap[], int offset, int stride, Rectangle bounds, byte uncompressed[], byte palette[][])
    {
        int idx = 0;
        // offset + bounds.y * stride + (bounds.x >>> 1) moves to the correct row with 4 bit alignment at the minimum x bound
        int srcPos = offset + bounds.y * stride + (bounds.x >>> 1);
        int remainingRows = bounds.height;
        int max = bounds.x + bounds.width;
        byte valA[] = palette[instanceCount];
        byte valB[] = palette[nextId];
        boolean misaligned = (bounds.x & 1) != 0;
        int cnt = (bounds.x + 7 - max) + (misaligned ? 1 : 0);
        while(--remainingRows >= 0){
            int cur = cnt;
            int curPos = srcPos;
            if(misaligned){
                int index = bitmap[curPos++] & 0xff;
                uncompressed[idx++] = valA[index];
            }
            while(cur < 0){
                int index = bitmap[curPos++] & 0xff;
                uncompressed[idx++] = valB[index];
                uncompressed[idx++] = valA[index];
                index = bitmap[curPos++] & 0xff;
                uncompressed[idx++] = valB[index];
                uncompressed[idx++] = valA[index];
                index = bitmap[curPos++] & 0xff;
                uncompressed[idx++] = valB[index];
                uncompressed[idx++] = valA[index];
                index = bitmap[curPos++] & 0xff;
                uncompressed[idx++] = valB[index];
                uncompressed[idx++] = valA[index];
                cur += 8;
            }
            cur -= 4;
            while(cur < 0){
                int index = bitmap[curPos++] & 0xff;
                uncompressed[idx++] = valB[index];
                uncompressed[idx++] = valA[index];
                index = bitmap[curPos++] & 0xff;
                uncompressed[idx++] = valB[index];
                uncompressed[idx++] = valA[index];
                cur += 4;
            }
            cur -= 2;
            if(cur < 0){
                int index = bitmap[curPos++] & 0xff;
                uncompressed[idx++] = valB[index];
                uncompressed[idx++] = valA[index];
                cur += 2;
            }
            if(--cur < 0){
                int index = bitmap[curPos] & 0xff;
                uncompressed[idx++] = valB[index];
            }
            srcPos += stride;
        }
    }

    private void readCacheEntry(int info[])
        throws IOException
    {
        InputChannel vc = orderStream;
        boolean zeroCheck = false;
        boolean cacheCheck = false;
        int flags = vc.readByte() & 0xff;
        if(flags == 1){
            info[0] = 0;
            info[1] = 0;
            return;
        }
        if((flags & 0xc0) == 64)
            zeroCheck = true;
        else
        if((flags & 0xc0) == 128)
            cacheCheck = true;
        if(zeroCheck | cacheCheck){
            info[2] = (flags & 0xf) << 8;
            info[2] |= vc.readByte() & 0xff;
            if(cacheCheck){
                info[1] = 0;
                int offset = lpTWCacheRead(info[2], 1, info, 0);
                info[0] = 1;
                int len = cacheData[offset] & 0xff;
                len++;
                System.arraycopy(cacheData, offset + 2, planeScratch, 0, len);
                return;
            }
        }
        info[0] = 1;
        int len = (vc.readByte() & 0xff) + 1;
        vc.readFully(planeScratch, 0, len);
        if(zeroCheck)
            info[1] = len;
        else
            info[1] = 0;
    }

    private void writeCacheEntry(int info[])
    {
        if(info[0] == 0 || info[1] == 0)
            return;
        int offset = lpTWCacheWrite(info[2], 1, info[1], 0);
        cacheData[offset] = (byte)(info[1] - 1);
        cacheData[offset + 1] = 0;
        System.arraycopy(planeScratch, 0, cacheData, offset + 2, info[1]);
        finishedTWCacheWrite(0);
    }

    private boolean applyRasterOp(Rectangle dst, int nRop2, boolean inScreen)
    {
        byte db[] = frameBuffer;
        switch(nRop2){
            case 0:
            case 255:
                fillRectRaw(dst, (byte)nRop2, inScreen);
                return false;
            case 15:
                if(dirty){
                    fillRectRaw(dst, (byte)~code, inScreen);
                    return false;
                }
                int height = Math.min(dst.height, 8);
                for(int row = 0; row < height; row++){
                    int mp = (dst.y + row) * stride + dst.x;
                    int patternOffset = (cursorY << 6) + ((dst.y + row) % 8 << 3);
                    int dx = dst.x;
                    for(int col = 0; col < dst.width; col++)
                        db[mp++] = (byte)~bitmapBuffer[patternOffset + dx++ % 8];

                }

                for(int row = height; row < dst.height; row++)
                    System.arraycopy(db, (dst.y + row - 8) * stride + dst.x, db, (dst.y + row) * stride + dst.x, dst.width);

                return true;
            case 240:
                if(dirty){
                    fillRectRaw(dst, (byte)code, inScreen);
                    return false;
                }
                int height2 = Math.min(dst.height, 8);
                for(int row = 0; row < height2; row++){
                    int mp = (dst.y + row) * stride + dst.x;
                    int patternOffset = (cursorY << 6) + ((dst.y + row) % 8 << 3);
                    int dx = dst.x;
                    for(int col = 0; col < dst.width; col++)
                        db[mp++] = bitmapBuffer[patternOffset + dx++ % 8];

                }

                for(int row = height2; row < dst.height; row++)
                    System.arraycopy(db, (dst.y + row - 8) * stride + dst.x, db, (dst.y + row) * stride + dst.x, dst.width);

                return true;
            case 85:
                for(int row = 0; row < dst.height; row++){
                    int mp = (dst.y + row) * stride + dst.x;
                    for(int col = 0; col < dst.width; col++){
                        db[mp] ^= 0xFFFFFFFF;
                        mp++;
                    }

                }

                return true;
            case 90:
                if(dirty){
                    for(int row = 0; row < dst.height; row++){
                        int mp = (dst.y + row) * stride + dst.x;
                        for(int col = 0; col < dst.width; col++){
                            db[mp] = (byte)(code ^ db[mp]);
                            mp++;
                        }

                    }

                    return true;
                }
                for(int row = 0; row < dst.height; row++){
                    int mp = (dst.y + row) * stride + dst.x;
                    int patternOffset = (cursorY << 6) + ((dst.y + row) % 8 << 3);
                    int dx = dst.x;
                    for(int col = 0; col < dst.width; col++){
                        db[mp] = (byte)(bitmapBuffer[patternOffset + dx++ % 8] ^ db[mp]);
                        mp++;
                    }

                }

                return true;
        }
        if(dirty){
            for(int row = 0; row < dst.height; row++){
                int mp = (dst.y + row) * stride + dst.x;
                for(int col = 0; col < dst.width; col++){
                    db[mp] = (byte)blendPixel(0, code, db[mp], nRop2);
                    mp++;
                }

            }

            return true;
        }
        for(int row = 0; row < dst.height; row++){
            int mp = (dst.y + row) * stride + dst.x;
            int patternOffset = (cursorY << 6) + ((dst.y + row) % 8 << 3);
            int dx = dst.x;
            for(int col = 0; col < dst.width; col++){
                db[mp] = (byte)blendPixel(0, bitmapBuffer[patternOffset + dx++ % 8], db[mp], nRop2);
                mp++;
            }

        }

        return true;
    }

    private void fillRectRaw(Rectangle dst, byte pixel, boolean check400)
    {
        int dp = dst.y * stride + dst.x;
        byte db[] = frameBuffer;
        if(dst.width > 8){
            // wide rectangles copy from the row prefilled with this colour below the screen
            int iSrcPixel = (screenHeight + (pixel & 0xff)) * stride;
            int remainingRows = dst.height;
            while(--remainingRows >= 0){
                System.arraycopy(db, iSrcPixel, db, dp, dst.width);
                dp += stride;
            }
        } else {
            int count1 = dst.width % 4;
            int count2 = dst.width >> 2;
            int remainingRows = dst.height;
            while(--remainingRows >= 0){
                int count2dup = count2;
                int dp2 = dp;
                while(--count2dup >= 0){
                    int o1 = dp2++;
                    int o2 = dp2++;
                    int o3 = dp2++;
                    db[dp2++] = pixel;
                    db[o3] = pixel;
                    db[o2] = pixel;
                    db[o1] = pixel;
                }
                int count1dup = count1;
                while(--count1dup >= 0)
                    db[dp2++] = pixel;
                dp += stride;
            }
        }
        markDirty(dst);
    }

    void FillRectNoClip(Rectangle screenRect, byte pixel)
    {
        fillRectRaw(screenRect, pixel, true);
    }

    void FillRect(Rectangle screenRect, byte pixel)
    {
		fillRectRaw(this.screenBounds.intersection(screenRect), pixel , true);
    }

    private void drawBitmapRop(byte bitmap[], int bitmapOffset, int bitmapStride, int bitmapOriginX, int bitmapOriginY, Rectangle output, boolean useOutputOffset, int nRop2)
    {
    		byte dstBuffer[] = frameBuffer;
        if(nRop2 == 204) // straight copy
            if(!useOutputOffset){
                int i2 = bitmapOffset + bitmapOriginY * bitmapStride + bitmapOriginX;
                int j2 = output.y * stride + output.x;
                for(int i1 = 0; i1 < output.height; i1++){
                    System.arraycopy(bitmap, i2, dstBuffer, j2, output.width);
                    j2 += stride;
                    i2 += bitmapStride;
                }

            } else {
                int i2 = bitmapOffset + bitmapOriginY * bitmapStride + bitmapOriginX;
                int j2 = output.y * stride + output.x;
                for(int i1 = 0; i1 < output.height; i1++){
                    for(int j1 = 0; j1 < output.width; j1++)
                        dstBuffer[j2 + j1] = planeScratch[bitmap[i2 + j1] & 0xff];

                    j2 += stride;
                    i2 += bitmapStride;
                }

            }
        else
        if((nRop2 & 0xf) == (nRop2 & 0xf0) >> 4){
            byte bitmapTable[];
            if(useOutputOffset)
                bitmapTable = planeScratch;
            else
                bitmapTable = byteValueTable;
            int mp = bitmapOffset + bitmapOriginY * bitmapStride + bitmapOriginX;
            int dp = output.y * stride + output.x;
            int k1 = output.height;
            while(--k1 >= 0){
                int l1 = output.width;
                while(--l1 >= 0)
                    dstBuffer[dp + l1] = (byte)blendPixel(bitmapTable[bitmap[mp + l1] & 0xff], 0, dstBuffer[dp + l1], nRop2);
                dp += stride;
                mp += bitmapStride;
            }
        } else {
            byte bitmapTable[];
            if(useOutputOffset)
                bitmapTable = planeScratch;
            else
                bitmapTable = byteValueTable;
            byte patternBuffer[];
            if(dirty){
                patternBuffer = maskBuffer;
                for(int k = 0; k < 8; k++)
                    patternBuffer[k] = (byte)code;

            } else {
                patternBuffer = bitmapBuffer;
            }
            int patternOffset = 0;
            int dx = 0;
            int mp = bitmapOffset + bitmapOriginY * bitmapStride + bitmapOriginX;
            int dp = output.y * stride + output.x;
            int l1 = 0;
            while(l1 < output.height) {
                int mpdup = mp;
                int dpdup = dp;
                if(!dirty){
                    patternOffset = (cursorY << 6) + (((output.y + l1) % 8) << 3);
                    dx = output.x;
                }
                for(int l2 = 0; l2 < output.width; l2++){
                    dstBuffer[dpdup] = (byte)blendPixel(bitmapTable[bitmap[mpdup] & 0xff], patternBuffer[patternOffset + dx++ % 8], dstBuffer[dpdup], nRop2);
			dpdup++;
			mpdup++;
                }
                l1++;
                mp += bitmapStride;
                dp += stride;
            }

        }
    }

    void GlyphBltTransparentNoClip(int sx, int sy, int width, int height, byte glyphBits[], int offset)
    {
        int sp = offset;
        int dp = sy * stride + sx;
        int h = height * stride + dp;
        byte db[] = frameBuffer;
        do
        {
            if(dp >= h)
                break;
            int count = width;
            int dp2 = dp;
            for(dp += stride; count > 24; count -= 32){
                writeByteByMask(glyphBits[sp++], db, dp2, curByte);
                writeByteByMask(glyphBits[sp++], db, dp2 + 8, curByte);
                writeByteByMask(glyphBits[sp++], db, dp2 + 16, curByte);
                writeByteByMask(glyphBits[sp++], db, dp2 + 24, curByte);
                dp2 += 32;
            }

            for(; count > 8; count -= 16){
                writeByteByMask(glyphBits[sp++], db, dp2, curByte);
                writeByteByMask(glyphBits[sp++], db, dp2 + 8, curByte);
                dp2 += 16;
            }

            if(count > 0)
                writeByteByMask(glyphBits[sp++], db, dp2, curByte);
        } while(true);
    }

    // each 2-bit pair of value selects a 4-bit colour pair written to one output byte
    private static final void expandBitPairs(byte value, byte dst[], int offset, byte colorA, byte colorB)
    {
        switch(value >> 6 & 3){
            case 0:
                dst[offset] = (byte)(colorA << 4 | colorA & 0xf);
                break;
            case 3:
                dst[offset] = (byte)(colorB << 4 | colorB & 0xf);
                break;
            case 1:
                dst[offset] = (byte)(colorA << 4 | colorB & 0xf);
                break;
            case 2:
                dst[offset] = (byte)(colorB << 4 | colorA & 0xf);
                break;
        }
        switch(value >> 4 & 3){
            case 0:
                dst[offset + 1] = (byte)(colorA << 4 | colorA & 0xf);
                break;
            case 3:
                dst[offset + 1] = (byte)(colorB << 4 | colorB & 0xf);
                break;
            case 1:
                dst[offset + 1] = (byte)(colorA << 4 | colorB & 0xf);
                break;
            case 2:
                dst[offset + 1] = (byte)(colorB << 4 | colorA & 0xf);
                break;
        }
        switch(value >> 2 & 3){
            case 0:
                dst[offset + 2] = (byte)(colorA << 4 | colorA & 0xf);
                break;
            case 3:
                dst[offset + 2] = (byte)(colorB << 4 | colorB & 0xf);
                break;
            case 1:
                dst[offset + 2] = (byte)(colorA << 4 | colorB & 0xf);
                break;
            case 2:
                dst[offset + 2] = (byte)(colorB << 4 | colorA & 0xf);
                break;
        }
        switch(value & 3){
            case 0:
                dst[offset + 3] = (byte)(colorA << 4 | colorA & 0xf);
                return;
            case 3:
                dst[offset + 3] = (byte)(colorB << 4 | colorB & 0xf);
                return;
            case 1:
                dst[offset + 3] = (byte)(colorA << 4 | colorB & 0xf);
                return;
            case 2:
                dst[offset + 3] = (byte)(colorB << 4 | colorA & 0xf);
                break;
        }
    }
}

/*
 * Decodes a compact drawing stream by wrapping a DataReader: the plain primitive reads pass
 * straight through, and added decoders unpack packed sizes, variable-width points, rectangle
 * lists, tiled bitmaps and dimensions. Several decoders keep state between calls.
 * readRelativePoint keeps a running origin, rectangle records are delta-coded against the previous
 * one, and readDimension remembers the last size of each kind. A caller opens a list with
 * beginRectangles or beginRuns, then calls nextRectangle until it returns false. readDimension and
 * readBytesToBuffer hand back shared member objects that their next call overwrites.
 */
package com.pelvaro.client.module.vd.thinwire.one;

import com.pelvaro.client.module.DataReader;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

final class ThinWireDecoder implements DataReader
{
   /**
    * Every byte is read from this reader; the primitive methods below forward to it unchanged.
    */
   private DataReader m_source;

   /**
    * Three-byte scratch shared by readSizes and readInt24, so neither may run while the other's
    * result is still in it.
    */
   private byte[] m_scratch = new byte[3];

   /**
    * Receives readSizes output for rectangle state 0 and dimension mode 7.
    */
   private int[] m_scratch2 = new int[2];

   /**
    * Reused by readRectangle so callers can pass any Rectangle without an extra Point.
    */
   private Point m_point = new Point();

   /**
    * Running origin for readRelativePoint; it starts at (0,0) and only readRelativePoint moves it.
    */
   private int m_pointx = 0;

   private int m_pointy = 0;

   /**
    * Returned as-is by readBytesToBuffer, so its contents are replaced on every call.
    */
   private byte[] m_bitmapBuffer = new byte[2048];

   /**
    * Select which list nextRectangle reads; rectangle mode is checked first.
    */
   private boolean m_inRects = false;
   private boolean m_inRuns = false;
   /**
    * Encoding of the next rectangle record, taken from the top three bits of the record before it.
    */
   private int m_rectState;
   private static final int RECT_STATE_0 = 0;
   private static final int RECT_STATE_1 = 1;
   private static final int RECT_STATE_2 = 2;
   private static final int RECT_STATE_3 = 3;
   private static final int RECT_STATE_4 = 4;
   private static final int RECT_STATE_5 = 5;
   private static final int RECT_STATE_6 = 6;
   private static final int RECT_STATE_7 = 7;
   /**
    * Edges of the last row-starting rectangle (states 0 to 4); later rows take their left and
    * right deltas from these.
    */
   private int m_prevRectLeft;
   private int m_prevRectRight;
   private int m_prevRectTop;
   private int m_prevRectBottom;
   /**
    * Left and right edges of the latest rectangle on the current row, used by states 5 and 6 to
    * place the next one beside it.
    */
   private int m_curRectLeft;
   private int m_curRectRight;
   /**
    * Runs still unread after beginRuns.
    */
   private int m_runCount;

   /**
    * Last bitmap size, returned by dimension mode 0 when isBitmap is true.
    */
   private int m_bitmapWidth = 0;
   private int m_bitmapHeight = 0;

   /**
    * Last non-bitmap size, returned by dimension mode 0 otherwise.
    */
   private int m_defaultWidth = 0;
   private int m_defaultHeight = 0;

   private Dimension m_dimension = new Dimension();

   private static final int DIM_MODE_0 = 0;
   private static final int DIM_MODE_1 = 1;
   private static final int DIM_MODE_2 = 2;
   private static final int DIM_MODE_3 = 3;
   private static final int DIM_MODE_4 = 4;
   private static final int DIM_MODE_5 = 5;
   private static final int DIM_MODE_6 = 6;
   private static final int DIM_MODE_7 = 7;

   ThinWireDecoder(DataReader source)
   {
      m_source = source;
   }

   public byte readByte() throws IOException
   {
      return m_source.readByte();
   }

   public void readBytes(byte[] buffer, int base, int len) throws IOException
   {
      m_source.readBytes(buffer, base, len);
   }

   /**
    * Reads length bytes into the internal buffer starting at offset win and returns that buffer.
    */
   public byte[] readBytesToBuffer(int win, int length) throws IOException
   {
      m_source.readBytes(m_bitmapBuffer, win, length);
      return m_bitmapBuffer;
   }

   public int readUInt8() throws IOException
   {
      return m_source.readUInt8();
   }

   public int readInt16() throws IOException
   {
      return m_source.readInt16();
   }

   public int readUInt16() throws IOException
   {
      return m_source.readUInt16();
   }

   public int readInt32() throws IOException
   {
      return m_source.readInt32();
   }

   public int readUInt32() throws IOException
   {
      return m_source.readUInt32();
   }

   public int readVarInt() throws IOException
   {
      return m_source.readVarInt();
   }

   public void skip(int amount) throws IOException
   {
      m_source.skip(amount);
   }

   public String readString(int length, int flags) throws IOException
   {
      return m_source.readString(length, flags);
   }

   public int available()
   {
      return m_source.available();
   }

   // Two 12-bit values packed into three bytes; the third byte holds the high nibbles.
   void readSizes(int[] result) throws IOException
   {
      m_source.readBytes(m_scratch, 0, 3);
      // For example, bytes 0x34, 0x12, 0xAB give result[0] = 0xA34 and result[1] = 0xB12.
      result[0] = (m_scratch[0] & 255) | ((m_scratch[2] & 0xf0) << 4);
      result[1] = (m_scratch[1] & 255) | ((m_scratch[2] & 0x0f) << 8);
   }

   int readInt24() throws IOException
   {
      m_source.readBytes(m_scratch, 0, 3);
      // The middle byte of the value comes first, then the high byte, then the low byte: bytes
      // 0x01, 0x02, 0x03 give 0x020103.
      return (m_scratch[2] & 255) | ((m_scratch[0] & 255) << 8) | ((m_scratch[1] & 255) << 16);
   }

   /**
    * Reads a 16-byte pattern and expands it to 256 bytes in each array. result[0] repeats the
    * pattern in 16 rows, and row i of result[1] is pattern byte i repeated 16 times. Both arrays
    * need at least 256 entries.
    */
   void unpackBitmap(byte[][] result) throws IOException
   {
      int i, j;
      byte[] dest = result[0];
      byte[] mask = result[1];

      m_source.readBytes(dest, 0, 16);

      // Each copy takes row 0, which stays unchanged, so the order of the copies does not matter.
      for(i = 1; i < 16; ++i)
         System.arraycopy(dest, 0, dest, i << 4, 16);

      for(i = 0; i < 16; ++i)
      {
         byte b = dest[i];
         j = i << 4;
         mask[j++] = b;
         mask[j++] = b;
         mask[j++] = b;
         mask[j++] = b;
         mask[j++] = b;
         mask[j++] = b;
         mask[j++] = b;
         mask[j++] = b;
         mask[j++] = b;
         mask[j++] = b;
         mask[j++] = b;
         mask[j++] = b;
         mask[j++] = b;
         mask[j++] = b;
         mask[j++] = b;
         mask[j++] = b;
      }
   }

   private void readPoint(Point dest) throws IOException
   {
      // Unsigned point whose top two bits give the field widths: for example 0x2B has tag 0 and
      // gives y = 5, x = 3.
      int sel = (readByte() & 255);

      // The top two bits of the first byte select the encoded width of the values.
      switch(sel >> 6)
      {
         case 0:
            dest.y = (sel & 56) >> 3;
            dest.x = sel & 7;
            break;

         // Tag 1 has a 6-bit y in the first byte and an 8-bit x in the next.
         case 1:
            dest.y = sel & 63;
            dest.x = m_source.readByte() & 255;
            break;

         // Tag 2 has a 14-bit y and a 16-bit x; tag 3 has a 30-bit y and a 32-bit x.
         case 2:
            dest.y = (sel & 63) << 8;
            dest.y |= m_source.readByte() & 255;
            dest.x = (m_source.readByte() & 255) << 8;
            dest.x |= m_source.readByte() & 255;
            break;

         case 3:
            dest.y = (sel & 63) << 24;
            dest.y |= (m_source.readByte() & 255) << 16;
            dest.y |= (m_source.readByte() & 255) << 8;
            dest.y |= m_source.readByte() & 255;
            dest.x = (m_source.readByte() & 255) << 24;
            dest.x |= (m_source.readByte() & 255) << 16;
            dest.x |= (m_source.readByte() & 255) << 8;
            dest.x |= m_source.readByte() & 255;
            break;
      }
   }

   public void readSignedPoint(Point dest) throws IOException
   {
      // The top three bits select the form. (v << 27) >> 27 sign-extends the low five bits, so
      // 0x1F gives -1 and 0x0F gives 15.
      int sel = (readByte() & 255);

      switch(sel >> 5)
      {
         // Forms 0 and 1 move along one axis only and set the other to 0.
         case 0:
            dest.x = ((sel & 31) << 27) >> 27;
            dest.y = 0;
            break;

         case 1:
            dest.y = ((sel & 31) << 27) >> 27;
            dest.x = 0;
            break;

         case 2:
            dest.x = ((sel & 31) << 27) >> 27;
            // readByte is signed, so the second coordinate is a delta from -128 to 127.
            dest.y = m_source.readByte();
            break;

         case 3:
            dest.y = ((sel & 31) << 27) >> 27;
            dest.x = m_source.readByte();
            break;

         case 4:
         case 5:
            // The 14-bit y is built at the top of the int and shifted back arithmetically to keep
            // its sign. For example, 0xBF then 0xFF gives y = -1. x is likewise a signed 16-bit
            // value.
            dest.y = (sel & 63) << 26;
            dest.y |= (m_source.readByte() & 255) << 18;
            dest.y >>= 18;
            dest.x = (m_source.readByte() & 255) << 24;
            dest.x |= (m_source.readByte() & 255) << 16;
            dest.x >>= 16;
            break;

         case 6:
         case 7:
            // Same scheme with a 30-bit signed y and a full 32-bit x.
            dest.y = (sel & 63) << 26;
            dest.y |= (m_source.readByte() & 255) << 18;
            dest.y |= (m_source.readByte() & 255) << 10;
            dest.y |= (m_source.readByte() & 255) << 2;
            dest.y >>= 2;
            dest.x = (m_source.readByte() & 255) << 24;
            dest.x |= (m_source.readByte() & 255) << 16;
            dest.x |= (m_source.readByte() & 255) << 8;
            dest.x |= m_source.readByte() & 255;
            break;
      }
   }

   /**
    * Adds the signed delta to the running origin and keeps the sum as the new origin: from
    * (10,20), delta (3,-1) gives (13,19).
    */
   public void readRelativePoint(Point dest) throws IOException
   {
      readSignedPoint(dest);
      dest.x += m_pointx;
      dest.y += m_pointy;
      m_pointx = dest.x;
      m_pointy = dest.y;
   }

   /**
    * Reads the position before the size, as the stream orders them. The position moves the shared
    * origin, and the size is an unsigned point with x as width and y as height.
    */
   public void readRectangle(Rectangle dest) throws IOException
   {
      readRelativePoint(m_point);
      dest.x = m_point.x;
      dest.y = m_point.y;
      readPoint(m_point);
      dest.width = m_point.x;
      dest.height = m_point.y;
   }

   /**
    * Resets to state 0 so the first record is always the absolute form. With a null dest nothing
    * is read and true is returned, leaving the first record for nextRectangle.
    */
   public boolean beginRectangles(Rectangle dest) throws IOException
   {
      m_inRects = true;
      m_rectState = RECT_STATE_0;
      return (dest == null) ? true : readRectangleOp(dest);
   }

   // Each record carries the state for the next one in its top three bits; state 7 ends the list.
   private boolean readRectangleOp(Rectangle dest) throws IOException
   {
loop:
      while(true)
      {
         switch(m_rectState)
         {
            case RECT_STATE_0:
               // Bits 13-15 give the next state and bits 2-12 give an 11-bit x. The low two bits
               // plus the next byte form a 10-bit y, followed by a packed width-1 and height-1.
               int bits0 = m_source.readUInt16();
               m_rectState = ((bits0) >>> 13) & 7;
               dest.x = ((bits0) >>> 2) & 0x7ff;
               dest.y = ((bits0 << 8) & 0x300) | (m_source.readByte() & 0xff);
               readSizes(m_scratch2);
               dest.width = m_scratch2[0] + 1;
               dest.height = m_scratch2[1] + 1;
               // Starts a new row, so both the row edges and the latest-rectangle edges are reset.
               m_prevRectLeft = m_curRectLeft = dest.x;
               m_prevRectRight = m_curRectRight = m_prevRectLeft + dest.width;
               m_prevRectTop = dest.y;
               m_prevRectBottom = m_prevRectTop + dest.height;
               break loop;

            case RECT_STATE_1:
               // The byte is signed, but >>> 5 & 7 still yields bits 5-7. A one-pixel row sits
               // directly below, with a 3-bit signed left delta and a 2-bit signed right delta.
               // Example: 0x1F with left 10 and right 20 gives x = 9, width 10, next state 0.
               int bits1 = m_source.readByte();
               m_rectState = (bits1 >>> 5) & 7;
               dest.x = m_prevRectLeft + (((bits1 & 0x1c) << 27) >> 29);
               dest.y = m_prevRectBottom;
               dest.width = m_prevRectRight + (((bits1 & 0x03) << 30) >> 30) - dest.x;
               dest.height = 1;
               m_prevRectLeft = m_curRectLeft = dest.x;
               m_prevRectRight = m_curRectRight = m_prevRectLeft + dest.width;
               m_prevRectTop = dest.y;
               m_prevRectBottom = m_prevRectTop + 1;
               break loop;

            case RECT_STATE_2:
               // A row below, 1 to 8 high, with 5-bit signed deltas for the left edge (bits 5-9)
               // and the right edge (bits 0-4).
               int bits2 = m_source.readUInt16();
               m_rectState = ((bits2) >>> 13) & 7;
               dest.y = m_prevRectBottom;
               dest.height = ((bits2) >>> 10) & 7;
               dest.height++;
               dest.x = m_prevRectLeft + (((bits2 & 0x3e0) << 22) >> 27);
               dest.width = m_prevRectRight + (((bits2 & 0x1f) << 27) >> 27) - dest.x;
               m_prevRectLeft = m_curRectLeft = dest.x;
               m_prevRectRight = m_curRectRight = m_prevRectLeft + dest.width;
               m_prevRectTop = dest.y;
               m_prevRectBottom = m_prevRectTop + dest.height;
               break loop;

            case RECT_STATE_3:
               // A row below, 1 to 128 high, with 3-bit signed deltas for the left edge (bits 3-5)
               // and the right edge (bits 0-2).
               int bits3 = m_source.readUInt16();
               m_rectState = ((bits3) >>> 13) & 7;
               dest.y = m_prevRectBottom;
               dest.height = ((bits3) >>> 6) & 127;
               dest.height++;
               dest.x = m_prevRectLeft + (((bits3 & 0x38) << 26) >> 29);
               dest.width = m_prevRectRight + (((bits3 & 0x7) << 29) >> 29) - dest.x;
               m_prevRectLeft = m_curRectLeft = dest.x;
               m_prevRectRight = m_curRectRight = m_prevRectLeft + dest.width;
               m_prevRectTop = dest.y;
               m_prevRectBottom = m_prevRectTop + dest.height;
               break loop;

            case RECT_STATE_4:
               // A row below, 1 to 512 high; the word's low four bits and one more byte hold 6-bit
               // signed left and right deltas.
               int bits4 = m_source.readUInt16();
               m_rectState = ((bits4) >>> 13) & 7;
               dest.y = m_prevRectBottom;
               dest.height = ((bits4) >>> 4) & 511;
               dest.height++;
               int bits3alt = (bits4 << 8) | (m_source.readByte() & 0xff);
               dest.x = m_prevRectLeft + (((bits3alt & 0xfc0) << 20) >> 26);
               dest.width = m_prevRectRight + (((bits3alt & 0x3f) << 26) >> 26) - dest.x;
               m_prevRectLeft = m_curRectLeft = dest.x;
               m_prevRectRight = m_curRectRight = m_prevRectLeft + dest.width;
               m_prevRectTop = dest.y;
               m_prevRectBottom = m_prevRectTop + dest.height;
               break loop;

            case RECT_STATE_5:
               // Another rectangle on the same row: it keeps the row's top and height and starts 1
               // to 64 past the latest right edge, 1 to 128 wide. For example, right edge 50 with
               // both fields 0 and 9 gives x = 51, width 10. The row edges stay put.
               int bits5 = m_source.readUInt16();
               m_rectState = ((bits5) >>> 13) & 7;
               dest.y = m_prevRectTop;
               dest.height = m_prevRectBottom - m_prevRectTop;
               dest.x = m_curRectRight + (((bits5) >>> 7) & 63) + 1;
               dest.width = ((bits5) & 127) + 1;
               m_curRectLeft = dest.x;
               m_curRectRight = (m_curRectLeft + dest.width);
               break loop;

            case RECT_STATE_6:
               // Same as state 5, but with a gap of 1 to 1024 and an 11-bit width of 1 to 2048
               // completed by the next byte.
               int bits6 = m_source.readUInt16();
               m_rectState = ((bits6) >>> 13) & 7;
               dest.y = m_prevRectTop;
               dest.height = m_prevRectBottom - m_prevRectTop;
               dest.x = m_curRectRight + (((bits6) >>> 3) & 1023) + 1;
               dest.width = ((((bits6) & 7) << 8) | (m_source.readByte() & 0xff)) + 1;
               m_curRectLeft = dest.x;
               m_curRectRight = (m_curRectLeft + dest.width);
               break loop;

            case RECT_STATE_7:
               // Reads nothing and leaves the state at 7, so later calls also return false until
               // beginRectangles.
               return false;
         }
      }
      return true;
   }

   public boolean beginRuns(Rectangle dest) throws IOException
   {
      m_inRects = false;
      // Clearing m_inRects makes nextRectangle read runs. A count of zero ends the list at once,
      // and a null dest leaves the first run unread.
      m_runCount = m_source.readUInt16();
      return (m_inRuns = (m_runCount > 0)) && ((dest == null) ? true : readRun(dest));
   }

   /**
    * Each run is one readRectangle, so run positions chain through the running origin.
    */
   private boolean readRun(Rectangle dest) throws IOException
   {
      if(m_runCount > 0)
      {
         readRectangle(dest);
         --m_runCount;
         return true;
      }
      return false;
   }

   public boolean nextRectangle(Rectangle dest) throws IOException
   {
      // Rectangle mode takes priority over runs once entered; m_inRects is never cleared here, but
      // a later beginRuns clears it so the runs are read through nextRectangle.
      if(m_inRects)
         return readRectangleOp(dest);
      else if(m_inRuns)
         return readRun(dest);
      // Neither list has been started.
      return false;
   }

   /**
    * control picks one of eight encodings, and mode 0 reuses the last size of the same kind. Any
    * other value leaves the previous values in place. The shared Dimension is returned.
    */
   public Dimension readDimension(int control, boolean isBitmap) throws IOException
   {
      switch(control)
      {
         case DIM_MODE_0:
            if(isBitmap)
            {
               m_dimension.width = m_bitmapWidth;
               m_dimension.height = m_bitmapHeight;
            }
            else
            {
               m_dimension.width = m_defaultWidth;
               m_dimension.height = m_defaultHeight;
            }
            break;

         case DIM_MODE_1:
            m_dimension.width = 1;
            // Modes 1 and 2 give a one-pixel column or row 1 to 256 long.
            m_dimension.height = (m_source.readByte() & 0xff) + 1;
            break;

         case DIM_MODE_2:
            m_dimension.height = 1;
            m_dimension.width = (m_source.readByte() & 0xff) + 1;
            break;

         case DIM_MODE_3:
            // A 2-bit width of 1 to 4 and a 6-bit height of 1 to 64: 0x85 gives 3 by 6. Mode 4
            // swaps the two.
            int sz3 = (m_source.readByte() & 0xff);
            m_dimension.width = (sz3 >> 6) + 1;
            m_dimension.height = (sz3 & 0x3f) + 1;
            break;

         case DIM_MODE_4:
            int sz4 = (m_source.readByte() & 0xff);
            m_dimension.height = (sz4 >> 6) + 1;
            m_dimension.width = (sz4 & 0x3f) + 1;
            break;

         case DIM_MODE_5:
            m_dimension.width = (m_source.readByte() & 0xff) + 1;
            m_dimension.height = (m_source.readByte() & 0xff) + 1;
            break;

         case DIM_MODE_6:
            // The low bit of the second byte is the ninth width bit and the rest is the height:
            // 0x10, 0x05 gives width 273, height 3.
            m_dimension.width = (m_source.readByte() & 0xff);
            int sz6 = (m_source.readByte() & 0xff);
            m_dimension.height = (sz6 >> 1) + 1;
            m_dimension.width = (m_dimension.width | ((sz6 & 1) << 8)) + 1;
            break;

         case DIM_MODE_7:
            // Both values are 12 bits, so each ranges from 1 to 4096.
            readSizes(m_scratch2);
            m_dimension.width = m_scratch2[0] + 1;
            m_dimension.height = m_scratch2[1] + 1;
            break;
      }
      // Stored after the switch, so the next mode 0 call of this kind returns this size.
      if(isBitmap)
      {
         m_bitmapWidth = m_dimension.width;
         m_bitmapHeight = m_dimension.height;
      }
      else
      {
         m_defaultWidth = m_dimension.width;
         m_defaultHeight = m_dimension.height;
      }
      return m_dimension;
   }
}

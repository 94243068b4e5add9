/*
 * Decodes a compressed stream into a circular window. Each position either copies an earlier run,
 * predicted by a hash of the three preceding bytes, or takes a literal coded as a rank in a
 * move-towards-front symbol table. configure must run first: it allocates the window with its
 * 16-byte headroom, the two symbol tables after it, and the hash table. Each decode call reads one
 * block (a 16-bit decoded length, a bit stream, then a length-prefixed run of raw bytes) and
 * writes it into the window. It then reports the new bytes as one or two segments of that same
 * array, split where the window wraps.
 */
package com.pelvaro.client.module;

public class LzDecoder extends Decoder
{
  private static byte[] lengthTable;
  private static byte[] slotTable;
  
  private byte[][] outputBuffers;
  private int[] segmentStarts;
  private int[] segmentLengths;
  
  private int maxLength;
  private int windowMask;
  /**
   * Absolute byte counts, masked with windowMask to find window offsets; flushPosition trails
   * windowPosition by the bytes not yet reported as segments.
   */
  private int flushPosition;
  private int windowPosition;
  private int lengthLimit;
  private int segmentCount;
  
  private byte[] window;
  private int headerOffset;
  /**
   * Bytes before the window proper: the first 12 hold the header, and the rest supply the bytes
   * read just before the first window position when hashing.
   */
  private int windowHeadroom;
  private int firstTableOffset;
  private int secondTableOffset;
  
  private int windowSize;
  private int firstTableSize;
  private int secondTableSize;
  
  /**
   * Each entry stores a window position XORed with the prefix it followed, so one long carries
   * both the position and a check against the context.
   */
  private long[] hashHeads;
  
  private static final int MAX_BITS = 15;
  private static final int BIT_WIDTH = 10;
  
  private transient int bitCount;
  private transient long bitBuffer;
  
  /**
   * Absolute array bounds of the one or two ranges the current block fills.
   */
  private final transient int[] rangeStarts;
  private final transient int[] rangeEnds;
  
  // slotTable maps a 10-bit code to a symbol rank; lengthTable gives the bits that code consumes
  static
  {
    lengthTable = new byte[] { 4, 4, 5, 6, 7, 8, 9, 10 };
    slotTable = new byte[1024];
    
    // A code's low three bits pick a class and its next bits an offset within that class. Classes
    // 0 and 1 add one bit, giving ranks 0-1 and 2-3 in four bits. Class 2 adds two bits for ranks
    // 4-7, and so on up to class 7, which adds seven bits for ranks 128-255 in ten bits. Example:
    // code 18 is class 2 with upper value 2, giving rank 6 after five bits.
    for(int i = 0; i < 128; i++)
    {
        int baseIndex = i << 3;
        int secondaryIndex = baseIndex + 4;
        
        slotTable[baseIndex + 0] = (byte)(i % 2);
        slotTable[baseIndex + 1] = (byte)(2 + i % 2);
        slotTable[baseIndex + 2] = (byte)(4 + i % 4);
        slotTable[baseIndex + 3] = (byte)(8 + i % 8);
        slotTable[secondaryIndex + 0] = (byte)(16 + i % 16);
        slotTable[secondaryIndex + 1] = (byte)(32 + i % 32);
        slotTable[secondaryIndex + 2] = (byte)(64 + i % 64);
        slotTable[secondaryIndex + 3] = (byte)(128 + i);
    }
  }
  
  {
    // Sentinels until configure runs; decode before configure fails with a NullPointerException
    // because window is still null.
    windowHeadroom = 16;
    firstTableOffset = -1;
    secondTableOffset = -1;
    windowSize = -1;
    firstTableSize = -1;
    secondTableSize = -1;
    rangeStarts = new int[2];
    rangeEnds = new int[2];
  }
  
  public void configure(int logWindowSize, int maxLength)
  {
    windowSize = 1 << logWindowSize;
    int halfWindow = windowSize >> 1;
    
    this.maxLength = maxLength;
    
    if(this.maxLength > halfWindow)
        this.maxLength = halfWindow;
    
    // Example: logWindowSize 16 gives a 65536-byte window, maxLength capped at 32768, 8192 hash
    // heads, a 66064-byte array and a stored hash shift of 19.
    int hashWidth = logWindowSize - 3;
    
    // Headroom, window and two 256-byte symbol tables share one array; the header sits inside the
    // headroom because headerOffset stays 0.
    window = new byte[16 + windowSize + 256 + 256];
    hashHeads = new long[1 << hashWidth];
    
    // Header: [0] seeded flag, [1] hash shift, [4..7] hash mask, [8..11] match limit
    window[headerOffset + 1] = (byte)(32 - hashWidth | 1);
    
    writeUInt32(window, headerOffset + 4, (1 << hashWidth) - 1);
    
    windowMask = windowSize - 1;
    flushPosition = 0;
    windowPosition = 0;
    lengthLimit = this.maxLength;
    segmentCount = 0;
    
    // Both output slots point at the window itself, so reported segments are views of window
    // bytes, not copies.
    outputBuffers = new byte[2][];
    outputBuffers[0] = outputBuffers[1] = window;
    
    segmentStarts = new int[2];
    segmentLengths = new int[2];
    
    firstTableOffset = windowHeadroom + windowSize;
    firstTableOffset = windowHeadroom + windowSize;
    firstTableSize = 256;
    
    secondTableOffset = firstTableOffset + firstTableSize;
    secondTableSize = 256;
    
    // Both tables start as the identity: rank n holds symbol n, and symbol n sits at rank n.
    for(int idx = 0; idx < 256; idx++)
    {
        window[firstTableOffset + idx] = (byte)idx;
        window[secondTableOffset + idx] = (byte)idx;
    }
  }
  
  public int decode(byte[] data, int pos, int len)
  {
    int r = 0;
    
    windowMask = windowSize - 1;
    
    int offset = pos;
    int remaining = data.length - pos;
    
    // Only the first block of a stream carries a 4-byte seed, which is kept in the header as the
    // starting match limit.
    if(window[headerOffset] == 0)
    {
        int seed = (int)readUInt32(data, offset);
        writeUInt32(window, headerOffset + 8, seed);
        
        offset += 4;
        window[headerOffset] = 1;
    }
    
    int prime = window[headerOffset + 1] & 255;
    int mask = (int)readUInt32(window, headerOffset + 4);
    // matchLimit restarts from the stored seed on each call; the increments below stay local to
    // this call.
    int matchLimit = (int)readUInt32(window, headerOffset + 8);
    
    int decodedLength = readUInt16(data, offset);
    offset += 2;
    
    // Example: with a 65536-byte window, offset 65000 and decoded length 1000, the end is 464, so
    // the block fills 65000 to 65535 and then 0 to 463 as two ranges.
    int windowOffset = windowPosition & windowMask;
    
    int windowEnd = windowOffset + decodedLength & windowMask;
    int rangeCount;
    
    if(windowOffset <= windowEnd)
    {
        rangeCount = 1;
        
        rangeStarts[0] = windowHeadroom + windowOffset;
        rangeEnds[0] = windowHeadroom + windowEnd;
    }
    else
    {
        rangeCount = 2;
        
        rangeStarts[0] = windowHeadroom + windowOffset;
        rangeEnds[0] = windowHeadroom + windowSize;
        
        rangeStarts[1] = windowHeadroom;
        rangeEnds[1] = windowHeadroom + windowEnd;
    }
    
    // The bit reader starts empty for every block, so no bits carry over from an earlier call.
    bitBuffer = 0L;
    bitCount = 0;
    
    for(int rangeIndex = 0; rangeIndex < rangeCount; rangeIndex++)
    {
        int cursor = rangeStarts[rangeIndex];
        int rangeLimit = rangeEnds[rangeIndex];
        
        int absoluteStart = cursor;
        
        while(cursor < rangeLimit)
        {
            // Guarantees at least 16 unread bits, enough for the flag and the 2-, 3- and 5-bit
            // length fields (11 bits) before the next refill.
            offset = refillBits(data, offset);
            
            // Predict a match position from a hash of the preceding bytes
            long prefix = readUInt32(window, cursor - 4) & -256L;
            
            // Masking drops the lowest byte, so prefix holds the three bytes right before the
            // cursor in bits 8 to 31. At the first window position those bytes come from headroom
            // bytes 13 to 15.
            int bucket = (int)((prefix >>> 8 ^ prefix >>> prime) & mask);
            // XOR with the current prefix recovers the earlier position when the prefixes agree. A
            // prefix differing in bits above windowMask yields a value above windowMask, which the
            // test below rejects.
            long candidate = hashHeads[bucket] & -1L ^ prefix;
            
            int relativePos = cursor - windowHeadroom;
            // The current position replaces the bucket's entry whether or not a match is taken.
            hashHeads[bucket] = (long)relativePos ^ prefix;
            
            if(candidate <= windowMask)
            {
                int distance = relativePos - (int)candidate;
                
                // A candidate qualifies only if its distance back, taken modulo the window, lies
                // between 1 and matchLimit. Distance 0 maps to windowMask and fails unless
                // matchLimit exceeds it.
                if((distance - 1 & windowMask) < matchLimit)
                {
                    int flag = (int)(bitBuffer & 1L);
                    
                    consumeBits(1);
                    
                    if(flag != 0)
                    {
                        int matchLength;
                        
                        // Lengths use escalating fields whose all-ones value escapes to the next
                        // field: 2 bits give 1-3, 3 bits 4-10, 5 bits 11-41, 8 bits 42-296,
                        // otherwise a raw 16-bit length. Example: flag 1, then fields 3, 7 and 5
                        // give length 16.
                        int sel = (int)(bitBuffer & 3L);
                        consumeBits(2);
                        
                        if(sel < 3)
                        {
                            matchLength = sel + 1;
                        }
                        else
                        {
                            int val = (int)(bitBuffer & 7L);
                            consumeBits(3);
                            
                            if(val < 7)
                            {
                                matchLength = val + 4;
                            }
                            else
                            {
                                int val2 = (int)(bitBuffer & 31L);
                                consumeBits(5);
                                
                                if(val2 < 31)
                                {
                                    matchLength = val2 + 11;
                                }
                                else
                                {
                                    offset = refillBits(data, offset);
                                    
                                    int val3 = (int)(bitBuffer & 255L);
                                    consumeBits(8);
                                    
                                    if(val3 < 255)
                                    {
                                        matchLength = val3 + 42;
                                    }
                                    else
                                    {
                                        offset = refillBits(data, offset);
                                        
                                        matchLength = (int)(bitBuffer & 65535L);
                                        consumeBits(16);
                                    }
                                }
                                
                                offset = refillBits(data, offset);
                            }
                        }
                        
                        // Clamping keeps a match inside the current range, so it never runs across
                        // the wrap.
                        if(matchLength > rangeLimit - cursor)
                            matchLength = rangeLimit - cursor;
                        
                        // Every decoded byte, whether from a match or a literal, raises matchLimit
                        // by one.
                        matchLimit += matchLength;
                        
                        while(matchLength-- > 0)
                        {
                            // Copying one byte at a time from distance back lets a match overlap
                            // its own output; distance 1 with length 5 repeats the previous byte
                            // five times.
                            int source = windowHeadroom + ((cursor - windowHeadroom - distance) & windowMask);
                            window[cursor] = (byte)(window[source] & 255);
                            cursor++;
                        }
                        
                        // If room remains, a literal always follows the match in the same
                        // iteration.
                        if(cursor >= rangeLimit)
                            break;
                    }
                }
            }
            
            // Literal: decode a rank and move the symbol one step towards the front
            long value = bitBuffer & 1023L;
            
            int transformed = slotTable[(int)value] & 255;
            
            consumeBits(lengthTable[(int)value & 7] & 255);
            
            byte symbol = window[secondTableOffset + transformed];
            
            // The symbol trades places with the one at half its rank, and the first table is kept
            // as the inverse map from symbol to rank. Example: rank 6 trades with rank 3, while
            // rank 0 trades with itself and nothing changes.
            int shifted = transformed >>> 1;
            
            window[cursor] = (byte)(symbol & 255);
            
            int neighbor = window[secondTableOffset + shifted] & 255;
            
            cursor++;
            matchLimit++;
            
            window[secondTableOffset + transformed] = (byte)(neighbor & 255);
            window[secondTableOffset + shifted] = (byte)(symbol & 255);
            window[firstTableOffset + (neighbor & 255)] = (byte)(transformed & 255);
            window[firstTableOffset + (symbol & 255)] = (byte)(shifted & 255);
        }
    }
    
    // Step back over whole 16-bit words that were read ahead but not consumed
    for(int remainingBits = bitCount; remainingBits >= 16; remainingBits -= 16)
        offset -= 2;
    
    // Raw trailing bytes continue right after the decoded ones and wrap at the window end in the
    // same way.
    int trailerPos = windowPosition + decodedLength;
    int insertLen = readUInt16(data, offset);
    offset += 2;
    
    int insertEnd = offset + insertLen;
    
    // Uncompressed trailing bytes are copied straight into the window
    while(offset < insertEnd)
    {
        window[windowHeadroom + (trailerPos & windowMask)] = (byte)(data[offset] & 255);
        offset++;
        trailerPos++;
    }
    
    // The whole block, decoded plus raw bytes, now lies between flushPosition and windowPosition.
    windowPosition = trailerPos;
    computeSegments();
    
    // Returns 0, 1 or 2, the number of segments the caller should read from the getters.
    return segmentCount;
  }
  
  /**
   * Reports everything written since the last report as one segment, or as two when it crosses the
   * window end, then marks it reported. Example: a 65536-byte window at offset 65000 with 1000 new
   * bytes gives 536 bytes at 65016 and 464 bytes at 16.
   */
  private void computeSegments()
  {
    int total = windowPosition - flushPosition;
    
    if(total == 0)
    {
        segmentCount = 0;
        return;
    }
    
    int offset = flushPosition & windowMask;
    
    if(offset + total <= windowSize)
    {
        segmentCount = 1;
        
        segmentStarts[0] = windowHeadroom + offset;
        segmentLengths[0] = total;
    }
    else
    {
        segmentCount = 2;
        
        int first = windowSize - offset;
        
        segmentStarts[0] = windowHeadroom + offset;
        segmentLengths[0] = first;
        
        segmentStarts[1] = windowHeadroom;
        segmentLengths[1] = total - first;
    }
    
    flushPosition += total;
  }
  
  public byte[][] getOutputBuffers()
  {
    return outputBuffers;
  }
  
  public int[] getSegmentStarts()
  {
    return segmentStarts;
  }
  
  public int[] getSegmentLengths()
  {
    return segmentLengths;
  }
  
  /**
   * Little-endian and unsigned: the byte at pos is the lowest.
   */
  private long readUInt32(byte[] buffer, int pos)
  {
    return buffer[pos] & 255 | 
           (long)(buffer[pos + 1] & 255) << 8 | 
           (long)(buffer[pos + 2] & 255) << 16 | 
           (long)(buffer[pos + 3] & 255) << 24;
  }
  
  private int readUInt16(byte[] buffer, int pos)
  {
    return buffer[pos] & 255 | (buffer[pos + 1] & 255) << 8;
  }
  
  private void writeUInt32(byte[] buffer, int pos, long value)
  {
    buffer[pos] = (byte)(int)(value & 255L);
    buffer[pos + 1] = (byte)(int)(value >>> 8 & 255L);
    buffer[pos + 2] = (byte)(int)(value >>> 16 & 255L);
    buffer[pos + 3] = (byte)(int)(value >>> 24 & 255L);
  }
  
  private void consumeBits(int count)
  {
    bitBuffer >>>= count;
    bitCount -= count;
  }
  
  /**
   * When fewer than 16 bits remain, appends one little-endian 16-bit word above the unread bits
   * and returns the advanced input offset. consumeBits then takes bits from the low end.
   */
  private int refillBits(byte[] data, int pos)
  {
    if(bitCount < 16)
    {
        int value = readUInt16(data, pos);
        
        bitBuffer |= (long)value << bitCount;
        bitCount += 16;
        pos += 2;
    }
    
    return pos;
  }
}

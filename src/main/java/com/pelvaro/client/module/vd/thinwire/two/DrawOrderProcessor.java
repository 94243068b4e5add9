package com.pelvaro.client.module.vd.thinwire.two;

import java.awt.Point;
import java.io.IOException;

import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;
import com.pelvaro.client.util.SmallIntegers;

/**
 * Interprets bitmap drawing "order" data.
 * <br><br>
 * Reads an order from the data stream, fetches the order body from the cache
 * and executes the drawing operations against a bitmap context.
 */
public class DrawOrderProcessor implements SmallIntegers
{
    /** Common for all orders */
    private static final int FLAG_SIZE_PRESENT = 1 << 7;
    private static final int FLAG_TYPE_BIT = 1 << 6;
    private static final int FLAG_BIT_32 = 1 << 5;
    private static final int FLAG_BIT_16 = 1 << 4;
    private static final int FLAG_BIT_8 = 1 << 3;
    
    /** For the order type in the flags */
    private static final int MODE_MASK = 0x7;
    
    /** Order types */
    private static final int MODE_RUNS = 0;
    private static final int MODE_LINE = 1;
    private static final int MODE_TRIANGLE = 2;
    private static final int MODE_SKIP = 3;
    
    /** For the distance byte of a run */
    private static final int FLAG_SMALL = 0x80;
    private static final int FLAG_MEDIUM = 0x40;
    private static final int LENGTH_MASK = 0x3F;
    
    /**
     * endPoint, anchorPoint and skipPoint are the same object as currentPoint, so reading into any
     * of them also moves the current point. pointQ and pointR are separate.
     */
    private final Point currentPoint = new Point();
    private final Point endPoint = currentPoint;
    private final Point anchorPoint = currentPoint;
    private final Point pointQ = new Point();
    private final Point pointR = new Point();
    private final Point skipPoint = currentPoint;
    
    /**
     * The reads follow the stream layout: flags, an optional colour mode, an optional 4-bit
     * colour, the start point, the cache index, then the cached body. Reordering them misreads the
     * stream.
     */
    public void processOrder(BitmapContext context, OrderReader data, BitmapCache cache)
        throws IOException
    {
        // Read primary operation as all tasks start this way
        int flags = data.readUnsignedByte();
        
        // Switch to a different mode if required
        if ((flags & FLAG_BIT_16) != 0) { applyColorMode(context, data);}
        
        // Use a different solid color if required
        if ((flags & FLAG_BIT_8) != 0) { context.setColorValue((byte)(data.readByte() & 0x0f));}
        
        // Where the order starts
        data.readDeltaPoint(currentPoint);
        context.setPenPosition(currentPoint);
        
        // The order body is held in the cache
        OrderReader resource = cache.getObject(data.readInt());
        // The cached body is read with the order's start point as its origin.
        resource.setOrigin(currentPoint);
        
        // Only the low 3 bits choose the mode. Values 4 to 7 match no case, so the body is not
        // read.
        switch (flags & MODE_MASK)
        {
        case MODE_RUNS:
            decodeRuns(context, resource);
            break;
        case MODE_LINE:
            drawLineTo(context, resource);
            break;
        case MODE_TRIANGLE:
            consumePoints(context, resource);
            break;
        case MODE_SKIP:
            // The point is read into the currentPoint alias.
            resource.readDeltaPoint(skipPoint);
            break;
        }
    }
    
    // Decode a series of runs, each moving or drawing a distance
    // in the current direction.
    private void decodeRuns(BitmapContext context, OrderReader data)
        throws IOException
    {
        // The direction accumulates across rows modulo 16. For example, 14 plus a row byte of 5
        // gives 3. Each row count and run count is stored minus one.
        int color = 0;
        // Leading byte is not used
        data.readByte();
        
        // How many rows?
        for (int rows = data.readUnsignedByte() + 1; rows > 0; --rows)
        {
            // Get current direction then...
            color = (color + data.readUnsignedByte()) & 0xf;
            // How many runs?
            for (int runs = data.readUnsignedByte() + 1; runs > 0; --runs)
            {
                // Distance and a pen up/down indication
                int distance = data.readUnsignedByte();
                // The low 6 bits give the length. Zero means a variable-length value follows
                // instead.
                int length = (distance & LENGTH_MASK);
                
                // Zero length means the real length follows
                if (length == 0) { length = data.readVarInt2();}
                
                // Need to change pen before current direction
                if ((distance & FLAG_MEDIUM) != 0)
                {
                    // FLAG_MEDIUM steps the pen one unit before the run, along an axis chosen by
                    // the direction group. Each group holds four direction values.
                    switch (color)
                    {
                    case 0:
                    case 7:
                    case 9:
                    case 14:
                        // Draw at (0,-1)
                        context.movePen(0, -1);
                        break;
                    
                    case 1:
                    case 6:
                    case 8:
                    case 15:
                        // Draw at (0,1)
                        context.movePen(0, 1);
                        break;
                        
                    case 2:
                    case 4:
                    case 11:
                    case 13:
                        // Draw at (-1,0)
                        context.movePen(-1, 0);
                        break;
                    
                    case 3:
                    case 5:
                    case 10:
                    case 12:
                        // Draw at (1,0)
                        context.movePen(1, 0);
                        break;
                    }
                }
 
                // The distance to draw in the current direction
                int dx = 0;
                int dy = 0;
                // The sixteen direction values map in pairs to eight vectors, with 0 and 15 both
                // +x. For example, 5 or 6 with length 3 gives (-3,-3).
                switch (color)
                {
                case 0:
                    dx = length;
                    break;
                case 1:
                case 2:
                    dx = length;
                    dy = -length;
                    break;
                case 3:
                case 4:
                    dy = -length;
                    break;
                case 5:
                case 6:
                    dx = -length;
                    dy = -length;
                    break;
                case 7:
                case 8:
                    dx = -length;
                    break;
                case 9:
                case 10:
                    dx = -length;
                    dy = length;
                    break;
                case 11:
                case 12:
                    dy = length;
                    break;
                case 13:
                case 14:
                    dx = length;
                    dy = length;
                    break;
                case 15:
                    dx = length;
                    break;
                }
                
                // With FLAG_SMALL the run is drawn; without it the pen only moves. A zero length
                // reaches moveHorizontal(0).
                if ((distance & FLAG_SMALL) != 0)
                {
                    // Now draw the horizontal, vertical or diagonal line
                    if (dy == 0)
                    {
                        context.moveHorizontal(dx);
                    }
                    else if (dx == 0)
                    {
                        context.moveVertical(dy);
                    }
                    else
                    {
                        context.moveDiagonal(dx, dy);
                    }
                }
                else
                {
                    // Just move there...
                    context.movePen(dx, dy);
                }
            }
        }
    }
    
    // Read line end points; lines are only reported, not drawn
    private void drawLineTo(BitmapContext context, OrderReader data)
        throws IOException
    {
        // Draw count plus one
        for (int lines = data.readUnsignedByte() + 1; lines > 0; --lines)
        {
            // endPoint is currentPoint, so this read moves the current point, and the setLocation
            // below leaves it unchanged.
            data.readDeltaPoint(endPoint);
            
            System.out.println("Pretending to draw line from "+currentPoint+" to "+endPoint);
            currentPoint.setLocation(endPoint);
        }
    }
    
    /**
     * Three points are read per triangle for count+1 triangles. Reading anchorPoint overwrites
     * currentPoint.
     */
    private void consumePoints(BitmapContext context, OrderReader data)
        throws IOException
    {
        // Consume the points but don't actually draw
        for (int triangles = data.readUnsignedByte() + 1; triangles > 0; --triangles)
        {
            data.readDeltaPoint(anchorPoint);
            data.readDeltaPoint(pointQ);
            data.readDeltaPoint(pointR);
        }
    }
    
    /** 
     * Helper to read an alternate colour in the form required by the
     * current bitmap context mode.
     * 
     * @param context to change bitmap context
     * @param data to read the colour from
     * @throws IOException when something goes wrong reading the data
     */
    public static void applyColorMode(BitmapContext context, OrderReader data)
        throws IOException
    {
        // Modes 1 to 3 read one byte, mode 4 RGB565 and mode 5 BGR. Any other mode reads nothing
        // from the stream.
        switch (context.getMode())
        {
        case 1:
        case 2:
        case 3:
            context.setAltColor(data.readByte());
            break;
        case 4:
            context.setAltIndex(data.readRgb565());
            break;
        case 5:
            context.setAltIndex(data.readBgr());
            break;
        }
    }
}

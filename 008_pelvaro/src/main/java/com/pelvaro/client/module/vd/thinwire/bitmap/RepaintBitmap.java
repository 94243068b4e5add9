/*
 * Keeps an off-screen pixel buffer and copies only its changed parts to the display surface.
 * Writers fill the buffer from getPixels and call markDirty, which sets bits in a 32x32 grid of
 * tiles. A timer thread calls onTick, which repaints the dirty tiles and, in adaptive mode,
 * retunes its own rate. Each repaint sets dirtyRect and draws the image, whose production in
 * startProduction hands the consumer just that rectangle of the buffer. The synchronized methods
 * share dirtyRows and dirtyRect, so marking, repainting and painting through them do not
 * interleave.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.Ui.DisplaySurface;
import com.pelvaro.client.util.CountingTimerThread;
import com.pelvaro.client.util.TickListener;
import com.pelvaro.client.util.TimerThread;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;

/* This is the ordinary bitmap class. It uses an Image object for
 * double-buffering. The Image is filled using ImageProducer.
 */
final class RepaintBitmap extends AbstractBitmap
    implements TickListener, ImageProducer
{
    private CountingTimerThread repaintTimer;

    /**
     * Current frames per second; it starts at 0, so the constructor's first setFrameRate always
     * differs and starts the timer.
     */
    private int frameRate = 0;
    /**
     * Ticks counted since the last adaptive rate check.
     */
    private int frameCounter = 0;
    private boolean adaptiveRate = false;
    
    private static final int tileShiftX = 5;
    private static final int tileShiftY = 4;

    private static final int TILE_WIDTH  = 32;
    private static final int TILE_HEIGHT = 32;
    
    /* Dirty bitmap. Not so big. Each entry is one row of tiles;
     * 1<<c should be interpreted as column c being dirty. */
    private int[] dirtyRows = new int[TILE_HEIGHT];
    
    private int tileCols;
    private int tileRows;
    
    private volatile boolean dirty = false;
    private volatile Rectangle dirtyRect = new Rectangle();

    
    // Double buffering
    private ColorModel colorModel;
    private byte[] byteBuffer = null;
    private int[] intBuffer = null;

    boolean paused = false;

    RepaintBitmap(BitmapOwner owner, ColorModel cm, int w, int h, DisplaySurface c)
    {
        // Each row is one element longer than the width, so stride is w+1 and pixel (x, y) is at x
        // + y*(w+1).
        super(owner, cm, w, w+1, h, c);
        
        colorModel = cm;
        
        // Size in pixels of one tile column and one tile row
        tileCols = (w+TILE_WIDTH-1) / TILE_WIDTH;
        // For a 1000x700 surface, tileCols is 32 and tileRows is 22, so the fixed 32x32 grid spans
        // the whole surface.
        tileRows = (h+TILE_HEIGHT-1) / TILE_HEIGHT;

        // A DirectColorModel gets one int per pixel; any other model, such as an indexed palette,
        // gets one byte per pixel.
        if (cm instanceof DirectColorModel) {
            intBuffer = new int[stride*height];
        } else {
            byteBuffer = new byte[stride*height];
        }
        
        // The image is produced by this object, so each draw after a flush rebuilds it from the
        // buffer region named by dirtyRect.
        image = c.createImage(this);

        // The surface's flags value is used as the frame rate in frames per second.
        int fr = c.getFlags();
        // If the frame rate is 0, enable adaptive mode and start with 150
        if (c.getFlags()==0) {
            adaptiveRate = true;
            fr = 150;
        }
        setFrameRate(fr);
    }
    
    Object getPixels() {
        return intBuffer!=null? (Object)intBuffer
                :(Object)byteBuffer;
    }
    
    void setColorModel(IndexColorModel cm) {
        colorModel = cm;
        // A new palette changes the colour of every pixel, so all 32 tile rows are marked with -1,
        // meaning every column.
        markRows(0, TILE_HEIGHT-1, -1);
    }

    // markDirty marks the rectangle (left, top) + (w, h) dirty
    void markDirty(int left, int top, int w, int h) {
        if (left<0) left = 0;
        if (top<0) top = 0;
        if ((left+w)>width) w = width-left;
        if ((top+h)>height) h = height-top;
        // Worked example on a 1000x700 surface (tileCols 32, tileRows 22): markDirty(100, 50, 40,
        // 30) gives columns 3 to 4, fbit 7, lbit 31 and mask 24, with tile rows 2 to 3. For lcol
        // 31, 2<<31 overflows to 0, so lbit is -1 and every column is marked.
        int fcol = left/tileCols;
        int lcol = (left+w-1)/tileCols;
        int fbit = (1<<fcol)-1;
        int lbit = (2<<lcol)-1;
        markRows(top/tileRows, (top+h-1)/tileRows, fbit ^ lbit);
    }

    private synchronized void markRows(int cy, int ly, int cm) {
        int[] d = dirtyRows;
        // While earlier marks are pending, new columns are ORed in. Otherwise, or for a full -1
        // mask, the rows are overwritten; this matches an OR, because a full repaint leaves every
        // row at zero.
        if (dirty && cm!=-1) {
            for (int j = cy; j<=ly; ++j) {
                d[j] |= cm;
            }
        } else {
            for (int j = cy; j<=ly; ++j) {
                d[j] = cm;
            }
        }
        dirty = true;
    }
    
    synchronized void stop() {
        if (repaintTimer!=null) {
            repaintTimer.stopRunning();
            repaintTimer = null;
        }
    }
    
	public synchronized void setFrameRate(int ofps) {
		if (frameRate != ofps) {
			frameRate = ofps;
			// Timer interval in milliseconds: 150 fps gives 6 and 13 fps gives 76.
			int ipf = (int) (1000 / ofps);
			
			// A timer is created when none exists, as on the first call or after stop; otherwise
			// only its interval changes.
			if (repaintTimer == null) { 
				repaintTimer = new CountingTimerThread(this, ipf,"TW repaint timer");
				repaintTimer.start();
			} else {
				repaintTimer.setInterval(ipf);
			}
		}
	}
    
    public void setActive(boolean paused) {
        // While true, repaintDirty skips drawing, and marks keep accumulating until it is set
        // false again.
        this.paused = paused;
   }
 
	public synchronized void onTick(TimerThread t) {
		repaintDirty();

		if (adaptiveRate) {
			int count, ofps;
			frameCounter++;
			// The check runs after a little over half a second's worth of ticks at the current
			// rate, e.g. after 76 ticks at 150 fps.
			if (repaintTimer != null && frameCounter > (frameRate >> 1)) {
				count = repaintTimer.consumeCount();
				ofps = frameRate;
				frameCounter = 0;
				// A zero count raises the rate by half, capped at 150, so 40 becomes 60. A
				// positive count lowers it by that count, not below 13, so 100 with count 10
				// becomes 90.
				if (count == 0) {
					// Raise the frame rate by half, up to 150
					ofps += ofps >> 1;
					ofps = Math.min(ofps, 150);
				} else { // Heuristically +5 or -count
					int inc;
					if (count <= (frameCounter >> 2)) {
						inc = 5;
						inc = Math.min(frameRate + inc, 150);
					} else {
						inc = count;
						inc = Math.max(ofps - inc, 13);
					}
					ofps = inc;
				}
				setFrameRate(ofps);
			}
		}
	}
    
    void flush() {
        repaintDirty();
    }
    
    private synchronized void repaintDirty() {
        // Nothing is drawn while paused or without a graphics context; the dirty flag then stays
        // set, so the marks are kept for the next tick.
        if(!dirty || paused) return;

        final int[] d = dirtyRows;
        final Graphics g = host.getSurfaceGraphics();
        if(g == null) return;
        for(int j = 0; j<TILE_HEIGHT; ++j) {
            int c = d[j];
            d[j] = 0;
            int r;
            int i = 0;
            // Each pass finds the next run of set column bits. The first two loops skip clear
            // bits, four and then one at a time, to the run start r; the next two move i past the
            // set bits, so i ends one past the run. For c = 0b0110, r is 1, i is 3 and b is 6.
            while( c!=0 ) {
                while ((c & 0xf)==0) {i+=4; c >>>= 4;}
                while ((c & 1)==0) {++i; c >>>= 1;}
                r = i++;
                c >>>= 1;
                while ((c & 0xf)==0xf) {i+=4; c >>>= 4;}
                while ((c & 1)==1) {++i; c >>>= 1;}
                // Shifting 1L lets a run that reaches column 31 give i = 32 without overflowing
                // the int shift.
                int b = ((int)((1L<<i)-1) ^ ((1<<r)-1));
                int nr = j+1;
                while( nr<TILE_HEIGHT && (d[nr] & b)==b ) d[nr++] ^= b;
                int x = ( r*tileCols );
                int fx = ( i*tileCols );
                int y = ( j*tileRows );
                int fy = ( nr*tileRows );
                // Edge tiles are clipped to the surface, and any rectangle left empty is skipped.
                if (fx>width) fx = width;
                if (fy>height) fy = height;
                fx -= x;
                fy -= y;
                if (fx<=0 || fy<=0) continue;
                dirtyRect.x = x;
                dirtyRect.y = y;
                dirtyRect.width = fx;
                dirtyRect.height = fy;
                // Drawing makes the image request pixels from startProduction, which reads
                // dirtyRect; flush drops the produced data so the next draw requests them again
                // from the buffer.
                g.drawImage(image, x, y, null);
                image.flush();
            }
        }
        g.dispose();
        dirty = false;
    }
    
    public void paintClip(final Graphics g, final Rectangle clip) {    
        paintRegion(g, clip.x, clip.y, clip.x, clip.y, clip.width, clip.height);
    }
    /**
     * Copies the w by h block at (srcX, srcY) of the buffer to (dstX, dstY), going through the
     * same dirtyRect and producer path as repaintDirty.
     */
    public synchronized void paintRegion(final Graphics g, int dstX, int dstY, int srcX, int srcY, int w, int h) {
        dirtyRect.x = srcX;
        dirtyRect.y = srcY;
        dirtyRect.width = w;
        dirtyRect.height = h;
        g.drawImage(image, dstX, dstY, null);
        image.flush();
    }
    
    
    //
    //  ImageProducer methods to be used by the bitmap double-buffer
    //    
    private static int hints = ImageConsumer.TOPDOWNLEFTRIGHT |
    ImageConsumer.COMPLETESCANLINES |
    ImageConsumer.SINGLEPASS |
    ImageConsumer.SINGLEFRAME;
    
    /**
     * No consumer list is kept: isConsumer always answers true, and pixels are delivered only when
     * a consumer calls startProduction.
     */
    public void addConsumer(ImageConsumer ic) {}
    public boolean isConsumer(ImageConsumer ic) {return true;}
    public void removeConsumer(ImageConsumer ic) {}
    public void requestTopDownLeftRightResend(ImageConsumer ic){}
    public void startProduction(ImageConsumer ic){
        // The consumer gets an image the size of dirtyRect whose first pixel is buffer element x +
        // y*stride, with each row stepping by stride. For example, dirtyRect at (32, 22) with a
        // stride of 1001 starts at 32 + 22*1001 = 22054.
        ic.setDimensions(dirtyRect.width, dirtyRect.height);
        ic.setColorModel(colorModel);
        ic.setHints(hints);
        if (intBuffer!=null) {
            ic.setPixels(0, 0, dirtyRect.width, dirtyRect.height, 
                colorModel, intBuffer, 
                dirtyRect.x+dirtyRect.y*stride, stride);
        } else {
            ic.setPixels(0, 0, dirtyRect.width, dirtyRect.height, 
                colorModel, byteBuffer, 
                dirtyRect.x+dirtyRect.y*stride, stride);            
        }
        ic.imageComplete(ImageConsumer.STATICIMAGEDONE);      
    }
}

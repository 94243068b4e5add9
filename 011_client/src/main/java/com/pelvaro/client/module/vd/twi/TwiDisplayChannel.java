/*
 * Turns orders read from the driver's order stream into region updates, keeping a cache of region
 * rectangles by id and forwarding changes to an optional RegionListener. dispatchOpcode is the
 * entry point: it takes the reader from the driver on first use, so initialize must have set the
 * driver before any order arrives. Each order handler consumes exactly its declared payload length
 * so the next order starts at the right byte. Setup orders are answered with a capability reply
 * through writeToDriver, and the protected no-op hooks let subclasses react to size changes, end
 * orders and drawing.
 */
package com.pelvaro.client.module.vd.twi;

import com.pelvaro.client.gui.DisplayWindow;
import com.pelvaro.client.icaprofile.ProfileSettings;
import com.pelvaro.client.io.hid.HidEvent;
import com.pelvaro.client.module.wd.OrderReader;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.session.AuthContext;
import com.pelvaro.client.session.ChannelHandler;
import com.pelvaro.client.session.MessageEvent;
import com.pelvaro.client.session.SessionEvent;
import com.pelvaro.client.session.VirtualChannelHost;
import com.pelvaro.client.util.RectangleCache;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class TwiDisplayChannel implements ChannelHandler {
    private TWIVirtualDriver driver;
    protected OrderReader reader;
    /**
     * Region id to Rectangle; filled by rect and draw orders, emptied by release orders.
     */
    private RectangleCache rectCache;
    private RegionListener listener;
    /**
     * First byte of the last setup order, exposed through getStateCode.
     */
    private int stateCode;
    protected WinstationDriver station;
    /**
     * Set only by sendCapabilities, when the app-viewed mode accepts the server's 0x10 capability.
     */
    protected boolean dirty;

    {
        reader = null;
        rectCache = new RectangleCache();
        listener = null;
        stateCode = 0;
        station = null;
        dirty = false;
    }

    /**
     * Length is the payload size of this order; cases that do not read a payload of known size
     * skip length bytes so the stream stays aligned.
     */
    protected void dispatchOpcode(byte opcode, int length) throws IOException {
        if (reader == null)
            reader = driver.getOrderReader();

        switch (opcode) {
            case 1:
                handleSetup();
                break;

            case 3:
                skipEntries(length);
                onEnd();
                break;

            case 10:
            case 23:
                // Opcode 10 sets bounds and opcode 23 updates an existing region, told apart by
                // the update flag passed to onDrawRegion.
                readRectOrder(length, opcode);
                break;

            case 11:
                // Reads the 4-byte id; any extra bytes in length are skipped.
                readReleaseOrder(length);
                break;

            case 12:
                readDrawOrder(length);
                break;

            case 2:
            case 21:
            case 22:
            case 58:
            default:
                // orders that are not handled are skipped
                skipEntries(length);
                break;
        }
    }

    /**
     * The winstation driver kept here supplies the text encoding used by readString.
     */
    public void bind(VirtualChannelHost host) {
        station = host.getWinstationDriver();
        host.addHandler(this);
    }

    protected void onEnd() {
    }

    protected void onSizeChange(int w, int h) {
    }

    /**
     * The fixed part is 50 bytes: id 4, clipID 2, two colours 8, two rectangles 32 and flags 4.
     * The rest of length is the caption, so a length of 58 leaves 8 caption bytes.
     */
    private void readRectOrder(int length, int opcode) throws IOException {

        int outputRefCount = 50;
        int flags, clipID, id, backColor, foreColor;
        Rectangle rect, clip;

        id = reader.readInt();
        clipID = reader.readShort();
        backColor = reader.readInt();
        foreColor = reader.readInt();
        rect = readRectangle();
        clip = readRectangle();
        flags = reader.readInt();

        length -= outputRefCount;
        onDrawRegion(id, readString(length), flags, clipID, backColor, foreColor, rect, clip, 
            opcode != 10);
    }

    protected void onDrawRegion(int id, String caption, int flags, int clipID, int backColor, int foreColor,
        Rectangle rect, Rectangle clip, boolean update) {
            
        // A copy is cached, so later changes to the caller's rectangle do not alter the cache.
        rectCache.put(id, new Rectangle(rect));
        if (listener != null) {
            if (update)
                listener.updateRegion(id, flags, rect.x, rect.y, rect.width, rect.height);
            else
                listener.setRegionBounds(id, rect.x, rect.y, rect.width, rect.height);
        }
    }

    private void readReleaseOrder(int length) throws IOException {
        int id;

        id = reader.readInt();
        // Skips whatever follows the 4-byte id; a length of exactly 4 skips nothing.
        skipEntries(length - 4);
        releaseRegion(id);
    }


    protected void releaseRegion(int id) {
        rectCache.remove(id);
        if (listener != null)
            listener.removeRegion(id);
    }

    /**
     * Fields after the 10-byte header (id, flags, bitmapID) are present only when their flag bit
     * is set, and length is reduced for each one read so that the caption gets what remains. For
     * flags 0x03 and length 20, x takes 4 bytes and the caption gets the last 6.
     */
    private void readDrawOrder(int length) throws IOException {
        int flags, bitmapID, id;
        int x = 0, y = 0;
        Rectangle destRect = null;
        Rectangle rect = null;
        int caption = 0;
        String captionText = null;

        id = reader.readInt();
        flags = reader.readInt();
        bitmapID = reader.readShort();

        length -= 10;
        if ((flags & 0x02) != 0) {
            x = reader.readInt();
            length -= 4;
        }
        if ((flags & 0x04) != 0) {
            y = reader.readInt();
            length -= 4;
        }
        if ((flags & 0x08) != 0) {
            destRect = readRectangle();
            length -= 16;
        }
        if ((flags & 0x10) != 0) {
            rect = readRectangle();
            length -= 16;
        }
        if ((flags & 0x20) != 0) {
            caption = reader.readInt();
            length -= 4;
        }
        if ((flags & 0x01) != 0) {
            captionText = readString(length);
        }
        // Bit 0x40 adds a 4-byte value that is read and discarded, and only when there is no
        // caption text.
        if ((flags & 0x40) != 0 && (flags & 0x01) == 0)
            reader.readInt();

        onDrawEvent(id, (flags & 0x02) != 0, x, (flags & 0x04) != 0,
            y, destRect, rect, (flags & 0x20) != 0, caption, captionText);        
    }

    protected void onDrawEvent(int id, boolean useX, int x, boolean useY, int y, Rectangle destRect,
        Rectangle rect, boolean hasCaption, int caption, String captionText) {
            
        // Only the destination rectangle is cached and reported; the other fields are ignored
        // here.
        if (destRect != null)
            rectCache.put(id, destRect);
        if (listener != null && destRect != null)
            listener.setRegionBounds(id, destRect.x, destRect.y, destRect.width, destRect.height);
    }

    public void writeToDriver(byte[] buffer, int offset, int length) {
        driver.sendData(buffer, offset, length);
    }

    protected boolean isAppViewed() {
        return false;
    }

    /**
     * The reply carries hostMode and then capabilityFlags written low byte first. In the base
     * class isAppViewed is false, so the flags are 3 and hostMode is 1 unless the server set bit
     * 0x01.
     */
    private void sendCapabilities(int capabilities) throws IOException {
        int hostMode;
        int capabilityFlags = 0;

        if ((capabilities & 0x01) == 0 && !isAppViewed())
            hostMode = 1;
        else
            hostMode = 0;

        if (isAppViewed()) {
            if ((capabilities & 0x10) != 0) {
                capabilityFlags |= 0x10;
                dirty = true;
            }
        } else {
            capabilityFlags = 3;
        }

        byte[] response = {1, 8, 0, 0, 3, 2, (byte) hostMode, (byte) capabilityFlags,
            (byte) (capabilityFlags >> 8), (byte) (capabilityFlags >> 16), (byte) (capabilityFlags >> 24)};

        writeToDriver(response, 0, response.length);
    }

    public synchronized boolean verifyCredentials(String domain, String userID, AuthContext authContext) {
        return false;
    }

    /**
     * Reads byte by byte; a zero or negative total reads nothing.
     */
    protected void skipEntries(int total) throws IOException {
        for (int i = 0; i < total; i++) {
            reader.readByte();
        }
    }

    /**
     * The stream sends edges, not a size: left 10 and right 30 become x 10 and width 20.
     */
    protected Rectangle readRectangle() throws IOException {
        int left, top, right, bottom;

        left = reader.readInt();
        top = reader.readInt();
        right = reader.readInt();
        bottom = reader.readInt();

        return new Rectangle(left, top, right - left, bottom - top);

    }

    protected String getEncoding() {
        return station.getEncoding();
    }

    /**
     * Always consumes all length bytes to keep the stream aligned, but keeps only those before the
     * first zero. For "ab", zero, "xyz" with length 6 it returns "ab". A length of zero or less
     * returns null. If the session encoding is unsupported, the platform default charset is used.
     */
    private String readString(int length) throws IOException {
        String s = null;
        byte[] data;
        int i;
        
        if (length > 0) {
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            // Reads in chunks of at most 1024 bytes; once a zero is found, later chunks are read
            // and dropped.
            byte[] chunk = new byte[Math.min(length, 1024)];
            int remaining = length;
            boolean terminated = false;
            while (remaining > 0) {
                int n = Math.min(remaining, chunk.length);
                reader.readBytes(chunk, 0, n);
                if (!terminated) {
                    int end = 0;
                    while (end < n && chunk[end] != 0)
                        end++;
                    collected.write(chunk, 0, end);
                    terminated = end < n;
                }
                remaining -= n;
            }
            data = collected.toByteArray();
            i = data.length;

            try {
                s = new String(data, 0, i, getEncoding());
            } catch (UnsupportedEncodingException ex) {
                s = new String(data, 0, i);
            }
        }

        return s;
    }

    public void setListener(RegionListener listener) {
        this.listener = listener;
    }

    public Rectangle getCachedRectangle(int id) {
        return (Rectangle) rectCache.get(id);
    }

    public void onStateChange(SessionEvent event) {
    }

    public void onMessage(MessageEvent event) {
    }

    public void onHidEvent(HidEvent event) {
    }

    /**
     * Must run before the first dispatchOpcode, which takes its order reader from this driver.
     */
    protected void initialize(TWIVirtualDriver driver, ProfileSettings settings) {
        this.driver = driver;

    }

    public DisplayWindow getDisplay() {
        return driver.getDisplayWindow();
    }

    public void onConnect() {
    }

    public void onDisconnect() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Reads a fixed 17 bytes, ignoring several padding fields, and reports the virtual window size
     * before sending the capability reply.
     */
    protected void handleSetup() throws IOException {
        int captionFlags, bitmapFlags, OSL, OSLFlags, virtualWindowWidth, virtualWindowHeight;

        stateCode = reader.readByte();
        captionFlags = reader.readByte();
        bitmapFlags = reader.readByte();
        OSL = reader.readByte();
        OSLFlags = reader.readByte();
        reader.readByte();
        reader.readShort();
        virtualWindowWidth = reader.readShort();
        virtualWindowHeight = reader.readShort();
        reader.readByte();
        int capabilities = reader.readInt();

        onSizeChange(virtualWindowWidth, virtualWindowHeight);
        sendCapabilities(capabilities);
    }

    public int getStateCode() {
        return stateCode;
    }

    /**
     * Sends a locally chosen size through the same hook that server setup orders use.
     */
    public void setDisplaySize(Dimension size) {
        onSizeChange(size.width, size.height);
    }

}

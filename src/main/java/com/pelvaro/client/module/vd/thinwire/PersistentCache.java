/*
 * Keeps a directory of page files, one per width and height pair, each named by the two values as
 * 8 hex digits plus ".dim". It reports on them to the session through the WinstationDriver given
 * to setSink. Each file holds a header handled by PersistentCacheFile, followed by 2048-byte pages
 * from byte 24. One file is held open at a time, and one buffer serves every page read and write,
 * with its pending contents written back to the page that header.firstFree names. initialdim.dat
 * records the dimensions in use, and listing, size, delete and evict reports go out as small byte
 * messages.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.icaprofile.FileProfile;
import com.pelvaro.client.module.vd.thinwire.two.FileCache;
import com.pelvaro.client.module.winstation.WinstationDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import netscape.security.PrivilegeManager;

public final class PersistentCache implements HeaderStore {
    private File cacheDir;
    private static final int HEADER_SIZE = 5;
    private static final int ENTRY_SIZE = 14;
    private WinstationDriver sink;
    private boolean available;
    /**
     * Single page buffer shared by readPage, writePage and savePageState. Callers fill or read the
     * returned array directly.
     */
    private byte[] pageBuffer = new byte[2048];
    private PersistentCacheFile header;
    private String currentName;
    private int[] dimensions = new int[2];
    private RandomAccessFile file;
    /**
     * Counts consecutive open, create or read failures. More than 10 sends the evict notice, and a
     * successful create or read resets the count.
     */
    private int failCount;
    /**
     * Cleared by the first readPage or writePage, which records the dimensions in initialdim.dat
     * if they differ from the stored ones.
     */
    private boolean firstAccess = true;
    private int maxSize;

    public PersistentCache(String cacheDir, int maxSize) {
        this.maxSize = maxSize;
        if (cacheDir != null) {
            this.cacheDir = new File(cacheDir);
        } else {
            this.cacheDir = FileProfile.resolveIniDir(null);
            if (this.cacheDir != null) {
                this.cacheDir = new File(this.cacheDir, "Cache");
            }
        }

        PrivilegeManager.enablePrivilege("UniversalFileAccess");
        // The cache is usable only when the directory exists or can be created and is writable;
        // only then is initialdim.dat read.
        this.available = this.cacheDir != null
                && (this.cacheDir.exists() || this.cacheDir.mkdirs())
                && this.cacheDir.canWrite();

        if (this.available) {
            currentName = readDimName(this.cacheDir, dimensions);
        }
    }

    /**
     * Only sets the directory: available stays false and no dimensions are loaded.
     */
    public PersistentCache(File dir) {
        this.cacheDir = dir;
    }

    public boolean isAvailable() {
        return available;
    }

    private static String toHex8(int val) {
        String hex;
        // Integer.toHexString gives up to 8 digits, and negative values already come out as 8
        // digits of two's complement, so the result is always 8 characters; for example, 1024
        // becomes 00000400.
        for (hex = Integer.toHexString(val); hex.length() < 8; hex = "0" + hex) {
        }
        return hex;
    }

    /**
     * Returns the page-file name for the stored dimensions and copies them into out. It returns
     * null when initialdim.dat is missing or unreadable, and then leaves out untouched.
     */
    public static synchronized String readDimName(File dir, int[] out) {
        PrivilegeManager.enablePrivilege("UniversalFileRead");
        File marker = new File(dir, "initialdim.dat");
        String result = null;

        if (marker.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(marker);
                BufferedInputStream bis = new BufferedInputStream(fis, 10);
                DataInputStream dis = new DataInputStream(bis);
                int w = dis.readInt();
                int h = dis.readInt();
                result = toHex8(w) + toHex8(h) + ".dim";
                if (out != null) {
                    out[0] = w;
                    out[1] = h;
                }
            } catch (NullPointerException | IOException ignored) {
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return result;
    }

    private static synchronized void writeInitialDim(File dir, int w, int h) {
        PrivilegeManager.enablePrivilege("UniversalFileWrite");
        File marker = new File(dir, "initialdim.dat");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(marker);
            BufferedOutputStream bos = new BufferedOutputStream(fos, 10);
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(w);
            dos.writeInt(h);
            dos.flush();
        } catch (NullPointerException | IOException ignored) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private RandomAccessFile openPage(int w, int h, String mode) {
        // Whatever file is already open is returned, whatever w, h and mode are asked for.
        if (file != null) {
            return file;
        }
        File pageFile = new File(cacheDir, toHex8(w) + toHex8(h) + ".dim");
        PrivilegeManager.enablePrivilege("UniversalFileAccess");

        // A missing file yields null without counting a failure.
        if (pageFile.exists()) {
            try {
                file = new RandomAccessFile(pageFile, mode);
                header = new PersistentCacheFile(file);
                header.readHeader();
            } catch (IOException ignored) {
                closeFile();
                return null;
            }

            // Accept only files carrying the expected signature.
            if (header.magic != 1145654611 || header.reserved != 0) {
                closeFile();
                return null;
            }
        }
        return file;
    }

    private void closeFile() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
        file = null;
        header = null;
    }

    private RandomAccessFile createPage(int w, int h) {
        File pageFile = new File(cacheDir, toHex8(w) + toHex8(h) + ".dim");
        PrivilegeManager.enablePrivilege("UniversalFileAccess");

        if (pageFile.exists()) {
            failCount++;
            if (failCount > 10) {
                sendEvictNotice();
            }
            return null;
        }

        try {
            file = new RandomAccessFile(pageFile, "rw");
            header = new PersistentCacheFile(file);
            header.reset(w, h);
            header.writeHeader();
        } catch (IOException ignored) {
            failCount++;
            if (failCount > 10) {
                sendEvictNotice();
            }
            return null;
        }

        failCount = 0;
        return file;
    }

    public int listEntries(Vector out, int startIndex) {
        int result = -1;
        PrivilegeManager.enablePrivilege("UniversalFileAccess");

        // The list is built only when out is empty, so later batch calls reuse it.
        if (out.size() == 0) {
            DimFileFilter filter = new DimFileFilter();
            String[] names = cacheDir.list(filter);

            boolean hasCurrent = currentName != null;
            int curW = dimensions[0];
            int curH = dimensions[1];

            for (int i = 0; i < names.length; i++) {
                String name = names[i].toString();
                String hi = name.substring(0, 8);
                String lo = name.substring(8, 16);
                // Parsing as Long and then taking intValue turns 8 digits above 7FFFFFFF back into
                // the negative int that toHex8 wrote. For example, 0000040000000300.dim gives 1024
                // by 768.
                int w = Long.valueOf(hi, 16).intValue();
                int h = Long.valueOf(lo, 16).intValue();

                // Only files whose header passes openPage's check are listed, and each is closed
                // again at once.
                if (openPage(w, h, "r") != null) {
                    closeFile();
                    File f = new File(cacheDir, names[i]);
                    CacheKey entry = new CacheKey(names[i].toString(), f.length(), f.canWrite());
                    // The current dimension file is moved to the front of the list.
                    if (hasCurrent && out.size() > 0 && w == curW && h == curH) {
                        // The old first element moves to the end and the current file takes index
                        // 0. With an empty list, the current file is simply appended.
                        out.addElement(out.firstElement());
                        out.setElementAt(entry, 0);
                    } else {
                        out.addElement(entry);
                    }
                }
            }

            // The size sent is maxSize minus the FileCache size, never below 0, and it is sent
            // only when that size is positive.
            int freeBytes = new FileCache(cacheDir, maxSize).getSize();
            if (freeBytes > 0) {
                sendCacheSize(Math.max(0, maxSize - freeBytes));
            }
        }

        int remaining = out.size() - startIndex;
        int batch = remaining;
        // At most 37 entries go per message. With 50 entries, start 0 sends 37 and returns 37,
        // then start 37 sends 13 and returns -1.
        if (batch > 37) {
            batch = 37;
            result = startIndex + batch;
        }

        sendEntries(out, startIndex, batch);
        return result;
    }

    private void sendCacheSize(int size) {
        byte[] buf = new byte[11];
        // Every message starts with byte 58; bytes 1-2 hold the little-endian count of bytes from
        // byte 3 on, and byte 3 is the message code. Here that count is 8, covering code 2, a
        // 4-byte little-endian size and three zero bytes.
        buf[0] = (byte) 58;
        buf[1] = 8;
        buf[2] = 0;
        buf[3] = 2;
        buf[4] = (byte) (size);
        buf[5] = (byte) (size >> 8);
        buf[6] = (byte) (size >> 16);
        buf[7] = (byte) (size >> 24);

        try {
            sink.sendData(buf);
        } catch (IOException ignored) {
        }
    }

    private void sendEntries(Vector items, int start, int count) {
        byte[] buf = new byte[HEADER_SIZE + ENTRY_SIZE * count];
        // Covers the code and count bytes plus the entries.
        int payloadLen = ENTRY_SIZE * count + 2;

        buf[0] = (byte) 58;
        buf[1] = (byte) payloadLen;
        buf[2] = (byte) (payloadLen >> 8);
        buf[3] = 4;
        buf[4] = (byte) count;

        for (int i = 0; i < count; i++) {
            CacheKey entry = (CacheKey) items.elementAt(start + i);
            // Each 14-byte entry holds hashHigh, hashLow and timestamp as little-endian ints, then
            // 0 for a persistent entry or 1 otherwise, then a zero byte.
            int off = HEADER_SIZE + i * ENTRY_SIZE;

            buf[off] = (byte) entry.hashHigh;
            buf[off + 1] = (byte) (entry.hashHigh >> 8);
            buf[off + 2] = (byte) (entry.hashHigh >> 16);
            buf[off + 3] = (byte) (entry.hashHigh >> 24);

            buf[off + 4] = (byte) entry.hashLow;
            buf[off + 5] = (byte) (entry.hashLow >> 8);
            buf[off + 6] = (byte) (entry.hashLow >> 16);
            buf[off + 7] = (byte) (entry.hashLow >> 24);

            buf[off + 8] = (byte) entry.timestamp;
            buf[off + 9] = (byte) (entry.timestamp >> 8);
            buf[off + 10] = (byte) (entry.timestamp >> 16);
            buf[off + 11] = (byte) (entry.timestamp >> 24);

            buf[off + 12] = (byte) (entry.isPersistent ? 0 : 1);
            buf[off + 13] = 0;
        }

        try {
            sink.sendData(buf);
        } catch (IOException ignored) {
        }
    }

    public byte[] writePage(int w, int h, int lastFreeIdx) {
        if (firstAccess) {
            String nameFromInput = toHex8(w) + toHex8(h) + ".dim";
            if (!nameFromInput.equals(currentName)) {
                writeInitialDim(cacheDir, w, h);
            }
            firstAccess = false;
        }

        RandomAccessFile f = openPage(w, h, "rw");
        if (f == null) {
            // Without a file, a nonzero lastFreeIdx returns the buffer without writing; only index
            // 0 creates a new page file.
            if (lastFreeIdx != 0) {
                return pageBuffer;
            }
            f = createPage(w, h);
            if (f == null) {
                return pageBuffer;
            }
        }

        // pageBuffer is first written back to the page header.firstFree names, unless none is
        // recorded (-1) or it is the same page. lastFreeIdx then becomes the page tracked for the
        // next write-back.
        if (header.firstFree != -1 && header.firstFree != lastFreeIdx) {
            try {
                // Pages start after the 24-byte header, so page 3 is at 24 + 3 * 2048 = 6168.
                f.seek(24 + header.firstFree * 2048);
                f.write(pageBuffer, 0, 2048);
            } catch (IOException ignored) {
                closeFile();
                return pageBuffer;
            }
        }

        header.firstFree = lastFreeIdx;
        return pageBuffer;
    }

    public byte[] readPage(int w, int h, int[] prevIndex, int pageIdx) {
        if (firstAccess) {
            String nameFromInput = toHex8(w) + toHex8(h) + ".dim";
            if (!nameFromInput.equals(currentName)) {
                writeInitialDim(cacheDir, w, h);
            }
            firstAccess = false;
        }

        // Opening in rw mode fails for a file that cannot be written, and that failure clears the
        // state for the read-only retry below.
        RandomAccessFile f = openPage(w, h, "rw");
        if (f == null) {
            // A read-only page file is still read.
            f = openPage(w, h, "r");
        }
        if (f == null) {
            failCount++;
            if (failCount > 10) {
                sendEvictNotice();
            }
            return null;
        }

        try {
            f.seek(24 + pageIdx * 2048);
            f.read(pageBuffer, 0, 2048);
        } catch (IOException ignored) {
            closeFile();
            failCount++;
            if (failCount > 10) {
                sendEvictNotice();
            }
            return null;
        }

        failCount = 0;
        // Only a read of the page header.firstFree names returns the lastFree index that
        // savePageState stored; any other page gives 0.
        if (pageIdx == header.firstFree) {
            prevIndex[0] = header.lastFree;
        } else {
            prevIndex[0] = 0;
        }
        return pageBuffer;
    }

    /**
     * Flushes pageBuffer to the tracked page, stores lastFreeIdx in the header, writes the header
     * and closes the file. It does nothing when no file is open, and the width and height are not
     * used.
     */
    public void savePageState(int w, int h, int lastFreeIdx) {
        if (file != null) {
            try {
                if (header.firstFree != -1) {
                    file.seek(24 + header.firstFree * 2048);
                    file.write(pageBuffer, 0, 2048);
                }
                header.lastFree = lastFreeIdx;
                header.writeHeader();
                closeFile();
            } catch (IOException ignored) {
            }
        }
    }

    public void close() {
        closeFile();
    }

    public void deletePage(int w, int h) {
        File p = new File(cacheDir, toHex8(w) + toHex8(h) + ".dim");
        PrivilegeManager.enablePrivilege("UniversalFileAccess");

        if (p.exists()) {
            try {
                p.delete();
            } catch (SecurityException ignored) {
            }
        }
    }

    public void sendDeleteNotice(int w, int h) {
        // Code 1 carries the width and then the height, each as a little-endian int, under the
        // same 58-and-length framing.
        byte[] buf = new byte[12];
        buf[0] = (byte) 58;
        buf[1] = 9;
        buf[3] = 1;
        buf[4] = (byte) w;
        buf[5] = (byte) (w >> 8);
        buf[6] = (byte) (w >> 16);
        buf[7] = (byte) (w >> 24);
        buf[8] = (byte) h;
        buf[9] = (byte) (h >> 8);
        buf[10] = (byte) (h >> 16);
        buf[11] = (byte) (h >> 24);

        try {
            sink.sendData(buf);
        } catch (IOException ignored) {
        }
    }

    private void sendEvictNotice() {
        // Length 1 covers only code byte 5; nothing else is sent.
        byte[] buf = new byte[4];
        buf[0] = (byte) 58;
        buf[1] = 1;
        buf[3] = 5;

        try {
            sink.sendData(buf);
        } catch (IOException ignored) {
        }
    }

    /**
     * Must be set before listEntries runs or any notice is sent, since every send goes through
     * this sink.
     */
    public void setSink(WinstationDriver s) {
        this.sink = s;
    }

    // Accepts names made of 16 hex digits followed by ".dim".
    private final class DimFileFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            // Length 20 is the 16 digits plus the 4-character suffix, and Character.digit returns
            // -1 for any non-hex character.
            if (!name.endsWith(".dim") || name.length() != 20) {
                return false;
            }
            for (int i = 0; i < 16; i++) {
                if (Character.digit(name.charAt(i), 16) == -1) {
                    return false;
                }
            }
            return true;
        }
    }
}

/*
 * Keeps one disk cache entry, named by a 16-character base-32 key, a dot, a type letter and two
 * base-32 digits. Each file starts with a 12-byte header: an int payload length and a long
 * millisecond timestamp. Stored entries ('B') follow the header with their payload. Persistent
 * entries ('A') are header-only with length 0. One constructor writes a new stored entry, one
 * creates a persistent entry, and one parses an existing file name and checks the file's contents.
 * Status is kept as bits in flags. Every file access locks the interned base name, so all
 * instances with the same key take turns on the disk.
 */
package com.pelvaro.client.module.vd.thinwire;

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

public class CacheFile {
    private static final int SMALL_BUFFER_SIZE = 4;
    private static final int MEDIUM_BUFFER_SIZE = 8;
    private static final int LARGE_BUFFER_SIZE = 16;
    private static final int HALF_BUFFER_SIZE = 32;
    private static final int FLAG_ERROR = 0x80;
    private static final int FIELD_MASK_5BIT = 31;
    private static final int FIELD_MASK_MID = 992;
    private static final int FIELD_MASK_10BIT = 1023;
    private static final int FIELD_MASK_HIGH = 31744;
    private static final int FIELD_SHIFT_5 = 5;
    private static final int FIELD_SHIFT_10 = 10;
    private static final char TYPE_CODE_PERSISTENT = 'A';
    private static final char TYPE_CODE_STORED = 'B';
    private static final char TYPE_CHAR_PERSISTENT = 'a';
    private static final char TYPE_CHAR_STORED = 'b';
    private static final int INT_BYTES = SMALL_BUFFER_SIZE;

    /**
     * 4 bytes for the length int plus 8 for the timestamp long, as written by writeHeader; it
     * comes to 12.
     */
    public static final int HEADER_SIZE = MEDIUM_BUFFER_SIZE + INT_BYTES;

    /**
     * Parsed from the first 14 characters of baseName, not from packedParams. They feed the
     * checksum.
     */
    private int firstId;
    private int secondId;
    private int checksum;
    /**
     * Bits: 0x80 marks an error or an unfinished write. 0x4 marks a file that cannot be written,
     * which delete then skips. 0x8 is what isLocked reports. 0x10 is what isRenamePending reports
     * and is set by the file-name constructor. 0x20 marks a file that is absent or deleted.
     */
    private int flags;
    /**
     * Bits 0-4 hold the first id, bits 5-9 the second and bits 10-14 the third. Only the low 10
     * bits become the file-name suffix. For example, ids 3, 1, 2 pack to 3 | 32 | 2048 = 2083.
     */
    private int packedParams;
    /**
     * Taken from characters 14-15 of the base name.
     */
    private int typeBits;
    private int dataLength = 0;
    private boolean persistent;
    private boolean storable;
    private boolean invalid;
    private String baseName;
    private String fileName;
    private File file;
    private int hashA;
    private int hashB;
    /**
     * The index is the number of zeros to prepend, so at most six.
     */
    private static String[] PAD_ZEROS = { "", "0", "00", "000", "0000", "00000", "000000" };

    /**
     * Writes the payload at once. If node is not valid base-32 at the parsed positions,
     * parseNameFields clears storable and store writes nothing. With ids 3, 1, 2 the low ten bits
     * are 35, which is "13", giving the name node + ".B13".
     */
    public CacheFile(File cacheDir, String node, int firstId, int secondId, int thirdId, byte[] data, int offset, int length) {
        this.packedParams = (firstId | (secondId << FIELD_SHIFT_5) | (thirdId << FIELD_SHIFT_10));
        this.persistent = false;
        this.invalid = false;
        this.storable = true;
        this.baseName = node.intern();
        parseNameFields();
        final StringBuffer nameBuffer = new StringBuffer(20);
        nameBuffer.append(this.baseName);
        this.fileName = appendSuffix(nameBuffer, getTypeChar(), this.packedParams);
        this.file = new File(cacheDir, this.fileName);
        store(data, offset, length);
    }

    /**
     * Creates the header-only file at once through updateTimestamp, with dataLength still 0.
     */
    public CacheFile(File cacheDir, String node, int firstId, int secondId, int thirdId) {
        this.packedParams = (firstId | (secondId << FIELD_SHIFT_5) | (thirdId << FIELD_SHIFT_10));
        this.persistent = true;
        this.invalid = false;
        this.storable = false;
        this.baseName = node.intern();
        parseNameFields();
        final StringBuffer nameBuffer = new StringBuffer(20);
        nameBuffer.append(this.baseName);
        this.fileName = appendSuffix(nameBuffer, getTypeChar(), this.packedParams);
        this.file = new File(cacheDir, this.fileName);
        updateTimestamp();
    }

    /**
     * Rebuilds an entry from a name found on disk. A file whose name passes validation also has
     * its contents checked by isValid. The boolean result is dropped, but the flags isValid sets
     * remain.
     */
    public CacheFile(File cacheDir, String filename) {
        final int dotIndex = filename.indexOf('.');
        final int dotIndex2 = filename.indexOf('.', dotIndex + 1);
        // indexOf gives -1 when there is no second dot, so this test is true only when the name
        // has at least two dots. In that case only the error bit is set.
        if (dotIndex2 > dotIndex) {
            flags |= FLAG_ERROR;
        } else if (dotIndex >= 0) {
            baseName = filename.substring(0, dotIndex).intern();
            fileName = filename.intern();
            validateName();
            if ((flags & FLAG_ERROR) == 0 && !invalid) {
                file = new File(cacheDir, fileName);
                isValid();
                flags |= 0x10;
            }
        } else {
            invalid = true;
            storable = false;
            persistent = false;
        }
    }

    /**
     * parseExtension reads characters 17-19 of the new name. So the extension must start with the
     * type letter and be followed by two base-32 digits.
     */
    public void setExtension(String extension) {
        if (!fileName.endsWith(extension)) {
            final StringBuffer f = new StringBuffer();
            f.append(baseName);
            f.append('.');
            f.append(extension);
            fileName = f.toString().intern();
            parseExtension();
        }
    }

    public void updateParams(int firstId, int secondId, int thirdId) {
        // The file is renamed only when the first two ids differ from the current ones; packedParams
        // is replaced either way.
        if (updateIfSameKey(firstId, secondId, thirdId)) {
            return;
        }
        final StringBuffer nameBuffer = new StringBuffer(20);
        nameBuffer.append(baseName);
        // The suffix is built from the packedParams value that updateIfSameKey just stored.
        fileName = appendSuffix(nameBuffer, getTypeChar(), packedParams);
        final File newFile = new File(file.getParent(), fileName);
        file.renameTo(newFile);
        file = newFile;
    }

    /**
     * Persistent entries are checked as header-only files, all others as header plus payload.
     */
    private boolean isValid() {
        if (persistent) {
            return checkPersistentFile();
        }
        return checkDataFile();
    }

    private boolean checkPersistentFile() {
        // baseName is interned, so every instance with the same name locks the same object.
        synchronized (baseName) {
            if (file.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    final BufferedInputStream bis = new BufferedInputStream(fis, SMALL_BUFFER_SIZE);
                    final DataInputStream chk = new DataInputStream(bis);
                    // A persistent file is valid only if its header length is 0 and the file is
                    // exactly 12 bytes. A read-only file gets bit 0x4 but still counts as valid.
                    if (0 != chk.readInt() || file.length() != HEADER_SIZE) {
                        flags |= FLAG_ERROR;
                    } else if (!file.canWrite()) {
                        flags |= 0x4;
                    }

                } catch (final NullPointerException e) {
                } catch (final IOException e) {
                    flags |= FLAG_ERROR;
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (final IOException e) {
                    }
                }
            } else {
                // An absent file gets bit 0x20 but no error, so the check still returns true.
                flags |= 0x20;
            }
        }
        return (flags & FLAG_ERROR) == 0;
    }

    private synchronized boolean checkDataFile() {
        synchronized (baseName) {
            if (file.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    final BufferedInputStream bis = new BufferedInputStream(fis, SMALL_BUFFER_SIZE);
                    final DataInputStream chk = new DataInputStream(bis);
                    final int dlen = chk.readInt();
                    // The header length must match the payload bytes on disk. For example, a
                    // 112-byte file needs a header length of 100.
                    if (dlen != file.length() - HEADER_SIZE) {
                        flags |= FLAG_ERROR;
                    } else if (dataLength == 0) {
                        dataLength = dlen;
                        checksum = firstId ^ secondId ^ dataLength;
                    } else if (dataLength != dlen) {
                        flags |= FLAG_ERROR;
                    }
                    if (!file.canWrite()) {
                        flags |= 0x4;
                    }

                } catch (final NullPointerException e) {
                } catch (final IOException e) {
                    flags |= FLAG_ERROR;
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (final IOException e) {
                    }
                }
            } else {
                flags |= 0x20;
            }
        }
        return (flags & FLAG_ERROR) == 0;
    }

    public void store(byte[] data, int offset, int length) {
        // Persistent and invalid entries never write a payload.
        if (!storable) {
            return;
        }
        writeData(data, offset, length);
    }

    private void writeHeader(DataOutputStream out) throws IOException {
        out.writeInt(dataLength);
        out.writeLong(System.currentTimeMillis());
    }

    /**
     * FileOutputStream truncates the file, so any payload is dropped and only the header is left.
     * The error bit is set first and cleared only after the flush, so a failed write leaves the
     * entry marked corrupt.
     */
    public void updateTimestamp() {
        FileOutputStream fos = null;
        synchronized (baseName) {
            flags |= FLAG_ERROR;
            try {
                fos = new FileOutputStream(file);
                final BufferedOutputStream bos = new BufferedOutputStream(fos);
                final DataOutputStream out = new DataOutputStream(bos);
                writeHeader(out);
                bos.flush();
                // A header-only entry's checksum is firstId alone.
                checksum = firstId;
                flags &= 0xFFFFFF7F;
            } catch (final NullPointerException e) {
            } catch (final IOException e) {
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (final IOException e) {
                }
            }
        }
    }

    synchronized private void writeData(byte[] buf, int off, int len) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        DataOutputStream out = null;
        synchronized (baseName) {
            // Same pattern as updateTimestamp: the entry stays marked corrupt unless the whole
            // write and flush finish.
            flags |= FLAG_ERROR;
            try {
                fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos);
                out = new DataOutputStream(bos);
                // Set before writeHeader so that the header records the new length.
                dataLength = len;
                writeHeader(out);
                out.write(buf, off, len);
                bos.flush();
                // Example: firstId 1, secondId 2 and length 100 give 1 ^ 2 ^ 100 = 103.
                checksum = firstId ^ secondId ^ dataLength;
                flags &= 0xFFFFFF7F;
            } catch (final NullPointerException e) {
            } catch (final IOException e) {
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (final IOException e) {
                }
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (final IOException e) {
                }
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (final IOException e) {
                }
            }
        }
    }

    /**
     * Only stored entries have a payload to read. Persistent and invalid entries return false.
     */
    public boolean read(byte[] buf, int off) {
        if (persistent) {
            return false;
        }
        if (storable) {
            return readDataFile(buf, off);
        }
        return false;
    }

    /**
     * buf needs room for dataLength bytes from off. dataLength comes from a write or from
     * checkDataFile; while it is 0 nothing is copied. After reading, the timestamp is rewritten to
     * mark the entry as used.
     */
    synchronized private boolean readDataFile(byte[] buf, int off) {
        RandomAccessFile raf = null;
        FileInputStream fis = null;
        synchronized (baseName) {
            flags |= FLAG_ERROR;
            try {
                fis = new FileInputStream(file);
                final BufferedInputStream bis = new BufferedInputStream(fis, MEDIUM_BUFFER_SIZE + INT_BYTES);
                final DataInputStream in = new DataInputStream(bis);
                in.skipBytes(MEDIUM_BUFFER_SIZE + INT_BYTES);
                in.readFully(buf, off, dataLength);
                try {
                    // The input stream is closed before the same file is opened again for writing.
                    fis.close();
                    fis = null;
                } catch (final IOException e) {
                }
                raf = new RandomAccessFile(file, "rw");
                // Skips the length int so that only the 8 timestamp bytes are overwritten. The
                // payload is left as it is.
                raf.skipBytes(INT_BYTES);
                raf.writeLong(System.currentTimeMillis());
                flags &= 0xFFFFFF7F;
            } catch (final NullPointerException e) {
            } catch (final IOException e) {
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (final IOException e) {
                }
                try {
                    if (raf != null) {
                        raf.close();
                    }
                } catch (final IOException e) {
                }
            }
        }

        return (flags & FLAG_ERROR) == 0;
    }

    /**
     * Returns true at once if the entry is already marked absent. Files marked read-only (0x4) are
     * left alone. A successful delete sets 0x20.
     */
    public synchronized boolean delete() {
        boolean deleted = (flags & 0x20) != 0;
        synchronized (baseName) {
            if (!deleted && (flags & 0x4) == 0) {
                deleted = file.delete();
                if (deleted) {
                    flags |= 0x20;
                }
            }
        }
        return deleted;
    }

    public synchronized boolean isStorable() {
        return storable;
    }

    public synchronized boolean isInvalid() {
        return invalid;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isLocked() {
        return (flags & 0x8) != 0;
    }

    public synchronized boolean isRenamePending() {
        return (flags & 0x10) != 0;
    }

    public synchronized void clearRenamePending() {
        flags &= 0xFFFFFFEF;
    }

    public synchronized boolean isMissing() {
        return (flags & 0x20) != 0;
    }

    public synchronized void setMissing(boolean missing) {
        if (missing) {
            flags |= 0x20;
        } else {
            flags &= 0xFFFFFFDF;
        }
    }

    public synchronized boolean isCorrupt() {
        return (flags & FLAG_ERROR) != 0;
    }

    public synchronized int getPrimaryId() {
        // With packedParams 2083: 2083 & 31 = 3.
        return packedParams & FIELD_MASK_5BIT;
    }

    public synchronized int getSecondaryId() {
        // With 2083: (2083 & 992) >>> 5 = 32 >>> 5 = 1.
        return (packedParams & FIELD_MASK_MID) >>> FIELD_SHIFT_5;
    }

    synchronized private int getTertiaryId() {
        // With 2083: (2083 & 31744) >>> 10 = 2048 >>> 10 = 2.
        return (packedParams & FIELD_MASK_HIGH) >>> FIELD_SHIFT_10;
    }

    public synchronized void setTertiaryId(int tertiaryId) {
        // 0xFFFF83FF clears bits 10-14 before the new id is ORed in. Values above 31 reach bits
        // beyond that field.
        packedParams = packedParams & 0xFFFF83FF | tertiaryId << FIELD_SHIFT_10;
    }

    synchronized private boolean updateIfSameKey(int firstId, int secondId, int thirdId) {
        final int newParams = firstId | (secondId << FIELD_SHIFT_5) | (thirdId << FIELD_SHIFT_10);
        // Compares only the low 10 bits, which hold the first and second ids in the file suffix. A
        // change to the third id alone returns true, so the file is not renamed.
        final boolean sameKey = (newParams & FIELD_MASK_10BIT) == (packedParams & FIELD_MASK_10BIT);
        packedParams = newParams;
        return sameKey;
    }

    /**
     * Example: ids 3, 1, 2, not persistent: 24 + 4 + 4 + 0 = 32.
     */
    public static int computeHashA(int firstId, int secondId, int thirdId, boolean persist) {
        return (firstId << 3) + (secondId << 2) + (thirdId << 1) + (persist ? 1 : 0);
    }

    /**
     * Same example: 3 + 2 + 4 + 0 = 9.
     */
    public static int computeHashB(int firstId, int secondId, int thirdId, boolean persist) {
        return firstId + (secondId << 1) + (thirdId << 1) + (persist ? 1 : 0);
    }

    /**
     * Uses the ids from packedParams, not the ones parsed from the base name.
     */
    public void computeHashes() {
        final int firstId = getPrimaryId();
        final int secondId = getSecondaryId();
        final int thirdId = getTertiaryId();
        hashB = computeHashB(firstId, secondId, thirdId, persistent);
        hashA = computeHashA(firstId, secondId, thirdId, persistent);
    }

    public int getHashA() {
        return hashA;
    }

    public int getHashB() {
        return hashB;
    }

    public int getTypeBits() {
        return typeBits;
    }

    public File getFile() {
        return file;
    }

    public String getBaseName() {
        return baseName;
    }

    public int getChecksum() {
        return checksum;
    }

    synchronized public int getDataLength() {
        return dataLength;
    }

    synchronized public int getTotalLength() {
        // The file's full size on disk: payload plus the 12-byte header.
        return dataLength + MEDIUM_BUFFER_SIZE + INT_BYTES;
    }

    /**
     * Reads bytes 4-11 of the file. Returns -1 when they cannot be read, and an I/O error also
     * sets the error bit. This method locks only the instance, not baseName.
     */
    synchronized public long readTimestamp() {
        long ts = -1;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            final BufferedInputStream bis = new BufferedInputStream(fis, MEDIUM_BUFFER_SIZE + INT_BYTES);
            final DataInputStream in = new DataInputStream(bis);
            in.skipBytes(INT_BYTES);
            ts = in.readLong();
        } catch (final NullPointerException e) {
        } catch (final IOException e) {
            flags |= FLAG_ERROR;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (final IOException e) {
            }
        }
        return ts;
    }

    /**
     * Left-pads the base-32 form of val with zeros to len digits. The digit count must be between
     * len - 6 and len, or PAD_ZEROS is indexed out of range. Examples: 35 with len 2 gives "13"; 5
     * gives "05".
     */
    private static void appendPadded(StringBuffer sb, long val, int len) {
        final String s = Long.toString(val, HALF_BUFFER_SIZE);
        final int l = len - s.length();
        sb.append(PAD_ZEROS[l]);
        sb.append(s);
    }

    private static String buildName(StringBuffer sb, int firstId, int secondId, int thirdId) {
        // Masking to an unsigned long makes negative ints print as unsigned. 2^32 - 1 needs all 7
        // base-32 digits. 7 + 7 + 2 = 16 characters, the length validateName requires. For
        // example, ids 1, 2, 3 give "0000001000000203".
        appendPadded(sb, firstId & 0xFFFFFFFFL, 7);
        appendPadded(sb, secondId & 0xFFFFFFFFL, 7);
        appendPadded(sb, thirdId & 0xFFL, 2);
        return sb.toString().intern();
    }

    public static String buildFileName(int firstId, int secondId, int thirdId) {
        return buildName(new StringBuffer(LARGE_BUFFER_SIZE), firstId, secondId, thirdId);
    }

    private static String appendSuffix(StringBuffer sb, char typeChar, int thirdId) {
        sb.append('.');
        sb.append(typeChar);
        // The caller passes packedParams here. Masking with 0x3FF keeps the first and second ids,
        // exactly two base-32 digits.
        appendPadded(sb, thirdId & 0x3FFL, 2);
        return sb.toString().intern();
    }

    private char getTypeChar() {
        return persistent ? TYPE_CODE_PERSISTENT : TYPE_CODE_STORED;
    }

    private static long parseBase32(String s, int offset, int len) {

        return Long.parseLong(s.substring(offset, offset + len), HALF_BUFFER_SIZE);
    }

    private static long parseRadix(String s, int offset, int len, int radix) {
        return Long.parseLong(s.substring(offset, offset + len), radix);
    }

    private void parseNameFields() {
        try {
            // Layout: characters 0-6 are the first id, 7-13 the second, 14-15 the type bits, all
            // base-32.
            firstId = (int) parseBase32(baseName, 0, 7);
            secondId = (int) parseBase32(baseName, 7, 7);
            typeBits = (int) parseBase32(baseName, 14, 2);
        } catch (final NumberFormatException e) {
            invalid = true;
            storable = false;
            persistent = false;
        }
    }

    public static boolean isTypeA(String name) {
        // Index 17 is the type letter, right after the 16-character base name and its dot.
        switch (name.charAt(17)) {
        case TYPE_CODE_PERSISTENT:
        case TYPE_CHAR_PERSISTENT:
            return true;
        }
        return false;
    }

    private void parseExtension() {
        switch (fileName.charAt(17)) {
        case TYPE_CODE_PERSISTENT:
        case TYPE_CHAR_PERSISTENT:
            persistent = true;
            storable = false;
            invalid = false;
            break;
        case TYPE_CODE_STORED:
        case TYPE_CHAR_STORED:
            storable = true;
            persistent = false;
            invalid = false;
            break;
        default:
            invalid = true;
            storable = false;
            persistent = false;
            return;
        }
        // Runs only for a known type letter, upper or lower case. Packs characters 18-19 back into
        // packedParams, which restores the first and second ids and sets the third to zero.
        packedParams = (int) parseBase32(fileName, 18, 2);
    }

    private void validateName() {
        // The base name must be exactly 16 characters, as built by buildFileName. The type letter
        // is checked before the base fields are parsed.
        if (baseName.length() != LARGE_BUFFER_SIZE) {
            invalid = true;
            storable = false;
            persistent = false;
        } else {
            parseExtension();
            if (!invalid) {
                parseNameFields();
            }
        }
    }

    public static FilenameFilter cacheFileFilter() {
        return new CacheFileFilter();
    }
}

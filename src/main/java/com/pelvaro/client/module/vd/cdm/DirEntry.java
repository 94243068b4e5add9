package com.pelvaro.client.module.vd.cdm;

import java.io.File;
import java.io.UnsupportedEncodingException;
import com.pelvaro.client.PlatformInfo;

/**
 * One entry of a find reply. Both names are encoded with a single encoding shared by all entries.
 */
class DirEntry {

    private static final int DIR_ENTRY_HEADER_SIZE = 12;

    int attributes;

    int flags;

    int shortNameLength;

    int longNameLength;

    byte[] shortNameBytes;

    byte[] longNameBytes;

    /*
     * DosTime and DosDate are stored as DosTime and DosDate in unusual bit
     * order; we store the hibyte in bits 31-16 and the lobyte in bits 15-0, so
     * when written in big-endian it's in the correct order.
     * 
     * DosTime Bytes(bit 15-0): Bits 15-11 hours 0-23 Bits 10-5 Minutes 0-59
     * Bits 4-0 Seconds 0-29
     * 
     * DosDate Bytes (bit 31-16): Bits 15-9 Year-1980 Bits 8-5 Month 1-12 Bits
     * 4-0 Day 1-31
     */

    int dosTime;

    int dosDate;

    private static boolean encodingResolved = false;

    private static String encoding;

    private DirEntry(String longName, String shortPathName, boolean readonly,
		     boolean isDirectory, int size, long dosTimestamp) {
	// A null long name means the name already fits 8.3. longNameBytes then stays null and
	// longNameLength stays 0.
	boolean noLongName = longName == null;
	attributes = size;
	flags = 0;
	if (readonly)
	    flags |= 0x1;
	if (isDirectory)
	    flags |= 0x10;
	// Both names use the same encoding. If it is unsupported, both fall back to the platform
	// default.
	try {
	    if (!noLongName) {
		longNameBytes = longName.getBytes(encoding);
		longNameLength = longNameBytes.length;
	    }
	    shortNameBytes = shortPathName.getBytes(encoding);
	    shortNameLength = shortNameBytes.length;
	} catch (UnsupportedEncodingException ex) {
	    // assume encoding is same as running locale
	    shortNameBytes = shortPathName.getBytes();
	    shortNameLength = shortNameBytes.length;
	    if (!noLongName) {
		longNameBytes = longName.getBytes();
		longNameLength = longNameBytes.length;
	    }
	}
	// Splits the value built by getDosTimestamp, e.g. 0x306F73D7 gives dosTime 0x73D7 and dosDate
	// 0x306F.
	dosTime = (int) (dosTimestamp & 0xffffL);
	dosDate = (int) ((dosTimestamp & 0xffffffffffff0000L) >> 16);
    }

    static DirEntry createEntryNamed(File directory, String name,
				     ShortNameMapper mapper) {
	File file = mapper.childFile(directory, name);
	return createEntry(file, mapper);
    }

    static DirEntry createEntry(File file, ShortNameMapper mapper) {
	// Read before the existence check. A missing file yields null anyway.
	boolean readonly = !file.canWrite();
	if (!file.exists())
	    return null;
	// Chosen once, on the first entry, then kept for every later entry. MS932 is preferred when
	// the client supports it, then Cp1252, then ASCII.
	if (!encodingResolved) {
	    String localEncoding = null;
	    final String CP932 = "MS932";
	    if (PlatformInfo.isSupportedByClient()) {
		localEncoding = PlatformInfo.getEncodingAlias(CP932);
	    }
	    final String CP1252 = "Cp1252";
	    if (localEncoding == null)
		localEncoding = PlatformInfo.getEncodingAlias(CP1252);
	    final String ASCII = "ASCII";
	    if (localEncoding == null)
		localEncoding = PlatformInfo.getEncodingAlias(ASCII);
	    final String INVALID
		= "Examplesoft Invalid Encoding";
	    // Used when no alias resolves. Every getBytes call on this name falls back to the platform
	    // default in its catch.
	    if (localEncoding == null)
		localEncoding = INVALID;
	    encoding = localEncoding;
	    encodingResolved = true;
	}
	String longName = file.getName();
	String shortName;
	// An 8.3 name is sent only as the short name, with no long name.
	if (mapper.isShortName(longName, encoding)) {
	    shortName = longName;
	    longName = null;
	} else
	    shortName = mapper.mapName(longName, encoding);
	return new DirEntry(longName, shortName, readonly, file.isDirectory(),
			    (int) file.length(), mapper.getDosTimestamp(file));
    }
}

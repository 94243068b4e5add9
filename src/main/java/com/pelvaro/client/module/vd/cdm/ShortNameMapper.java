/*
 * Translates between client 8.3 names and real long file names using two case-insensitive tables
 * that generateShortName fills together. Listing code calls isShortName and, for longer names,
 * mapName, which reuses a recorded pair or generates one; resolvePath later uses the short-to-long
 * table to rebuild real paths from names the client sends. Short names come back NUL-padded to 12
 * encoded bytes, and getDosTimestamp packs modification times into the layout DirEntry splits.
 */
package com.pelvaro.client.module.vd.cdm;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import com.pelvaro.client.util.CaseInsensitiveString;

/**
 * Maps long names to 8.3 short names as (long name, short name) pairs.
 */

public class ShortNameMapper {

    private static final int MAX_EXT_LENGTH = 3;

    private static final int MAX_BASE_LENGTH = 8;

    private CdmChannel driver;

    /**
     * Keyed by case-insensitive long name; values are unpadded short names including the
     * extension.
     */
    private Hashtable longToShortNames;

    /**
     * Reverse table, keyed by case-insensitive short name, holding the original long name.
     */
    private Hashtable shortToLongNames;

    String resolvePath(String path, boolean mustExist) {
	return driver.translatePath(mapComponents(path), mustExist);
    }

    private String mapComponents(String path) {
	int length = path.length();
	StringBuffer strbuffer = new StringBuffer(length);
	StringTokenizer stringtokenizer
	    = new StringTokenizer(path, "\\", true);
	while (stringtokenizer.hasMoreTokens()) {
	    String component = stringtokenizer.nextToken();
	    // Where the platform separator is not a backslash, backslash tokens reach the lookup
	    // branch and, being unmapped, are appended unchanged.
	    if (File.separator.equals(component))
		strbuffer.append(component);
	    else {
		CaseInsensitiveString component_key
		    = new CaseInsensitiveString(component);
		String shortPathName
		    = (String) shortToLongNames.get(component_key);
		// Despite its name this holds the long name; e.g. "\MY_DOCUM\notes.txt" becomes "\My
		// Documents\notes.txt" once "My Documents" has been mapped. Unknown components pass
		// through unchanged.
		if (shortPathName != null)
		    strbuffer.append(shortPathName);
		else
		    strbuffer.append(component);
	    }
	}
	return strbuffer.toString();
    }

    File toFile(String longName) {
	return new File(longName);
    }

    File childFile(File parent, String child) {
	return new File(parent, child);
    }

    /*
     * NOTE: This function only splits the name at the first '.'.
     *
     * Special Characters are not checked in this routine.
     */

    boolean isShortName(String source, String encoding) {
	byte[] encodedstrbuffer = null;
	try {
	    encodedstrbuffer = source.getBytes(encoding);
	} catch (UnsupportedEncodingException ex) {
	    encodedstrbuffer = source.getBytes();
	}
	int encodedLength = encodedstrbuffer.length;
	// A full 8.3 name is at most 12 bytes; e.g. "archive.tar.gz" at 14 bytes fails here, while
	// "a.b.c" passes below with base "a" and extension "b.c".
	if (encodedLength > 12 + 1)
	    return false;
	int dotIdx = source.indexOf(".");
	if (dotIdx < 0) {
	    if (encodedLength > MAX_BASE_LENGTH) // no dot & len>8 -> long-name
		return false;
	} else {
	    String base = source.substring(0, dotIdx);
	    int baseLength = 0;
	    try {
		baseLength = base.getBytes(encoding).length;
	    } catch (UnsupportedEncodingException ex) {
		baseLength = base.getBytes().length;
	    }
	    if (baseLength > MAX_BASE_LENGTH) // base len>8 -> long-name
		return false;
	    String extension = source.substring(dotIdx + 1);
	    int extLength = 0;
	    try {
		extLength = extension.getBytes(encoding).length;
	    } catch (UnsupportedEncodingException ex) {
		extLength = extension.getBytes().length;
	    }
	    if (extLength > MAX_EXT_LENGTH) // ext len > 3 -> long-name
		return false;
	}
	return true;
    }

    /*
     * This function returns shortname
     */

    String mapName(String longName, String encoding) {
	String shortFileName;
	/* If we already have mapping for this file name, return it */
	CaseInsensitiveString lookup_key
	    = new CaseInsensitiveString(longName);
	String lookup_result = (String) longToShortNames.get(lookup_key);
	CaseInsensitiveString temp_key;
	String temp_lname;
	if (lookup_result != null) {
	    temp_key = new CaseInsensitiveString(lookup_result);
	    temp_lname = (String) shortToLongNames.get(temp_key);
	} else
	    temp_lname = null;
	// Reuses the recorded name only when both tables still agree; otherwise a fresh name is
	// generated and recorded.
	if (lookup_result != null && temp_lname != null
	    && temp_lname.equalsIgnoreCase(longName))
	    shortFileName = padName(lookup_result, encoding);
	else
	    shortFileName = generateShortName(longName, encoding);
	return shortFileName;
    }

    private String removeChars(String original, String badChars) {
	int length = original.length();
	char[] charOriginal = original.toCharArray();
	StringBuffer encodedStrBuf = new StringBuffer(length);
	for (int i = 0; i < length; i++) {
	    char currentChar = charOriginal[i];
	    if (badChars.indexOf(currentChar) < 0)
		encodedStrBuf.append(currentChar);
	}
	return encodedStrBuf.toString();
    }

    private String truncateToBytes(String tempStr, int maxBytes,
				   String encoding) {
	byte[] value = null;
	try {
	    value = tempStr.getBytes(encoding);
	} catch (UnsupportedEncodingException ex) {
	    value = tempStr.getBytes();
	}
	// Drops whole characters rather than bytes, so a multi-byte character is never split; an empty
	// string stays empty.
	while (value.length > maxBytes) {
	    tempStr = tempStr.substring(0, tempStr.length() - 1);
	    try {
		value = tempStr.getBytes(encoding);
	    } catch (UnsupportedEncodingException ex) {
		value = tempStr.getBytes();
	    }
	}
	return tempStr;
    }

    /**
     * Synchronized so the collision check and both table updates happen as one step.
     */
    private synchronized String generateShortName(String longFileName,
						  String encoding) {
	// A leading dot is dropped from the short name, so ".profile" is shortened as "profile".
	String fileName = (longFileName.charAt(0) == '.' ? longFileName.substring(1)
			   : longFileName).replace(' ', '_');
	String baseName = null;
	String extension = null;
	int dotIdx = fileName.lastIndexOf('.');
	if (dotIdx >= 0) {
	    // The extension keeps its dot, hence the MAX_EXT_LENGTH + 1 byte limit below; the base
	    // loses any remaining dots.
	    extension = fileName.substring(dotIdx);
	    baseName = fileName.substring(0, dotIdx);
	} else {
	    extension = "";
	    baseName = fileName;
	}
	baseName = removeChars(baseName, ".\"/\\[]:;|=,*?");
	extension = removeChars(extension, "\"/\\[]:;|=,*?");
	// e.g. "My Documents" becomes "My_Documents", giving base "My_Docum" and an empty extension.
	String TBase = truncateToBytes(baseName, MAX_BASE_LENGTH, encoding);
	String TExtension = truncateToBytes(extension, MAX_EXT_LENGTH + 1,
					    encoding);
	StringBuffer TShortName = new StringBuffer(MAX_BASE_LENGTH);
	TShortName.append(TBase);
	CaseInsensitiveString shortNameIndex
	    = (new CaseInsensitiveString
	       (new StringBuffer().append(TShortName.toString())
		    .append(TExtension).toString()));
	int i = -1;
	// on a collision, append a base-36 counter to the base name
	while (shortToLongNames.containsKey(shortNameIndex)) {
	    i++;
	    String suffix = toBase36(i);
	    try {
		fillShortName(TShortName, truncateToBytes(TBase,
			Math.max(0, MAX_BASE_LENGTH - suffix.length()), encoding), suffix);
	    } catch (IllegalArgumentException ex) {
		// Reached only when the suffix exceeds eight characters; the empty key ends the loop and
		// the name is not recorded.
		ex.printStackTrace();
		shortNameIndex = new CaseInsensitiveString("");
		break;
	    }
	    shortNameIndex
		= (new CaseInsensitiveString
		   (new StringBuffer().append(TShortName.toString())
			.append(TExtension).toString()));
	}
	if (!shortNameIndex.equals("")) {
	    longToShortNames.put(new CaseInsensitiveString(longFileName),
				 shortNameIndex.toString());
	    shortToLongNames.put(shortNameIndex, longFileName);
	}
	return buildPaddedName(TShortName.toString(), TExtension, encoding);
    }

    private String padName(String shortPath, String encoding) {
	// Cuts at an embedded NUL, unless it is the first character, so an already padded name is not
	// padded twice.
	int position = shortPath.indexOf(0);
	if (position > 0) {
	    shortPath = shortPath.substring(0, position);
	}
	int length = 0;
	try {
	    length = shortPath.getBytes(encoding).length;
	} catch (UnsupportedEncodingException ex) {
	    length = shortPath.getBytes().length;
	}
	StringBuffer temp = new StringBuffer(MAX_BASE_LENGTH + 1
					     + MAX_EXT_LENGTH);
	temp.append(shortPath);
	// Pads with NULs up to 12 encoded bytes; e.g. "MY_DOCUM" at 8 bytes gets four, and a name of
	// 12 bytes or more gets none.
	for (int j = MAX_BASE_LENGTH + 1 + MAX_EXT_LENGTH - length; j > 0; j--)
	    temp.append('\0');
	return temp.toString();
    }

    private String buildPaddedName(String shortNameBase,
				   String extension, String encoding) {
	int index = shortNameBase.indexOf(0);
	if (index > 0) {
	    shortNameBase = shortNameBase.substring(0, index);
	}
	String shortName = shortNameBase + extension;
	return padName(shortName, encoding);
    }

    private String toBase36(int value) {
	return Integer.toString(value, 36);
    }

    private void fillShortName(StringBuffer shortName, String longNameBase,
			       String fileCount) {
	shortName.setLength(0);
	int fillLength = fileCount.length();
	if (fillLength + longNameBase.length() > MAX_BASE_LENGTH) {
	    if (fillLength > MAX_BASE_LENGTH)
		throw new IllegalArgumentException();
	    shortName.append
		(longNameBase.substring(0, MAX_BASE_LENGTH - fillLength));
	} else
	    shortName.append(longNameBase);
	shortName.append(fileCount);
    }

    long getDosTimestamp(File file) {
	long result = 0L;
	long lm = file.lastModified();
	Calendar calendar = new GregorianCalendar();
	calendar.setTime(new Date(lm));
	int hour = calendar.get(Calendar.HOUR_OF_DAY);
	int minute = calendar.get(Calendar.MINUTE);
	int seconds = calendar.get(Calendar.SECOND);
	int year = calendar.get(Calendar.YEAR);
	int month = calendar.get(Calendar.MONTH);
	int day = calendar.get(Calendar.DAY_OF_MONTH);
	month++;
	year -= 1980;
	// The year field has 7 bits, so years before 1980 clamp to 0 and the offset caps at 119.
	if (year < 0)
	    year = 0;
	if (year > 119)
	    year = 119;
	int date_bits = year << 9;
	date_bits += month << 5;
	date_bits += day;
	long DosDate = date_bits;
	// Seconds are stored in two-second units; e.g. 14:30:46 gives 28672 + 960 + 23 = 29655.
	int time_bits = hour << 11;
	time_bits += minute << 5;
	time_bits += seconds / 2;
	long DosTime = time_bits;
	// Date goes in the upper 16 bits and time in the lower 16, the layout DirEntry's constructor
	// splits apart.
	DosDate <<= 16;
	result = DosDate;
	result += DosTime;
	return result;
    }

    ShortNameMapper(CdmChannel cdmchannel) {
	driver = cdmchannel;
	longToShortNames = new Hashtable();
	// Both tables start empty, so the first mapName for any name generates one.
	shortToLongNames = new Hashtable();
    }
}

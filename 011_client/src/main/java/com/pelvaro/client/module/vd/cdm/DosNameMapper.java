package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.util.CaseInsensitiveKey;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Maps between long and short file names.
 * 
 */
public class DosNameMapper
{

    /**
     * Hashtable of mappings from long (invalid) file names to DOS file names.
     * 
     * @see #shortToLong
     */
    private Hashtable longToShort; // key: case-insensitive long name ->
                                   // short name

    /**
     * Hashtable of mappings from short file names to long file names.
     * 
     * @see #longToShort
     */
    private Hashtable shortToLong; // key: case-insensitive short name ->
                                   // long name

    private DriveTable converter;

    /**
     * Constructor of the DOS name mapper.
     * 
     * @param converter
     *            The drive to be mapped
     */
    DosNameMapper(DriveTable converter)
    {
        this.converter = converter;
        this.longToShort = new Hashtable();
        this.shortToLong = new Hashtable();
    }

    /**
     * Resolves DOS file name aliases in the path.
     * 
     * @param path
     *            An absolute path from the root of the drive
     * @param isWrite
     *            true if this path will be used for writing data
     * 
     * @return the translated version of path
     */
    String resolvePath(String path, boolean isWrite)
    {
        // Map the components of the path.
        // Translate generic path to local paths.
        return converter.toLocalPath(mapComponents(path), isWrite);
    }

    /**
     * Normalizes the file names in path by converting them to case sensitive
     * long names (if necessary)
     * 
     * @param path
     *            The path to translate
     * @return the translated version of path
     */
    private String mapComponents(String path)
    {
        StringBuffer buf = new StringBuffer(path.length());

        /* Map each path component */

        StringTokenizer st = new StringTokenizer(path,
            "\\", true); //$NON-NLS-1$

        while (st.hasMoreTokens())
        {
            String current = st.nextToken();

            // Leave separator alone
            if (File.separator.equals(current))
            {
                buf.append(current);
                continue;
            }

            CaseInsensitiveKey key = new CaseInsensitiveKey(current);

            // Replace a known short name with its long name
            String value = (String) shortToLong.get(key);
            if (value != null)
                buf.append(value);
            else
                buf.append(current);

        }
        return buf.toString();
    }

    File toFile(String path)
    {
        return new File(path);
    }

    File childFile(File dir, String entry)
    {
        return new File(dir, entry);
    }

    boolean isValid83Name(String name, String charsetName)
    {
        byte[] enc;
        try
        {
            enc = name.getBytes(charsetName);
        }
        catch (UnsupportedEncodingException e)
        {
            enc = name.getBytes();
        }
        int size = enc.length;

        if (size > 13)
            return false;

        int dot = name.indexOf("."); //$NON-NLS-1$
        if (dot < 0)
        {
            if (size > 8)
                return false;
        }
        else
        {
            String prefix = name.substring(0, dot);
            try
            {
                enc = prefix.getBytes(charsetName);
            }
            catch (UnsupportedEncodingException e)
            {
                enc = prefix.getBytes();
            }
            if (enc.length > 8)
                return false;
            
            String suffix = name.substring(dot + 1);
            try
            {
                enc = suffix.getBytes(charsetName);
            }
            catch (UnsupportedEncodingException e)
            {
                enc = suffix.getBytes();
            }
            if (enc.length > 3)
                return false;
        }
        return true;
    }

    /**
     * Generate an 8.3 short name
     * 
     * @param name
     *            long name
     * @param Cp
     *            default code page for file name
     * @return corresponding short name
     */
    String getShortName(String name, String Cp)
    {
        String lookup = null, shortname = null, longName = null;
        CaseInsensitiveKey key = new CaseInsensitiveKey(name);

        lookup = (String) longToShort.get(key);

        if (lookup != null)
        {
            /* get the long name from shortToLong and do the comparison again */
            /* lookup stores the shortname */
            CaseInsensitiveKey lookuKey = new CaseInsensitiveKey(lookup);
            longName = (String) shortToLong.get(lookuKey);
        }

        /* If there has been a collision before then check if the sets match */

        if ((lookup != null) && (longName != null) && (longName.equalsIgnoreCase(name)))
            shortname = padName(lookup, Cp);
        else
        {
            shortname = generateShortName(name, Cp);
        }

        return shortname;
    }

    private String removeChars(String original, String badChars)
    {
        int len = original.length();
        char[] chars = original.toCharArray();
        StringBuffer out = new StringBuffer(len);

        for (int i = 0; i < len; i++)
        {
            char c = chars[i];
            if (badChars.indexOf(c) < 0)
                out.append(c);
        }
        return out.toString();
    }

    private String truncateToBytes(String name, int len, String Cp)
    {
        byte[] enc;
        try
        {
            enc = name.getBytes(Cp);
        }
        catch (UnsupportedEncodingException e)
        {
            enc = name.getBytes();
        }
        while (enc.length > len)
        {
            // throw chars at end of name possibly leaving odd byte fragments
            name = name.substring(0, name.length() - 1);
            try
            {
                enc = name.getBytes(Cp);
            }
            catch (UnsupportedEncodingException e)
            {
                enc = name.getBytes();
            }
        }
        return name;
    }

    private synchronized String generateShortName(String name, String Cp)
    {
        // Strip a leading "." from the name and replace spaces with underscores
        String basename = (name.charAt(0) == '.' ? name.substring(1) : name).replace(' ', '_');

        String ext;
        int dot = basename.lastIndexOf('.');
        if (dot >= 0)
        {
            ext = basename.substring(dot);
            basename = basename.substring(0, dot);
        }
        else
        {
            ext = ""; //$NON-NLS-1$
        }

        basename = removeChars(basename, ".\"/\\[]:;|=,*?"); //$NON-NLS-1$
        ext = removeChars(ext, "\"/\\[]:;|=,*?"); //$NON-NLS-1$
        basename = truncateToBytes(basename, 8, Cp);
        ext = truncateToBytes(ext, 4, Cp);

        StringBuffer baserep = new StringBuffer(8);

        baserep.append(basename);

        // Lookup initial guess basename.ext
        CaseInsensitiveKey key = new CaseInsensitiveKey(baserep.toString() + ext);

        // On a collision, append a base-36 counter to the base name
        int digit = -1;

        while (shortToLong.containsKey(key))
        {
            digit++;

            // convert digit to string
            String sDigit = toBase36(digit);

            try
            {
                fillBuffer(baserep, truncateToBytes(basename,
                    Math.max(0, 8 - sDigit.length()), Cp), sDigit);
            }
            catch (IllegalArgumentException ex)
            {
                ex.printStackTrace();
                key = new CaseInsensitiveKey(""); //$NON-NLS-1$
                break;
            }

            key = new CaseInsensitiveKey(baserep.toString() + ext);

        }

        // Update table
        if (!key.equals("")) //$NON-NLS-1$
        {
            CaseInsensitiveKey key1 = new CaseInsensitiveKey(name);
            longToShort.put(key1, key.toString());
            shortToLong.put(key, name);
        }

        // Combine the base name and extension into the padded short name
        return buildName(baserep.toString(), ext, Cp);
    }

    private String padName(String fname, String Cp)
    {
        int c = fname.indexOf(0);
        String fntrunc = (c > 0) ? fname.substring(0, c) : fname;
        int flen;
        try
        {
            flen = fntrunc.getBytes(Cp).length;
        }
        catch (UnsupportedEncodingException e)
        {
            flen = fntrunc.getBytes().length;
        }
        // file name field is 12 bytes long
        StringBuffer buf = new StringBuffer(12);
        buf.append(fntrunc);
        // pad
        for (int i = 12 - flen; i > 0; i--)
            buf.append((char) 0);
        return buf.toString();
    }

    private String buildName(String base, String ext, String Cp)
    {
        int c = base.indexOf(0);
        if (c > 0)
            base = base.substring(0, c);
        return padName(base + ext, Cp);
    }

    private String toBase36(int digit)
    {
        return Integer.toString(digit, 36);
    }

    private void fillBuffer(StringBuffer buf, String guess, String ending)
    {
        buf.setLength(0);
        int diff = ending.length();

        if ((diff + guess.length()) > 8)
        {
            if (diff > 8)
                throw new IllegalArgumentException();

            buf.append(guess.substring(0, 8 - diff));
        }
        else
            buf.append(guess);
        buf.append(ending);
    }

    long getDosTimestamp(File file)
    {
        long v = file.lastModified();
        GregorianCalendar cal = new GregorianCalendar();
        Date d = new Date(v);
        cal.setTime(d);

        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        int seconds = cal.get(Calendar.SECOND);
        int year = cal.get(Calendar.YEAR);
        int mon = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        mon++;

        // DOS years count from 1980
        int yearOffset = year - 1980;
        if (yearOffset < 0)
            yearOffset = 0;
        if (yearOffset > 119)
            yearOffset = 119;

        int date = (yearOffset << 9) + (mon << 5) + day;
        int time = (hours << 11) + (minutes << 5) + seconds / 2;

        return (((long) date) << 16) + time;
    }
}

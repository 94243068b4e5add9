package com.pelvaro.client.module.vd.cdm;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

import com.pelvaro.client.util.CaseInsensitiveKey;

/**
 * Provides 8.3 short name translation services.  The maps contained in this
 * class allow translation between the real filename space and the DOS name
 * space (non-case-sensitive, 8 character names, 3 character extensions).
 */
public class ShortNameMapper
{
    /**
     * Maximum file extension length in DOS.
     */
    private static final int SHORT_EXT_LENGTH = 3;

    /**
     * Maximum file name length in DOS.
     */
    private static final int SHORT_NAME_LENGTH = 8;

    /**
     * Map of case insensitive long names to short names.
     */
    private Hashtable longToShortNames;

    /**
     * Map of case insensitive short names to long names.
     */
    private Hashtable shortToLongNames;

    /**
     * Mappings from remote drive paths to local ones.
     */
    private DriveMappingTable driveTable;

    /**
     * Create an empty ShortNameMapper with no current short name mappings.
     *
     * @param driveTable  table mapping work with.
     */
    ShortNameMapper(DriveMappingTable driveTable)
    {
        this.driveTable = driveTable;
        longToShortNames = new Hashtable();
        shortToLongNames = new Hashtable();
    }


    /**
     * Resolve an MS-DOS file path into a local path string.
     *
     * @param msDosFilePath File path given in MS-DOS 8.3 with backslashes.
     *
     * @return the actual host operating system file location.
     */
    String resolvePath(String msDosFilePath)
    {
        return driveTable.toLocalPath(msDosFilePath);
    }

    /**
     * Returns the absolute host OS long filename from a path which may
     * contain 8.3 names.
     *
     * @param fullDosPath the path to resolve.
     *
     * @return  the full long filename representation for the path.
     */
    File resolveFile(String fullDosPath)
    {
        StringBuffer newPath = new StringBuffer(fullDosPath.length());
        StringTokenizer pathTokens =
          new StringTokenizer(fullDosPath, File.separator, true);

        while (pathTokens.hasMoreTokens())
        {
            String thisbit = pathTokens.nextToken();
            if (File.separator.equals(thisbit))
                newPath.append(thisbit);
            else
            {
                CaseInsensitiveKey shortname = new CaseInsensitiveKey(thisbit);
                String longname = (String) shortToLongNames.get(shortname);
                if (longname != null)
                  newPath.append(longname);
                else
                  newPath.append(thisbit);
            }
        }
        return (new File(newPath.toString()));
    }

    /**
     * Returns <code>new File(dir, name)</code>.
     *
     * @param dir Base directory.
     *
     * @param name Relative basename of the file.
     *
     * @return File object representing a child of the passed directory.
     */
    File childFile(File dir, String name)
    {
        return new File(dir, name);
    }

    /**
     * Determine if the specified file name fits within the DOS 8.3 name
     * space.
     *
     * @param name the filename to test.
     * @param encoding the encoding used, see ClientConfig.getSupportedEncoding(String).
     * @return <code>true</code> if and only if the name fits within the DOS
     * 8.3 name space; <code>false</code> otherwise.
     */
    boolean fitsDosName(String name, String encoding)
    {
        byte[] nbytes;
        try
        {
          nbytes = name.getBytes( encoding );
        }
        catch( UnsupportedEncodingException exc )
        {
          nbytes = name.getBytes();
        }
        int len = nbytes.length;

        if (len > 13)
          return false;

        int dot = name.indexOf(".");

        if (dot < 0)
        {
            if (len > SHORT_NAME_LENGTH)
              return false;
        }
        else
        {
            String base = name.substring(0, dot);
            try
            {
              len = base.getBytes( encoding ).length;
            }
            catch( UnsupportedEncodingException exc )
            {
              len = base.getBytes().length;
            }
            if (len > SHORT_NAME_LENGTH)
              return false;
            String ext = name.substring(dot + 1);
            try
            {
              len = ext.getBytes( encoding ).length;
            }
            catch( UnsupportedEncodingException exc )
            {
              len = ext.getBytes().length;
            }
            if (len > SHORT_EXT_LENGTH)
              return false;
        }
        return true;
    }

    /**
     * Return a DOS compatible short name given a non-DOS name and cache name.
     * The returned short name is padded with NUL characters to 12 bytes.
     *
     * @param name non-DOS name.
     * @param encoding the encoding used, see ClientConfig.getSupportedEncoding(String).
     * @return padded short name.
     */
    String toDosName(String name, String encoding)
    {
        // Get the DoS name from the hashtable
        CaseInsensitiveKey longKey = new CaseInsensitiveKey(name);
        String shortName = (String) longToShortNames.get(longKey);
        String confirmName = null;

        if (shortName != null)
        {
            // Confirm that short name maps to long name
            CaseInsensitiveKey shortKey = new CaseInsensitiveKey(shortName);
            confirmName = (String) shortToLongNames.get(shortKey);
        }

        // Pad the name or generate a short name and return the result

        if ((shortName != null) && (confirmName != null)
            && confirmName.equalsIgnoreCase(name))
        {
            return padName(shortName, encoding);
        }
        else
        {
            return generateShortName(name, encoding);
        }
    }

    /**
     * Convenience method, strips a set of characters from a given string.
     *
     * @param str string to strip characters from.
     *
     * @param stripChars all the characters that should be stripped.
     *
     * @return string containing str without the stripChars.
     */
    private String stripChars(String str, String stripChars)
    {
        int nameLength = str.length();
        char[] origStr = str.toCharArray();
        StringBuffer newStr = new StringBuffer(nameLength);

        for (int i = 0; i < nameLength; i++)
        {
          char c = origStr[i];
          if (stripChars.indexOf(c) < 0)
            newStr.append(c);
        }
        return newStr.toString();
    }

    /**
     * Convenience method, trims a string to a given length.
     *
     * @param str string to test.
     *
     * @param maxLenI maximum length string allowable.
     *
     * @param encoding the encoding used, see ClientConfig.getSupportedEncoding(String).
     * @return the string shortened until it encodes to at most maxLenI bytes.
     */
    private String truncateToBytes(String str, int maxLenI,
      String encoding)
    {
        int maxLen = maxLenI;
        byte[] bytes;
        try
        {
          bytes = str.getBytes( encoding );
        }
        catch( UnsupportedEncodingException exc )
        {
          bytes = str.getBytes();
        }
        while (bytes.length > maxLen)
        {
            str = str.substring(0, str.length() - 1);
            try
            {
              bytes = str.getBytes( encoding );
            }
            catch( UnsupportedEncodingException exc )
            {
              bytes = str.getBytes();
            }
        }
        return str;
    }

    /**
     * Create a short name version of the specified name.  This includes
     * generating a new name and storing that name in both the local and
     * remote maps.
     *
     * @param name file to create short name for.
     *
     * @param encoding the encoding used, see ClientConfig.getSupportedEncoding(String).
     * @return String containing short name.
     */
    private synchronized String generateShortName(String name,
      String encoding)
    {
        // Strip a leading '.' from the name.
        String fullname = (name.charAt(0) == '.' ? name.substring(1) : name).replace(' ', '_');

        String ext;
        String root;
        int extIndex = fullname.lastIndexOf((char) '.');

        if (extIndex >= 0)
        {
            ext = fullname.substring(extIndex);
            root = fullname.substring(0, extIndex);
        }
        else
        {
            ext = "";
            root = fullname;
        }

        // Strip characters not permitted in short names.
        root = stripChars(root, ".\"/\\[]:;|=,*?");
        ext = stripChars(ext, "\"/\\[]:;|=,*?");

        // Truncate the root and extension
        String rootName = truncateToBytes(root, SHORT_NAME_LENGTH,
          encoding);
        String extName = truncateToBytes(ext, (SHORT_EXT_LENGTH + 1),
          encoding);

        StringBuffer baseName = new StringBuffer(SHORT_NAME_LENGTH);
        baseName.append(rootName);

        CaseInsensitiveKey shortKey =
            new CaseInsensitiveKey(baseName.toString() + extName);

        int shortNum = -1;
        // Generate the name to use in the closest format to the original name
        while (shortToLongNames.containsKey(shortKey))
        {
            // Replace the end of the root with a base 36 uniquifier.
            shortNum++;
            String suffix = toBase36(shortNum);

            try
            {
                fillBuffer(baseName, truncateToBytes(rootName,
                  Math.max(0, SHORT_NAME_LENGTH - suffix.length()), encoding),
                  suffix);
            }
            catch (IllegalArgumentException iae)
            {
                iae.printStackTrace();
                shortKey = new CaseInsensitiveKey("");
                break;
            }
            shortKey = new CaseInsensitiveKey(baseName.toString() + extName);
        }

        // Add the name into the map
        if (!shortKey.equals(""))
        {
            longToShortNames.put(new CaseInsensitiveKey(name),
                shortKey.toString());
            shortToLongNames.put(shortKey, name);
        }

        return buildName(baseName.toString(), extName, encoding);
    }

    /**
     * Convenience method, pads the name with NUL characters to 12 bytes.
     *
     * @param name that needs to be padded to length.
     *
     * @param encoding the encoding used, see ClientConfig.getSupportedEncoding(String).
     * @return <code>String</code> containing padded name.
     */
    private String padName(String name, String encoding)
    {
        int end = name.indexOf('\u0000');
        if (end > 0)
          name = name.substring(0, end);
        int nlen;
        try
        {
          nlen = name.getBytes(
            encoding ).length;
        }
        catch( UnsupportedEncodingException exc )
        {
          nlen = name.getBytes().length;
        }
        StringBuffer fullname = new StringBuffer(12);
        fullname.append(name);
        for (int i = 12 - nlen; i > 0; i--)
            fullname.append('\u0000');
        return fullname.toString();
    }

    /**
     * Convenience method builds a padded full name from given name and
     * extension.
     *
     * @param name file name with no extension.
     * @param ext file extension including its period.  If there is
     *   no extension, pass "".
     * @param encoding the encoding used, see ClientConfig.getSupportedEncoding(String).
     *
     * @return <code>String</code> containing padded full name.
     */
    private String buildName(String name, String ext,
      String encoding)
    {
        // Cut the name at the first NUL character
        int end = name.indexOf('\u0000');
        if (end > 0)
          name = name.substring(0, end);
        name = name + ext;
        return padName(name, encoding);
    }

    /**
     * Convenience method, converts an integer to its base 36 string.
     *
     * @param in number to convert to base 36.
     *
     * @return base 36 version of in
     */
    private String toBase36(int in)
    {
        return Integer.toString(in, 36);
    }

    /**
     * Fill a StringBuffer with up to 8 characters: the file body, shortened
     * as needed, followed by the suffix.
     *
     * @param buf buffer to fill.
     * @param filebody filename.
     * @param extN uniquifier suffix.
     * @throws IllegalArgumentException if the suffix exceeds 8 characters.
     */
    private void fillBuffer(StringBuffer buf, String filebody, String extN)
        throws IllegalArgumentException
    {
      buf.setLength(0);
      int flen = extN.length();
      // Break out when either of the strings won't fit in an 8.3 filename

      if (flen + filebody.length() > SHORT_NAME_LENGTH)
      {
        if (flen > SHORT_NAME_LENGTH)
          throw new IllegalArgumentException();
        buf.append(filebody.substring(0, SHORT_NAME_LENGTH - flen));
      }
      else
      {
        buf.append(filebody);
      }
      buf.append(extN);
    }

    /**
     * Returns the last modification time of the file with the DOS date in
     * the upper and the DOS time in the lower 16 bits.
     *
     * @param file the file to get the time for.
     *
     * @return  the last modification time.
     */
    long getDosTimestamp(File file)
    {
        long lastTime = file.lastModified();
        GregorianCalendar cal = new GregorianCalendar();
        Date resultDate = new Date(lastTime);
        cal.setTime(resultDate);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        month = month + 1;

        year = year - 1980;
        if (year < 0)
            year = 0;
        if (year > 119)
            year = 119;

        long dosTime = (second / 2) + (minute << 5) + (hour << 11);
        long dosDate = day + (month << 5) + (year << 9);
        long dosStamp = (dosDate << 16) + dosTime;
        return dosStamp;
    }
}

/*
 * Describes one local file in the DOS form used for a directory listing: encoded short and long
 * names with their byte lengths, size, attribute bits and a DOS date and time. fromFile builds an
 * entry from a directory and name through a ShortNameMapper, choosing the character encoding on
 * its first call and keeping it in static fields. The constructor encodes names with that stored
 * encoding, so entries are built after fromFile has chosen it.
 */
package com.pelvaro.client.module.vd.cdm;

import java.io.File;
import java.io.UnsupportedEncodingException;

import netscape.security.PrivilegeManager;

import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.ClientMessages;
import com.pelvaro.client.Platform;

class FileEntry
{
    /**
     * MS-DOS padded filename length.
     */
    private final static int NAME_FIELD_LENGTH = 12;

    /**
     * Character encoding used for this session.
     */
    private static String encoding;

    /**
     * The encoding has been determined?
     */
    private static boolean encodingChosen = false;

    /**
     * attributes holds the read-only 0x01 and directory 0x10 bits; the date and time are the
     * halves of the packed timestamp.
     */
    int dosDate, dosTime, size, attributes;
    int shortNameLength;
    /**
     * Name bytes in the chosen encoding, or the platform default if that encoding is rejected; the
     * length fields count these bytes, not characters.
     */
    byte[] shortName;
    int longNameLength;
    /**
     * Stays null with length 0 when the name already fits 8.3.
     */
    byte[] longName;

    FileEntry(String longName, String shortNameText,
              boolean readonly, boolean directory, int size, long time)
{
        boolean hasLongName = (longName != null);
        this.size = size;

        attributes = 0;
        if (readonly) attributes |=
          0x01; // read-only
        if (directory) attributes |= 0x10; // directory

        try
        {
            if (hasLongName)
            {
              this.longName = longName.getBytes(
                encoding );
              longNameLength = this.longName.length;
            }
            this.shortName = shortNameText.getBytes(
              encoding );
            shortNameLength = this.shortName.length;
        }
        catch(UnsupportedEncodingException e)
        {
            // Both names are re-encoded with the platform default so they share one encoding.
            this.shortName = shortNameText.getBytes();
            shortNameLength = this.shortName.length;
            if (hasLongName)
            {
                this.longName = longName.getBytes();
                longNameLength = this.longName.length;
            }
        }

        // time carries the DOS date above the DOS time, as getDosTimestamp packs it; for
        // 0x12345678, dosTime is 0x5678 and dosDate 0x1234.
        dosTime = (int)(time & 0xFFFF);
        dosDate = (int)((time & 0xFFFFFFFFFFFF0000L) >> 16);
    }

    static FileEntry fromFile(File directory, String filename, ShortNameMapper mapper)
    {
        File file = mapper.childFile(directory, filename);

        boolean readonly;
        // In read-only mode every entry is flagged read-only whatever the file allows; otherwise
        // the flag follows canWrite.
        if (Platform.isReadOnlyAccess())
        {
          if (ClientConfig.needsNetscapePrivileges())
          {
            PrivilegeManager.enablePrivilege("UniversalFileRead");
          }
          readonly = true;
        }
        else
        {
          if (ClientConfig.needsNetscapePrivileges())
          {
            PrivilegeManager.enablePrivilege("UniversalFileAccess");
          }
          readonly = !file.canWrite();
        }

        // A missing file yields null instead of an entry.
        if (!file.exists()) return null;

        // A Japanese locale tries SJIS first, then Cp1252, then ASCII; the result is kept for all
        // later entries.
        if( !encodingChosen )
        {
          String currentEncoding = null;
          if( ClientMessages.getLocale( null ).getLanguage().
            equalsIgnoreCase( "ja" ) )
          {
            currentEncoding = ClientConfig.getSupportedEncoding( "SJIS" );
          }
          if( currentEncoding == null )
          {
            currentEncoding = ClientConfig.getSupportedEncoding( "Cp1252" );
          }
          if( currentEncoding == null )
          {
            currentEncoding = ClientConfig.getSupportedEncoding( "ASCII" );
          }
          if( currentEncoding == null )
          {
            // A name containing spaces is not a legal charset name, so the encoding calls here and
            // in ShortNameMapper fall back to the platform default.
            currentEncoding = "Citrix Invalid Encoding";
          }
          encoding = currentEncoding;
          encodingChosen = true;
        }

        String shortname, longname;
        longname = filename;
        // A name that fits 8.3 is sent as the short name with no long name; otherwise the mapper
        // supplies a NUL-padded short name and the real name becomes the long name.
        if (mapper.fitsDosName(longname, encoding))
        {
          shortname = longname;
          longname = null;
        }
        else
        {
          shortname = mapper.toDosName(longname, encoding);
        }

        return new FileEntry(longname, shortname, readonly, file.isDirectory(),
                             (int) file.length(), mapper.getDosTimestamp(file));
    }
}

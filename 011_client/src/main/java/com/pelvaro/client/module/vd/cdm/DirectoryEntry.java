package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.util.NameConverter;

import java.io.File;
import java.io.UnsupportedEncodingException;

final class DirectoryEntry
{
    int flags;

    int size;

    int dosTime;

    int dosDate;

    int nameLength;

    int shortNameLength;

    byte[] nameBytes;

    byte[] shortNameBytes;

    private static String charsetName = null;

    private static boolean charsetResolved = false;

    /**
     * @param rawname
     *            The original, raw, unencoded name
     * @param shortname
     *            An 8.3 version of the name (can be raw name for standard 8.3
     *            fname)
     * @param isReadOnly
     *            true if it is readOnly
     * @param isDir
     *            true if it is Dir
     * @param size
     *            file size
     * @param time
     *            file time
     */
    private DirectoryEntry(String rawname, String shortname, boolean isReadOnly,
        boolean isDir, int size, long time)
    {
        boolean samename = (rawname == null);

        this.size = size;

        flags = 0;

        // read-only and directory attribute bits
        if (isReadOnly)
            flags |= 1;
        if (isDir)
            flags |= 0x10;

        try
        {
            if (samename == false)
            {
                nameBytes = rawname.getBytes(DirectoryEntry.charsetName);
                nameLength = nameBytes.length;
            }
            shortNameBytes = shortname.getBytes(DirectoryEntry.charsetName);
            shortNameLength = shortNameBytes.length;
        }
        catch (UnsupportedEncodingException e)
        {
            shortNameBytes = shortname.getBytes();
            shortNameLength = shortNameBytes.length;
            if (samename == false)
            {
                nameBytes = rawname.getBytes();
                nameLength = nameBytes.length;
            }
        }

        dosTime = (int) (time & 0xffff);
        dosDate = (int) ((time & 0xffff0000) >> 16);
    }

    static DirectoryEntry createEntry(File dir, String fn, DosNameMapper names)
    {
        return buildEntry(names.childFile(dir, fn), names);
    }

    static DirectoryEntry buildEntry(File file, DosNameMapper names)
    {
        boolean isReadOnly = !file.canWrite();
        if (!file.exists())
            return null;

        if (!DirectoryEntry.charsetResolved)
        {        	
        	String cp=null;
        	// To check Japanese codepage. 
			if(ClientConfig.isJapanese()==true)
			{
				cp=ClientConfig.supportedEncoding("MS932");
			}
            /*
             * Fall back through the candidate encodings until one is
             * supported.
             */
            if (cp == null)
                cp = ClientConfig.supportedEncoding("Cp1252"); //$NON-NLS-1$
            if (cp == null)
                cp = ClientConfig.supportedEncoding("ASCII"); //$NON-NLS-1$
            if (cp == null)
                cp = "Citrix Invalid Encoding"; //$NON-NLS-1$

            charsetName = cp;
            DirectoryEntry.charsetResolved = true;
        }

        

        String rawname = file.getName();

        if (ClientConfig.needsNameConversion())
        {             
            rawname = NameConverter.convert(rawname);
        }

        String shortname;
        if (names.isValid83Name(rawname, DirectoryEntry.charsetName))
        {
            shortname = rawname;
            rawname = null;
        }
        else
        {
            shortname = names.getShortName(rawname,
                DirectoryEntry.charsetName);
        }

        return new DirectoryEntry(rawname, shortname, isReadOnly, file
            .isDirectory(), (int) file.length(), names.getDosTimestamp(file));
    }

}

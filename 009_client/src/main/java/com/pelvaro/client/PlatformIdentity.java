/*
 * Works out an integer code on the first getOemCode call and caches it. checkPlatform loads a
 * class by name and reads six byte-array fields from it. Each field is decoded with xorDecode into
 * a UTF-8 string. Five of these strings form an expected signature, which is compared with one
 * built from java.vendor, os.name, os.arch, os.version and ClientConstants.clientVersion. On a
 * match the sixth string is parsed as the code; on a mismatch or any caught failure the code is
 * 0x105.
 */
package com.pelvaro.client;

import java.io.UnsupportedEncodingException;

public class PlatformIdentity
{
    private static String buildDate = "02/23/2004:12:35:47";
    /**
     * getOemCode treats any negative value as not yet computed, so checkPlatform runs again for as
     * long as it stays negative.
     */
    private static int cachedOemCode = -1;

    private static void checkPlatform()
    {
        try
        {
            Class c = Class.forName("com.pelvaro.client.oemid.oemid");
            byte[] unformattedMfg     = (byte[])c.getField("_1").get(null);
            byte[] unformattedOs      = (byte[])c.getField("_2").get(null);
            byte[] unformattedVersion = (byte[])c.getField("_3").get(null);
            byte[] unformattedJvmMfg  = (byte[])c.getField("_4").get(null);
            byte[] unformattedJvmBuild= (byte[])c.getField("_5").get(null);
            byte[] unformattedOemCode = (byte[])c.getField("_6").get(null);

            String correctMfg=null;
            String correctOs=null;
            String correctVersion=null;
            String correctJvmMfg=null;
            String correctJvmBuild=null;
            String correctOemCode=null;

            try
            {
            correctMfg     = new String(xorDecode(unformattedMfg,     (byte)0x1B), "UTF8");
            correctOs      = new String(xorDecode(unformattedOs,      (byte)0x1B), "UTF8");
            correctVersion = new String(xorDecode(unformattedVersion, (byte)0x1B), "UTF8");
            correctJvmMfg  = new String(xorDecode(unformattedJvmMfg,  (byte)0x1B), "UTF8");
            correctJvmBuild= new String(xorDecode(unformattedJvmBuild,(byte)0x1B), "UTF8");
            correctOemCode = new String(xorDecode(unformattedOemCode, (byte)0x1B), "UTF8");
            }
            catch (UnsupportedEncodingException e)
            {
            // Every field gets the same marker, so the signature comparison still goes ahead.
            correctMfg      = "broken";
            correctOs       = "broken";
            correctVersion  = "broken";
            correctJvmMfg   = "broken";
            correctJvmBuild = "broken";
            correctOemCode  = "broken";
            }

            String correctSignature = correctJvmMfg +
                "##" +
                correctMfg +
                "::" +
                correctOs +
                "::" +
                correctVersion +
                "--[" +
                correctJvmBuild +
                "]";

            String jvmMfg=System.getProperty("java.vendor");
            String mfg=System.getProperty("os.name");
            String os=System.getProperty("os.arch");
            String version=System.getProperty("os.version");

            // Order is vendor, os.name, os.arch, os.version, then the client version; these line
            // up field for field with the decoded signature above.
            String signature = jvmMfg+"##"+mfg+"::"+os+"::"+version+"--["+ClientConstants.clientVersion+"]";
            if (signature.equals(correctSignature)
               )
            {
                // Integer.decode accepts decimal, 0x or # hex, and leading-zero octal; a
                // NumberFormatException is not caught here and reaches the caller.
                cachedOemCode = Integer.decode(correctOemCode).intValue();
            }
            else
            {
                cachedOemCode = 0x105;
            }
        }
        catch (ClassNotFoundException cnf)
        {
            cachedOemCode = 0x105;
        }
        catch (NoSuchFieldException nsf)
        {
            cachedOemCode = 0x105;
        }
        catch (SecurityException s)
        {
            cachedOemCode = 0x105;
        }
        catch (IllegalAccessException iae)
        {
            cachedOemCode = 0x105;
        }
        catch (ClassFormatError cfe)
        {
            cachedOemCode = 0x105;
        }
    }

    // Each byte is XORed with the key and with the encrypted byte that follows it.
    private static final byte[] xorDecode(byte[] crypted, byte xorKey)
    {
        // The OR forces bits 0x18 on, so the key 0x1B used above stays 0x1B.
        xorKey = (byte)(xorKey | 0x18);
        if(crypted.length==0)
        {
            return new byte[0];
        }
        else
        {
            byte[] decoded = new byte[crypted.length];
            byte prior=crypted[crypted.length-1];
            decoded[crypted.length-1]=(byte)( ( crypted[crypted.length-1]) ^ xorKey);
            // Walks backwards, keeping prior as the still-encoded byte. Example: with the key
            // 0x1B, {0x10, 0x20} decodes to 0x10^0x20^0x1B = 0x2B and 0x20^0x1B = 0x3B.
            for (int i = crypted.length-2 ; i >= 0 ; i--)
            {
                byte newPrior = crypted[i];
                decoded[i] =    (byte)(crypted[i] ^ ((prior) ^ xorKey));
                prior=newPrior;
            }
            return decoded;
        }
    }


    public static String getBuildDate()
    {
        return buildDate;
    }


    /**
     * @return The OEM id for this build of the ICA Java Client.
     */

	public static int getOemCode()
	{
		// The first call computes the code; later calls return the cached value.
		if (cachedOemCode < 0)
		{
        	checkPlatform();
		}
		return cachedOemCode;
	}
}

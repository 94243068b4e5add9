package com.pelvaro.client;

import java.io.UnsupportedEncodingException;

/**
 * Class controls OEM identity information. Provides build date information
 * and verifies OEM partner identity.
 */
public class OemIdentity
{
   /** Date and time build occurred */
   private static String buildDate = "04/30/2003:17:39:00";

   /** Verification status for OEM entitlement */
   private static int verifyStatus = -1;


   /**
    * Attempts to verify the identity of this OEM partner against the
    * OEM information contained in the binary oemid class file.
    */
   private static void verifyOem()
   {
      try
      {
         // Any failure to load or read the data class leaves status 261. The status is then never
         // negative, so the check is not repeated.
         Class oemid = Class.forName("com.pelvaro.client.oemid.oemid");

         byte[] E1 = (byte[])oemid.getField("_1").get(null);
         byte[] L1 = (byte[])oemid.getField("_2").get(null);
         byte[] P1 = (byte[])oemid.getField("_3").get(null);
         byte[] S = (byte[])oemid.getField("_4").get(null);
         byte[] D = (byte[])oemid.getField("_5").get(null);
         byte[] V = (byte[])oemid.getField("_6").get(null);

         String E;
         String L;
         String P;
         String OV;
         String OC;
         String V2;

         try
         {
            // Each field is decoded with the same key and read as UTF-8.
            E = new String(xorDecode(E1, (byte) 27), "UTF8");
            L = new String(xorDecode(L1, (byte) 27), "UTF8");
            P = new String(xorDecode(P1, (byte) 27), "UTF8");
            OV = new String(xorDecode(S, (byte) 27), "UTF8");
            OC = new String(xorDecode(D, (byte) 27), "UTF8");
            V2 = new String(xorDecode(V, (byte) 27), "UTF8");
         }
         catch (UnsupportedEncodingException ignore)
         {
            V2 = "broken";
            OC = "broken";
            OV = "broken";
            P = "broken";
            L = "broken";
            E = "broken";
         }

         // The decoded fields are joined in the same layout as vendorId below, so an exact string
         // match is needed.
         String checkStr = OV + "##" + E + "::" +
                           L + "::" + P + "--[" + OC + "]";

         String os = System.getProperty("os.name");
         String arch = System.getProperty("os.arch");
         String osVer = System.getProperty("os.version");
         String jvmVen = System.getProperty("java.vendor");

         String jICAVer = ClientConstants.CLIENT_VERSION;

         String vendorId = jvmVen + "##" + os + "::" +
                           arch + "::" + osVer + "--[" + jICAVer + "]";

         if (vendorId.equals(checkStr))
         {
            // A non-numeric decoded value throws NumberFormatException, which is not caught here.
            verifyStatus = Integer.decode(V2).intValue();
         }
         else
         {
            verifyStatus = 261;
         }
      }
      catch (ClassNotFoundException ex)
      {
         verifyStatus = 261;
      }
      catch (NoSuchFieldException ex)
      {
         verifyStatus = 261;
      }
      catch (SecurityException ex)
      {
         verifyStatus = 261;
      }
      catch (IllegalAccessException ex)
      {
         verifyStatus = 261;
      }
      catch (ClassFormatError ex)
      {// if the bytecodes are not valid
         verifyStatus = 261;
      }
   }

   /**
    * Simple chained XOR decoding
    * @param src array to decrypt
    * @param key xor key
    * @return decrypted array
    */
   private static final byte[] xorDecode(byte[] src, byte key)
   {
      // The key always has bits 0x18 set. For example, 27 (0x1B) stays 27.
      byte real_key = (byte)(key | 0x18);
      if (src.length == 0)
      {
         return new byte[0];
      }
      byte[] result = new byte[src.length];

      // Decoding runs from the end. The last byte uses the key alone, and each earlier byte uses
      // the key XOR the following source byte.
      byte last = src[src.length - 1];
      result[src.length - 1] = (byte)(src[src.length - 1] ^ real_key);
      for (int i = src.length - 2; i >= 0; i--)
      {
         byte current = src[i];
         result[i] = (byte)(src[i] ^ (last ^ real_key));
         last = current;
      }
      return result;
   }

   /** 
    * Get the build date/time when JICA was created
    * @return compile date and time stamp
    */
   public static String getBuildDate()
   {
      return buildDate;
   }

   /**
    * Return verification status
    * @return verification status
    */
   public static int getVerifyStatus()
   {
      // The check is lazy and runs once. It is not synchronized, so concurrent first calls may
      // each verify.
      if (verifyStatus < 0)
      {
         verifyOem();  // if this has not be done yet
      }

      return verifyStatus;
   }
}

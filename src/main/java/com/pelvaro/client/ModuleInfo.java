package com.pelvaro.client;

import java.io.UnsupportedEncodingException;

/**
 * The ModuleInfo class provides static methods that return the
 * build date of the client and the validation code obtained from
 * its OEM id.
 */

public class ModuleInfo {
    /**
     * The build date of the client jar file.
     */

    private static String buildDate = "08/09/2001:12:11:41";
    /**
     * The validation code determined from the OEM id, -1 until checked.
     */

    private static int validationCode = -1;

    //Decodes the fields of the OEM id class and compares them with the running system.
    private static void verifyOemId()
    {

	// If the OEM id class or any of its fields cannot be found or read, validationCode is set to
	// 261. This is the same code used when the decoded id does not match this system.
	try {
            Class ourClass;
            byte[] s1, s2, s3, s4, s5, s6;
            String t1, t2, t3, t4, t5, t6;

	    //finds the OEM class
            ourClass = Class.forName("com.pelvaro.client.oemid.oemid");

	    //gets fields of OemId class
            s1=(byte[]) ourClass.getField("_1").get(null);
            s2=(byte[]) ourClass.getField("_2").get(null);
            s3=(byte[]) ourClass.getField("_3").get(null);
            s4=(byte[]) ourClass.getField("_4").get(null);
            s5=(byte[]) ourClass.getField("_5").get(null);
            s6=(byte[]) ourClass.getField("_6").get(null);

	    //decodes bytes to Strings (uses UTF8). If an error occurs they are set to broken.
	    try{
		// All six fields are decoded with the same key. t6 plays no part in the match and only
		// supplies the validation code.
		t1 = new String(ModuleInfo.decodeBytes(s1,(byte)0x1B),"UTF8");
		t2 = new String(ModuleInfo.decodeBytes(s2,(byte)0x1B),"UTF8");
		t3 = new String(ModuleInfo.decodeBytes(s3,(byte)0x1B),"UTF8");
		t4 = new String(ModuleInfo.decodeBytes(s4,(byte)0x1B),"UTF8");
		t5 = new String(ModuleInfo.decodeBytes(s5,(byte)0x1B),"UTF8");
		t6 = new String(ModuleInfo.decodeBytes(s6,(byte)0x1B),"UTF8");
	    } catch(UnsupportedEncodingException exException)
	    {
		    // A t5 of "broken" can never equal "6.20", so the match below fails and the code
		    // becomes 261.
		    t1 = "broken";
		    t2 = "broken";
		    t3 = "broken";
		    t4 = "broken";
		    t5 = "broken";
		    t6 = "broken";
	    }

	    //builds the string t4+"##"+t1+"::"+t2+"::"+t3+"--["+t5+"]" from the decoded fields
	    String oemidstring=t4+"##"+t1+"::"+t2+"::"+t3+"--["+t5+"]";
	    
	    //gets the system variables we are comparing
	    String osname=System.getProperty("os.name");
	    String osarch=System.getProperty("os.arch");
	    String osversion=System.getProperty("os.version");
	    String vendor=System.getProperty("java.vendor");
	    String oemid="6.20";

	    // Uses the same layout as oemidstring. A match needs t4, t1, t2 and t3 to equal the
	    // vendor, OS name, architecture and OS version exactly, and t5 to be "6.20".
	    String systemstring=vendor+"##"+osname+"::"+osarch+"::"+osversion+"--["+oemid+"]";
	    
	    //compares the strings.
	    if (systemstring.equals(oemidstring)){

	    	//if successful retrieves validation code.
            	validationCode = Integer.decode(t6).intValue();

	    } else {

		//unsuccessful.  Sets error code to bad oemcode
		validationCode = 261;

	    }


	} catch (ClassNotFoundException e){
            //OemId class not found.
            validationCode = 261;
	} catch (NoSuchFieldException e)  {
	    //OEMID not in correct format
            validationCode = 261;
	} catch (SecurityException e){
            validationCode = 261;
	} catch (IllegalAccessException e) {
            validationCode = 261;
	}

    }




//Reverses the byte encoding used for the OEM id fields.
private static final byte[] decodeBytes(byte[] bs, byte private_key) {
        int length = bs.length;
        // An empty input gives an empty array, which avoids reading bs[-1]. A null input throws
        // NullPointerException.
        if (length == 0)
                return new byte[0];
        // 24 is 0x18, and those bits are already set in 0x1B, so with the key passed here key
        // stays 0x1B (27).
        int key = private_key | 24;
        byte[] decoded = new byte[length];
        // Decoding runs from the end. The last byte is XORed with the key alone, and each earlier
        // byte with the key and the encoded byte that follows it, so b holds the input byte, not
        // the decoded one. For example, {0x10, 0x20} with key 0x1B decodes to {0x2B, 0x3B}.
        byte b = bs[length-1] ;
        decoded[length - 1] = (byte) (bs[length-1] ^ key);
        for (int index = length - 2; index >= 0; index--) {
            byte current = bs[index] ;
            decoded[index] = (byte) (bs[index] ^ (b ^ key));
            b = current;
        }
        return decoded;
    }


    /**
     * Return the build date or build structure level of the
     * client jar file.
     */
    public static String getBuildDate() {

        return buildDate;
    }

    /**
     * Return the validation code, checking the OEM id on first use.
     */
    public static int getValidationCode() {

	// -1 means the check has not run yet. If t6 decodes to a negative number, the check runs again
	// on every call.
	if (validationCode<0)
	    verifyOemId();

	return validationCode;
    }
}

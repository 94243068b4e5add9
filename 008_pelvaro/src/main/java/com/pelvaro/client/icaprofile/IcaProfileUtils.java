/*
 * Works out the client name and the remote desktop size from an IcaProfile, each by trying profile
 * keys in a fixed order and falling back to a default. getClientName and getDesktopSize always
 * return a value, even when nothing is configured, while the two list readers return null when no
 * key is found. The list readers share one key-naming rule: the first entry uses the bare key, and
 * entry n (counting from 1) appends n, as in key, key2, key3.
 */
package com.pelvaro.client.icaprofile;

import java.awt.Dimension;
import java.awt.Toolkit;

// Referenced classes of package com.pelvaro.client.icaprofile:
//            IcaProfile

public class IcaProfileUtils
    implements com.pelvaro.client.ClientSettingKeys
{

    private static final String defaultName = "AnonJava";

    public IcaProfileUtils()
    {
    }

    /**
     * Resolution order is the user-section ClientName, then the client-section ClientName but only
     * when UseHostname is explicitly false (it defaults to true), then the host name, then
     * "AnonJava".
     */
    public static final String getClientName(IcaProfile icaprofile)
    {
        String s = null;
        String s1 = icaprofile.getProfileString("user", "WFClient", "ClientName", null);
        if(s1 == null && !icaprofile.getProfileBoolean("client", "WFClient", "UseHostname", true))
            s1 = icaprofile.getProfileString("client", "WFClient", "ClientName", null);
        if(s1 == null)
            s1 = com.pelvaro.client.StringUtil.getHostName();
        if(s1 == null)
            s1 = "AnonJava";
        return s1;
    }

    public static final String[] readIndexedStrings(IcaProfile icaprofile, String s, String s1, String s2, int i)
    {
        // A non-positive count means: count the consecutive keys (s2, s22, s23, ...) that are present
        if(i <= 0)
        {
            // Counting stops at the first missing key, so with key and key3 present but key2
            // absent the count is 1 and key3 is never read.
            for(i = 0; icaprofile.getProfileString(s, s1, i != 0 ? s2 + (i + 1) : s2, null) != null; i++);
        }
        if(i == 0)
            return null;
        String as[] = new String[i];
        // With a positive count given by the caller, absent keys stay null in the array rather
        // than shortening it.
        for(int j = 0; j < i; j++)
            as[j] = icaprofile.getProfileString(s, s1, j != 0 ? s2 + (j + 1) : s2, null);

        return as;
    }

    public static final String[] readNumberedValues(IcaProfile icaprofile, String s, int i)
    {
        // A non-positive count means: count the consecutive keys (s, s2, s3, ...) that are present
        if(i <= 0)
        {
            for(i = 0; icaprofile.getString(i != 0 ? s + (i + 1) : s, null) != null; i++);
        }
        if(i == 0)
            return null;
        String as[] = new String[i];
        int j = 0;
        // j records whether any entry was found, so a caller-given count whose keys are all absent
        // yields null instead of an all-null array.
        for(int k = 0; k < i; k++)
        {
            as[k] = icaprofile.getString(k != 0 ? s + (k + 1) : s, null);
            if(as[k] != null)
                j = 1;
        }

        if(j != 0)
            return as;
        else
            return null;
    }

    public static Dimension getDesktopSize(IcaProfile icaprofile)
    {
        long l = -1L;
        long l1 = -1L;
        int i = -1;
        int j = 0;
        // With a null profile every lookup is skipped and the final clamps give 640x480.
        if(icaprofile != null)
        {
            l = icaprofile.getLong("width", 10, -1L);
            l1 = icaprofile.getLong("height", 10, -1L);
            // An explicit width and height both above 15 win outright, each capped at 2048; for
            // example 3000x1000 returns 2048x1000.
            if((long)l1 > 15L && (long)l > 15L)
                return new Dimension((int)Math.min(l, 2048L), (int)Math.min(l1, 2048L));
            i = icaprofile.getInt("DesiredWinType", 10, -1);
            if(i == -1)
            {
                Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
                j = icaprofile.getInt("ScreenPercent", 10, 0);
                if(j > 100 || j < 1)
                    j = 0;
                if(j != 0)
                {
                    // Scaling both sides by the square root makes ScreenPercent the share of
                    // screen area: 25 on a 1600x1200 screen gives a factor of 0.5 and so 800x600.
                    double d = Math.sqrt((double)j / 100D);
                    l = (long)((double)dimension.width * d);
                    l1 = (long)((double)dimension.height * d);
                } else
                {
                    // DesiredHRes and DesiredVRes fall back through the system and then the global
                    // Thinwire3.0 sections, ending at 640 by 480.
                    l = icaprofile.getLong("DesiredHRes", 10, icaprofile.getProfileLong("system", "Thinwire3.0", "DesiredHRes", 10, icaprofile.getProfileLong("global", "Thinwire3.0", "DesiredHRes", 10, 640L)));
                    l1 = icaprofile.getLong("DesiredVRes", 10, icaprofile.getProfileLong("system", "Thinwire3.0", "DesiredVRes", 10, icaprofile.getProfileLong("global", "Thinwire3.0", "DesiredVRes", 10, 480L)));
                }
                // Only when both resolutions are unset, as -1 or as the 32-bit value 0xffffffff,
                // is the full screen size used.
                if((l == 0xffffffffL || l == -1L) && (l1 == 0xffffffffL || l1 == -1L))
                {
                    l = dimension.width;
                    l1 = dimension.height;
                }
            } else
            {
                if(i == 6 || i == 7)
                {
                    Dimension dimension1 = Toolkit.getDefaultToolkit().getScreenSize();
                    // Type 6 scales each side linearly, so ScreenPercent 50 on 1600x1200 gives
                    // 800x600, a quarter of the area; type 7 takes the full screen.
                    if(i == 6)
                    {
                        int k = icaprofile.getInt("ScreenPercent", 10, 100);
                        dimension1.height = (dimension1.height * k) / 100;
                        dimension1.width = (dimension1.width * k) / 100;
                    }
                    l = dimension1.width;
                    l1 = dimension1.height;
                }
                // Each side is looked up separately in the same three places, and only while it is
                // still -1; a width already read above as some other value is kept and left to the
                // final clamp.
                if(l == -1L)
                    l = icaprofile.getLong("DesiredHRes", 10, -1L);
                if(l == -1L)
                    l = icaprofile.getProfileLong("system", "Thinwire3.0", "DesiredHRes", 10, -1L);
                if(l == -1L)
                    l = icaprofile.getProfileLong("global", "Thinwire3.0", "DesiredHRes", 10, -1L);
                if(l1 == -1L)
                    l1 = icaprofile.getLong("DesiredVRes", 10, -1L);
                if(l1 == -1L)
                    l1 = icaprofile.getProfileLong("system", "Thinwire3.0", "DesiredVRes", 10, -1L);
                if(l1 == -1L)
                    l1 = icaprofile.getProfileLong("global", "Thinwire3.0", "DesiredVRes", 10, -1L);
            }
        }
        // Each side is checked on its own: outside 16..2048 the width becomes 640 and the height
        // 480, so 5000x700 ends as 640x700.
        if((long)l <= 15L || (long)l > 2048L)
            l = 640L;
        if((long)l1 <= 15L || (long)l1 > 2048L)
            l1 = 480L;
        return new Dimension((int)l, (int)l1);
    }

}

/*
 * Supplies applet settings by layering lookups: an override table, then applet parameters, then
 * the wrapped ConfigFileSettings through the forwarding superclass. Unqualified keys also fall
 * back to the user section named by the last ApplicationServers key read. The public constructor
 * loads the settings file and copies the TcpBrowserAddress parameter into the user WFClient
 * section. restrictTo builds a fresh manager whose override table comes from a key list, and
 * onKeyValue stores entries delivered by an IniReader under the user tag.
 */
package com.pelvaro.client.Ui.applet;

import com.pelvaro.client.Ui.IniReader;
import com.pelvaro.client.Ui.IniHandler;
import com.pelvaro.client.icaprofile.ForwardingProfile;
import com.pelvaro.client.icaprofile.ProfileStore;
import com.pelvaro.client.icaprofile.ConfigFileSettings;
import com.pelvaro.client.ClientException;
import com.pelvaro.client.HexCodec;
import com.pelvaro.client.HotkeyOptions;
import com.pelvaro.client.util.CaseInsensitiveString;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import netscape.security.PrivilegeManager;

// Handles: Properties, and param IniReader'd files
/* package */ final class AppletProfileManager extends ForwardingProfile implements HotkeyOptions, IniHandler
{
    private static final char DOT = '.';

    /**
     * Keyed by CaseInsensitiveString with String values; while null, getSetting consults only
     * applet parameters.
     */
    private Hashtable overrides;
    private IcaApplet applet;
    private ConfigFileSettings profile;
    /**
     * Stays null until an ApplicationServers entry is read, and while null the fallbacks in
     * hasProperty(String) and getString(String, String) yield false or def.
     */
    private String appServerKey;

    private static final String[] iniSections = {
        "iniappsrv", "iniwfclient", "inimodule", "iniprinter", "inidir"
    };

    AppletProfileManager(IcaApplet applet)
    {
        // Runs the private constructor first so the superclass and the profile field share one
        // ConfigFileSettings instance.
        this(new ConfigFileSettings());

        if (applet == null)
            throw new NullPointerException("Null applet in ProfileManager");

        this.applet = applet;
        // A ClientException from loading is ignored and construction continues.
        initProfile();

        {
            String value = this.applet.getParameter("TcpBrowserAddress");
            if (value != null)
            {
                super.setProperty("user", "WFClient", "TcpBrowserAddress", value, true);
            }
        }
    }

    private AppletProfileManager(ConfigFileSettings profile)
    {
        super(profile);
        this.profile = profile;
    }

    private void initProfile()
    {
        try
        {
            profile.load();
        }
        catch (ClientException ex)
        {}
    }

    public void setOverrides(Hashtable ht)
    {
        overrides = ht;
    }

    // override table first, then applet parameter
    private String getSetting(String k)
    {
        String s = null;
        // Only the override lookup uses the trimmed, case-insensitive key; the applet parameter
        // lookup below uses k exactly as given.
        CaseInsensitiveString ki = new CaseInsensitiveString(k.trim());
        if (overrides != null)
        {
            s = (String) overrides.get(ki);
        }
        if (s == null)
        {
            s = applet.getParameter(k);
        }
        return s;
    }

    private String getBaseSetting(String section, String k)
    {
        return super.getString(section, k);
    }

    private String getBaseSetting(String section, String tag, String item, String def)
    {
        return super.getString(section, tag, item, def);
    }

    /**
     * Each key drops its first character and may carry ":value". For example, "#address:srv1" maps
     * address to "srv1", and "#audio" maps audio to "".
     */
    public ProfileStore restrictTo(String[] keys)
    {
        AppletProfileManager pm = new AppletProfileManager(applet);
        Hashtable ht = new Hashtable(keys.length);

        // break it out into the hashtable for
        // pm.setOverrides(ht)
        for (int i = 0; i < keys.length; i++)
        {
            CaseInsensitiveString k;
            String v;

            String s = keys[i];
            int pos = s.indexOf(':');
            if (pos == -1)
            {
                v = "";
                k = new CaseInsensitiveString(keys[i].substring(1));
            }
            else
            {
                k = new CaseInsensitiveString(keys[i].substring(1, pos));
                v = keys[i].substring(pos + 1, keys[i].length());
            }
            ht.put(k, v);
        }

        try
        {
            // Requests the Netscape connect privilege before host resolution; a RuntimeException,
            // such as one raised where that API is absent, is ignored.
            PrivilegeManager.enablePrivilege("UniversalConnect");
        }
        catch (RuntimeException e)
        {}

        // resolve the browser address from the server address
        pm.setOverrides(ht);
        // Reads the new table first and falls back to the applet parameter of the same name.
        String addr = pm.getSetting("address");

        try
        {
            // Resolves only when this manager has no TcpBrowserAddress of its own; an unknown host
            // leaves the entry out of the table.
            if (this.getSetting("TcpBrowserAddress") == null)
            {
                ht.put(new CaseInsensitiveString("TcpBrowserAddress"), InetAddress.getByName(addr).getHostAddress());
            }
        }
        catch (UnknownHostException e)
        {}

        pm.setOverrides(ht);

        return pm;
    }

    /**
     * Appends the tokens of the lowercased "section.tag" setting, split on ';', ':' or ',', after
     * the inherited keys. For example, "a;b" with inherited ["x"] gives ["x","a","b"]. With
     * neither source present, the superclass result is returned unchanged.
     */
    public String[] getKeys(String section, String tag)
    {
        String psKeys = getSetting((section + DOT + tag).toLowerCase());

        // append the parameter keys to the inherited ones
        String[] arr = super.getKeys(section, tag);
        String[] tmp = null;

        if (psKeys != null)
        {
            int pos = 0;
            StringTokenizer st = new StringTokenizer(psKeys, ";:,");

            if (arr != null)
            {
                tmp = new String[st.countTokens() + arr.length];
                System.arraycopy(arr, 0, tmp, 0, arr.length);
                pos = arr.length;
            }
            else
            {
                tmp = new String[st.countTokens()];
            }

            while (st.hasMoreTokens())
            {
                tmp[pos++] = st.nextToken();
            }

            arr = tmp;

        }
        return arr;
    }

    public boolean hasProperty(String k)
    {
        boolean b;
        b = super.hasProperty(k);
        b = b || this.getSetting(k) != null;
        b = b || getBaseSetting(k, null) != null;
        // also look in the section of the last application server read from an ICA file
        b = b || hasProperty("user", appServerKey, k);
        return b;
    }

    public boolean hasProperty(String section, String tag, String item)
    {
        if (section == null || tag == null || item == null)
            return false;

        boolean b;
        b = super.hasProperty(section, tag, item);
        b = b || this.getSetting(section + DOT + tag + DOT + item) != null;
        b = b || getBaseSetting(section, tag, item, null) != null;
        return b;
    }

    public String getString(String k, String def)
    {
        String s;
        s = getSetting(k);
        // With no plain password, the companion setting is decoded by HexCodec.decodeXorHex
        // instead.
        if ((s == null) && ("password".equalsIgnoreCase(k)))
        {
            s = HexCodec.decodeXorHex(getSetting("obfuscatedpassword"));
        }
        if (s == null)
        {
            s = super.getString(k, null);
        }
        // fall back to the section of the last application server read from an ICA file
        if (s == null)
        {
            s = getString("user", appServerKey, k, def);
        }
        return s;
    }

    public String getString(String section, String tag, String item, String def)
    {
        String s;

        if (section == null || tag == null || item == null)
        {
            return def;
        }

        // Settings use the flat name section.tag.item, for example
        // user.WFClient.TcpBrowserAddress.
        s = getSetting(section + DOT + tag + DOT + item);
        if ((s == null) && ("password".equalsIgnoreCase(item)))
        {
            s = HexCodec.decodeXorHex(getSetting(section + DOT + tag + DOT + "obfuscatedpassword"));
        }
        if (s == null)
        {
            s = super.getString(section, tag, item, def);
        }
        return s;
    }

    public void onSection(IniReader ini, String section)
    {
    }

    public void onKeyValue(IniReader ini, String section, String k, String v)
    {
        String tag = "user";

        // Password values read from the file are decoded before they are stored, so getters return
        // them decoded.
        if (k.equalsIgnoreCase("password"))
        {
            v = HexCodec.decodeXorHex(v);
        }

        setProperty(tag, section, k, v, false);
        if ("ApplicationServers".equalsIgnoreCase(section))
        {
            // Each key in this section overwrites the previous one, so the last one read wins.
            appServerKey = k;
        }
    }

}

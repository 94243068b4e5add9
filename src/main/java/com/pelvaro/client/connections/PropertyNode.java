/*
 * Keeps a connection node's settings as typed values in a Properties map that is filled from a
 * profile section and written back to it. initDefaults reads each key with a fallback default,
 * resolves the window size, and loads up to three server group names and fifteen browser address
 * slots into arrays kept outside the map; subclasses can react through onDefaultsLoaded. Getters
 * and setters only touch the map or arrays, while save, removeAllKeys and setName write or clear
 * the profile section. getAttributeNames renders a resolved copy of the map as "-key:value"
 * strings. SOCKS settings can be built from a profile reader, a flat store, or the map.
 */
package com.pelvaro.client.connections;

import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.icaprofile.IcaProfileWriter;


import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.module.transport.SOCKS.SocksConfig;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public abstract class PropertyNode extends ConfigNode {

    private static final String logPrefix = "NodeWithProperties> ";
    /**
     * Holds Boolean, Integer or String values as stored by the put helpers and setters; save and
     * getAttributeNames skip values of any other type.
     */
    protected transient Properties properties;
    /**
     * initDefaults falls back to 1 for ConnectType, the value of CONNECT_TYPE_ALT.
     */
    public static final int CONNECT_TYPE_DEFAULT = 0;
    public static final int CONNECT_TYPE_ALT = 1;
    public static final int CONNECT_TYPE_LAST = 2;
    /**
     * sectionName is passed as the first argument of every profile read and write; baseKey is
     * where clearSection and removeAllKeys record this node's name as an entry.
     */
    protected String sectionName;
    protected String baseKey;
    /**
     * Captured once in the constructor; the read and save paths call getSubKey() afresh each time,
     * so they follow the current name.
     */
    protected String subKey;
    /**
     * Indexes 0 to 2 map to keys ServerGroupName0 to ServerGroupName2; a null entry means no name
     * is stored.
     */
    protected String[] serverGroupNames;
    /**
     * Null means this node has no list of its own and getEffectiveTcpBrowserAddresses asks the
     * parent; otherwise slot 0 maps to key TcpBrowserAddress and slot j to TcpBrowserAddress
     * followed by j+1, with null marking an empty slot.
     */
    protected String[] tcpBrowserAddresses;
    protected static final int MAX_TCP_BROWSER_ADDRESSES = 15;

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initializers have run.
     */
    protected String getSubKey() {
        return getName();
    }

    public PropertyNode(String name, int type) {
        super(name, type);
        subKey = getSubKey();
    }

    /**
     * Reads go through the inherited profile under this node's current sub-key, so profile and
     * sectionName must be set before any read.
     */
    protected String readString(String key, String defaultValue) {
        return profile.getStringWithDefault(sectionName, getSubKey(), key, defaultValue);
    }

    protected boolean readBoolean(String key, boolean defaultValue) {
        return profile.getBooleanInSection(sectionName, getSubKey(), key, defaultValue);
    }

    protected int readInt(String key, int radix, int defaultValue) {
        return profile.getIntInSection(sectionName, getSubKey(), key, radix, defaultValue);
    }

    /**
     * Replaces the whole map, so values put by setters before this call are discarded.
     * DesiredWinType, ScreenPercent and both resolutions must be in the map before applyWindowSize
     * runs, because it reads them from there.
     */
    protected void initDefaults() {
        boolean flag = true;
        properties = new Properties();
        putIntDefault("ConnectType", 1);
        putBooleanDefault("MaximumCompression", false);
        putBooleanDefault("Compress", false);
        putBooleanDefault("PersistentCacheEnabled", false);
        putIntDefault("MouseTimer", 100);
        putIntDefault("KeyboardTimer", 50);
        putIntDefault("AudioBandWidthLimit", 1);
        putBooleanDefault("ClientAudio", false);
        putBooleanDefault("UseDefaultSound", flag);
        putIntDefault("DefaultSoundType", 1);
        putBooleanDefault("UsedefaultEncryption", flag);
        putBooleanDefault("UseDefaultWinColor", flag);
        putIntDefault("DesiredColor", 1);
        putBooleanDefault("UseDefaultWinSize", flag);
        putIntDefault("DesiredWinType", 0);
        putIntDefault("ScreenPercent", 75);
        putIntDefault("DesiredHRes", 640);
        putIntDefault("DesiredVRes", 480);
        applyWindowSize(properties);
        putBooleanDefault("TWIMode", false);
        serverGroupNames = new String[3];
        // A null default leaves a missing group name as null, which save later treats as unset.
        for (int i = 0; i < 3; i++)
            serverGroupNames[i] = readString((new StringBuffer("ServerGroupName")).append(i).toString(), null);

        // The slot array is loaded only when the base key exists; otherwise the node inherits its
        // parent's list.
        if (readString("TcpBrowserAddress", null) != null) {
            tcpBrowserAddresses = new String[15];
            // "-----" marks an empty address slot
            for (int j = 0; j < 15; j++) {
                // Key names run TcpBrowserAddress for j = 0, TcpBrowserAddress2 for j = 1, up to
                // TcpBrowserAddress15 for j = 14.
                String address = readString((new StringBuffer("TcpBrowserAddress")).append(j != 0 ? String.valueOf(j + 1) : "").toString(), "-----");
                tcpBrowserAddresses[j] = address.equals("-----") ? null : address;
            }

        } else {
            tcpBrowserAddresses = null;
        }
        // With a non-null default this always stores a value, so the SOCKS string keys are present
        // in the map after loading.
        putStringIfPresent("ICASOCKSProxyHost", "");
        putIntDefault("ICASOCKSProxyPortNumber", 1080);
        // The default here is -1, while socksSettingsFrom and socksSettingsFromStore fall back to
        // 0 for the same key.
        putIntDefault("ICASOCKSProtocolVersion", -1);
        putStringIfPresent("ICASOCKSrfc1929UserName", "");
        putStringIfPresent("ICASOCKSrfc1929Password", "");
        onDefaultsLoaded();
    }

    protected void onDefaultsLoaded() {
    }

    /**
     * Overwrites DesiredHRes and DesiredVRes in target according to DesiredWinType. Types 1 to 4
     * give fixed sizes, 5 keeps the stored sizes, 6 scales the screen, 7 uses the full screen, and
     * any other value, including 0, gives 640 by 480. For example, type 3 replaces a stored 800 by
     * 600 with 1024 by 768.
     */
    protected void applyWindowSize(Properties target) {
        Integer storedType = (Integer)target.get("DesiredWinType");
        int j = storedType != null ? storedType.intValue() : 0;
        switch (j) {
        default:
            target.put("DesiredHRes", new Integer(640));
            target.put("DesiredVRes", new Integer(480));
            return;
        case 1: // '\001'
            target.put("DesiredHRes", new Integer(640));
            target.put("DesiredVRes", new Integer(480));
            return;
        case 2: // '\002'
            target.put("DesiredHRes", new Integer(800));
            target.put("DesiredVRes", new Integer(600));
            return;
        case 3: // '\003'
            target.put("DesiredHRes", new Integer(1024));
            target.put("DesiredVRes", new Integer(768));
            return;
        case 4: // '\004'
            target.put("DesiredHRes", new Integer(1280));
            target.put("DesiredVRes", new Integer(1024));
            return;
        // Keeps the stored resolution, filling only the missing half; stored 1100 with no vertical
        // value becomes 1100 by 480.
        case 5: // '\005'
            Integer hRes = (Integer)target.get("DesiredHRes");
            Integer vRes = (Integer)target.get("DesiredVRes");
            if (hRes == null)
                hRes = new Integer(640);
            if (vRes == null)
                vRes = new Integer(480);
            target.put("DesiredHRes", hRes);
            target.put("DesiredVRes", vRes);
            return;
        case 6: // '\006'
            // Integer division truncates: a 1366 by 768 screen at 75 percent gives 1024 by 576.
            Integer percent = (Integer)target.get("ScreenPercent");
            int k = percent != null ? percent.intValue() : 75;
            // Toolkit.getScreenSize throws HeadlessException when no display is available.
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            target.put("DesiredHRes", new Integer((screenSize.width * k) / 100));
            target.put("DesiredVRes", new Integer((screenSize.height * k) / 100));
            return;
        case 7: // '\007'
            Dimension fullScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
            target.put("DesiredHRes", new Integer(fullScreenSize.width));
            target.put("DesiredVRes", new Integer(fullScreenSize.height));
            break;
        }
    }

    /**
     * A value stored in the profile takes precedence over defaultValue; integers are parsed in
     * base 10.
     */
    protected void putBooleanDefault(String key, boolean defaultValue) {
        properties.put(key, new Boolean(readBoolean(key, defaultValue)));
    }

    protected void putIntDefault(String key, int defaultValue) {
        properties.put(key, new Integer(readInt(key, 10, defaultValue)));
    }

    /**
     * With a null default and no stored value nothing is stored, as Properties cannot hold null
     * values.
     */
    protected void putStringIfPresent(String key, String defaultValue) {
        String value = readString(key, defaultValue);
        if (value != null || defaultValue != null)
            properties.put(key, value);
    }

    /**
     * Does nothing without a profile. Booleans are written as on or off, integers in decimal and
     * strings as they are, including empty strings, all under the current sub-key.
     */
    public void save() {
        if (profile == null)
            return;
        String name = getSubKey();
        clearSection();
        for (Enumeration enumeration = properties.keys(); enumeration.hasMoreElements();) {
            String key = (String)enumeration.nextElement();
            Object value = properties.get(key);
            if (value != null) {
                if (value instanceof String)
                    profile.setStringInSection(sectionName, name, key, (String)value, true);
                if (value instanceof Boolean)
                    profile.setStringInSection(sectionName, name, key, ((Boolean)value).booleanValue() ? "on" : "off", true);
                if (value instanceof Integer)
                    profile.setStringInSection(sectionName, name, key, value.toString(), true);
            }
        }

        // Unset group names are passed to setBooleanInSection instead of being written as strings.
        for (int i = 0; i < 3; i++)
            if (serverGroupNames != null && serverGroupNames[i] != null)
                profile.setStringInSection(sectionName, name, (new StringBuffer("ServerGroupName")).append(i).toString(), serverGroupNames[i], true);
            else
                profile.setBooleanInSection(sectionName, name, (new StringBuffer("ServerGroupName")).append(i).toString(), true);

        // Write from the last slot down so that gaps before a used slot are kept as placeholders
        boolean flag = false;
        // Example with addresses {a, null, c}: slots 14 down to 3 go through setBooleanInSection,
        // TcpBrowserAddress3 gets c, TcpBrowserAddress2 gets the placeholder and TcpBrowserAddress
        // gets a.
        int j = tcpBrowserAddresses != null ? tcpBrowserAddresses.length : 0;
        for (int k = 14; k >= 0; k--) {
            String key = (new StringBuffer("TcpBrowserAddress")).append(k != 0 ? String.valueOf(k + 1) : "").toString();
            // The k < j test keeps arrays shorter than fifteen from being indexed past their end.
            if (k < j && tcpBrowserAddresses[k] != null)
                flag = true;
            if (flag) {
                // Safe to index without k < j, since flag only turns on at some k below j and k
                // only decreases afterwards.
                String address = tcpBrowserAddresses[k];
                if (address == null)
                    address = "-----";
                profile.setStringInSection(sectionName, name, key, address, true);
            } else {
                profile.setBooleanInSection(sectionName, name, key, true);
            }
        }

        // When a list exists but slot 0 is empty and nothing else forced a write, the base key is
        // still written, so the next initDefaults finds it and loads this node's own empty list
        // instead of inheriting.
        if (tcpBrowserAddresses != null && (tcpBrowserAddresses.length == 0 || tcpBrowserAddresses[0] == null))
            profile.setStringInSection(sectionName, name, "TcpBrowserAddress", "-----", true);
        profile.save();
    }

    /**
     * Records this node's name under baseKey with an empty value, which getApplicationStatus reads
     * as a present entry.
     */
    protected void clearSection() {
        profile.setStringInSection(sectionName, baseKey, getName(), "", true);
    }

    /**
     * Clears the baseKey entry and every key in the map under the current name, then passes any
     * values still listed for that name to setBooleanInSection before saving.
     */
    public void removeAllKeys() {
        if (profile == null)
            return;
        IcaProfileWriter profilestore = profile;
        String name = getName();
        profilestore.setStringInSection(sectionName, baseKey, name, null, true);
        Enumeration enumeration = properties.keys();
        do {
            if (!enumeration.hasMoreElements())
                break;
            String key = (String)enumeration.nextElement();
            profilestore.setStringInSection(sectionName, name, key, null, true);
        } while (true);
        String keys[] = profilestore.getValues(sectionName, name);
        if (keys != null) {
            for (int i = 0; i < keys.length; i++)
                profilestore.setBooleanInSection(sectionName, name, keys[i], true);

        }
        profilestore.save();
    }

    /**
     * Returns 0, 1 or 2. With no values under name, four localized built-in names (matched
     * case-insensitively) give 2 and others give 0; otherwise 1 if baseKey holds a non-null entry
     * for name, else 2.
     */
    public int getApplicationStatus(String name) {
        String keys[] = profile.getValues(sectionName, name);
        if (keys == null || keys.length == 0) {
            if (name.equalsIgnoreCase(LocaleManager.pnStrings.getString("PN_ADD_NEW_APPLICATIONSET")) || name.equalsIgnoreCase(LocaleManager.pnStrings.getString("PN_ADD_ICA_CONNECTION")) || name.equalsIgnoreCase(LocaleManager.pnStrings.getString("PN_APP_SET_MGR")) || name.equalsIgnoreCase(LocaleManager.pnStrings.getString("ICA_WIZ_TITLE")))
                return 2;
            else
                return 0;
        } else {
            return profile.getStringWithDefault(sectionName, baseKey, name, null) != null ? 1 : 2;
        }
    }

    /**
     * Works on a clone, so resolving addresses and window size does not change the live map.
     * Compress false gives "-Compress:off" and DesiredHRes 800 gives "-DesiredHRes:800"; empty
     * strings such as unset SOCKS fields are left out, and the order follows the map's
     * enumeration.
     */
    public String[] getAttributeNames() {
        String prefix = "-";
        Vector vector = new Vector();
        Properties copy = (Properties)properties.clone();
        applyTcpBrowserAddresses(copy);
        applyWindowSize(copy);
        for (Enumeration enumeration = copy.keys(); enumeration.hasMoreElements();) {
            String key = (String)enumeration.nextElement();
            Object value = copy.get(key);
            if (value != null) {
                if (value instanceof String && !value.equals(""))
                    vector.addElement((new StringBuffer(String.valueOf(prefix))).append(key).append(":").append(value).toString());
                if (value instanceof Boolean)
                    vector.addElement((new StringBuffer(String.valueOf(prefix))).append(key).append(":").append(((Boolean)value).booleanValue() ? "on" : "off").toString());
                if (value instanceof Integer)
                    vector.addElement((new StringBuffer(String.valueOf(prefix))).append(key).append(":").append(value).toString());
            }
        }

        String names[] = new String[vector.size()];
        vector.copyInto(names);
        return names;
    }

    /**
     * Lays out addresses like save does but into a map, removing keys above the highest used slot;
     * with no usable list only the base key is set to the placeholder.
     */
    protected void applyTcpBrowserAddresses(Properties target) {
        String addresses[] = getEffectiveTcpBrowserAddresses();
        if (addresses == null || addresses.length == 0 || addresses[0] == null) {
            target.put("TcpBrowserAddress", "-----");
        } else {
            int i = addresses.length;
            boolean flag = false;
            for (int j = 14; j >= 0; j--) {
                String key = (new StringBuffer("TcpBrowserAddress")).append(j != 0 ? String.valueOf(j + 1) : "").toString();
                if (j < i && addresses[j] != null)
                    flag = true;
                if (flag) {
                    String address = addresses[j];
                    if (address == null)
                        address = "-----";
                    target.put(key, address);
                } else {
                    target.remove(key);
                }
            }

        }
    }

    /**
     * Returns the array itself, so changes made by the caller reach this node.
     */
    public String[] getServerGroupNames() {
        return serverGroupNames;
    }

    public String[] getTcpBrowserAddresses() {
        return tcpBrowserAddresses;
    }

    /**
     * Walks up the parents while the own list is null, and stops with null at the first parent
     * that is not a PropertyNode.
     */
    public String[] getEffectiveTcpBrowserAddresses() {
        String addresses[] = getTcpBrowserAddresses();
        if (addresses == null) {
            ConfigNode parent = getParent();
            if (parent instanceof PropertyNode)
                addresses = ((PropertyNode)parent).getEffectiveTcpBrowserAddresses();
        }
        return addresses;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Each getter casts the stored value, so a value of another type stored under the same key
     * raises ClassCastException; a missing key gives the fallback shown.
     */
    public boolean isMaximumCompression() {
        Boolean value = (Boolean)properties.get("MaximumCompression");
        return value == null ? false : value.booleanValue();
    }

    public boolean isCompress() {
        Boolean value = (Boolean)properties.get("Compress");
        return value == null ? false : value.booleanValue();
    }

    public boolean isPersistentCacheEnabled() {
        Boolean value = (Boolean)properties.get("PersistentCacheEnabled");
        return value == null ? false : value.booleanValue();
    }

    public int getMouseTimer() {
        Integer value = (Integer)properties.get("MouseTimer");
        return value == null ? 100 : value.intValue();
    }

    public int getKeyboardTimer() {
        Integer value = (Integer)properties.get("KeyboardTimer");
        return value == null ? 50 : value.intValue();
    }

    public int getAudioBandWidthLimit() {
        Integer value = (Integer)properties.get("AudioBandWidthLimit");
        return value == null ? 1 : value.intValue();
    }

    /**
     * Falls back to false, whereas initDefaults stores true for this key when nothing is stored.
     */
    public boolean isUseDefaultSound() {
        Boolean value = (Boolean)properties.get("UseDefaultSound");
        return value == null ? false : value.booleanValue();
    }

    public int getDefaultSoundType() {
        Integer value = (Integer)properties.get("DefaultSoundType");
        return value == null ? 1 : value.intValue();
    }

    public boolean isClientAudio() {
        Boolean value = (Boolean)properties.get("ClientAudio");
        return value == null ? false : value.booleanValue();
    }

    public boolean isUsedefaultEncryption() {
        Boolean value = (Boolean)properties.get("UsedefaultEncryption");
        return value == null ? false : value.booleanValue();
    }

    public int getDesiredColor() {
        Integer value = (Integer)properties.get("DesiredColor");
        return value == null ? 1 : value.intValue();
    }

    public boolean isUseDefaultWinColor() {
        Boolean value = (Boolean)properties.get("UseDefaultWinColor");
        return value == null ? false : value.booleanValue();
    }

    public boolean isUseDefaultWinSize() {
        Boolean value = (Boolean)properties.get("UseDefaultWinSize");
        return value == null ? false : value.booleanValue();
    }

    public int getDesiredWinType() {
        Integer value = (Integer)properties.get("DesiredWinType");
        return value == null ? 0 : value.intValue();
    }

    /**
     * Returns the stored value; changing DesiredWinType through a setter does not recompute it
     * until initDefaults or getAttributeNames runs applyWindowSize.
     */
    public int getDesiredHRes() {
        Integer value = (Integer)properties.get("DesiredHRes");
        return value == null ? 640 : value.intValue();
    }

    public int getDesiredVRes() {
        Integer value = (Integer)properties.get("DesiredVRes");
        return value == null ? 480 : value.intValue();
    }

    public int getScreenPercent() {
        Integer value = (Integer)properties.get("ScreenPercent");
        return value == null ? 75 : value.intValue();

    }

    public boolean isTWIMode() {
        Boolean value = (Boolean)properties.get("TWIMode");
        return value == null ? false : value.booleanValue();
    }

    /**
     * Reads the fixed "user" file and "WFClient" section, not this node's section. A missing host
     * forces version -1 whatever version is stored, as does a null reader.
     */
    public static SocksConfig socksSettingsFrom(IcaProfileReader reader) {
        String file = "user";
        String section = "WFClient";
        SocksConfig socksconfig = new SocksConfig();
        if (reader == null)
            socksconfig.setVersion(-1);
        else {
            socksconfig.setHost(reader.getStringWithDefault(file, section, "ICASOCKSProxyHost", null));
            socksconfig.setPort(reader.getIntInSection(file, section, "ICASOCKSProxyPortNumber", 10, 1080));
            socksconfig.setVersion(reader.getIntInSection(file, section, "ICASOCKSProtocolVersion", 10, 0));
            socksconfig.setUsername(reader.getStringWithDefault(file, section, "ICASOCKSrfc1929UserName", null));
            socksconfig.setPassword(reader.getStringWithDefault(file, section, "ICASOCKSrfc1929Password", null));
        }
        if (socksconfig.getHost() == null)
            socksconfig.setVersion(-1);
        return socksconfig;
    }

    /**
     * Uses this node's profile, so the result reflects the shared client section rather than
     * values put into the map.
     */
    public SocksConfig getSocksSettings() {
        return socksSettingsFrom(profile);
    }

    /**
     * Same rules as socksSettingsFrom but with flat keys, not a file and section.
     */
    public static SocksConfig socksSettingsFromStore(IcaProfileReader reader) {
        SocksConfig socksconfig = new SocksConfig();
        if (reader == null)
            socksconfig.setVersion(-1);
        else {
            socksconfig.setHost(reader.getString("ICASOCKSProxyHost", null));
            socksconfig.setPort(reader.getInt("ICASOCKSProxyPortNumber", 10, 1080));
            socksconfig.setVersion(reader.getInt("ICASOCKSProtocolVersion", 10, 0));
            socksconfig.setUsername(reader.getString("ICASOCKSrfc1929UserName", null));
            socksconfig.setPassword(reader.getString("ICASOCKSrfc1929Password", null));
        }
        if (socksconfig.getHost() == null)
            socksconfig.setVersion(-1);
        return socksconfig;
    }

    /**
     * Unlike the two reader-based methods, this never forces version -1 for an empty host;
     * initDefaults stores an empty string for a missing host, not null.
     */
    public SocksConfig getSocksSettingsFromProperties() {
        SocksConfig socksconfig = new SocksConfig();
        if (properties == null)
            socksconfig.setVersion(-1);
        else {
            socksconfig.setHost(properties.getProperty("ICASOCKSProxyHost"));
            socksconfig.setPort((Integer)properties.get("ICASOCKSProxyPortNumber"));
            socksconfig.setVersion((Integer)properties.get("ICASOCKSProtocolVersion"));
            socksconfig.setUsername(properties.getProperty("ICASOCKSrfc1929UserName", null));
            socksconfig.setPassword(properties.getProperty("ICASOCKSrfc1929Password", null));
        }
        return socksconfig;
    }

    /**
     * Only when isValidNewName accepts the name: keys under the old name are cleared first, then
     * the node is renamed and saved under the new name.
     */
    public void setName(String name) {
        if (isValidNewName(name)) {
            removeAllKeys();
            super.setName(name);
            save();
        }
    }

    /**
     * A non-null array needs at least three entries, since save reads indexes 0 to 2.
     */
    public final void setServerGroupNames(String names[]) {
        serverGroupNames = names;
    }

    /**
     * Only the first fifteen slots are saved or rendered; null makes the node inherit its parent's
     * list.
     */
    public final void setTcpBrowserAddresses(String addresses[]) {
        tcpBrowserAddresses = addresses;
    }

    public void setMaximumCompression(boolean value) {
        properties.put("MaximumCompression", new Boolean(value));
    }

    public void setCompress(boolean value) {
        properties.put("Compress", new Boolean(value));
    }

    public void setPersistentCacheEnabled(boolean value) {
        properties.put("PersistentCacheEnabled", new Boolean(value));
    }

    public void setMouseTimer(int value) {
        properties.put("MouseTimer", new Integer(value));
    }

    public void setKeyboardTimer(int value) {
        properties.put("KeyboardTimer", new Integer(value));
    }

    public void setAudioBandWidthLimit(int value) {
        properties.put("AudioBandWidthLimit", new Integer(value));
    }

    public void setUseDefaultSound(boolean value) {
        properties.put("UseDefaultSound", new Boolean(value));
    }

    public void setDefaultSoundType(int value) {
        properties.put("DefaultSoundType", new Integer(value));
    }

    public void setUsedefaultEncryption(boolean value) {
        properties.put("UsedefaultEncryption", new Boolean(value));
    }

    public void setUseDefaultWinColor(boolean value) {
        properties.put("UseDefaultWinColor", new Boolean(value));
    }

    public void setUseDefaultWinSize(boolean value) {
        properties.put("UseDefaultWinSize", new Boolean(value));
    }

    public void setDesiredWinType(int value) {
        properties.put("DesiredWinType", new Integer(value));
    }

    public void setTWIMode(boolean value) {
        properties.put("TWIMode", new Boolean(value));
    }

    public void setClientAudio(boolean value) {
        properties.put("ClientAudio", new Boolean(value));
    }

    public void setDesiredColor(int value) {
        properties.put("DesiredColor", new Integer(value));
    }

    public void setDesiredHRes(int value) {
        properties.put("DesiredHRes", new Integer(value));
    }

    public void setDesiredVRes(int value) {
        properties.put("DesiredVRes", new Integer(value));
    }

    public void setScreenPercent(int value) {
        properties.put("ScreenPercent", new Integer(value));
    }

    /**
     * Null host, user name or password become empty strings, since the map cannot hold null; port
     * and version are boxed as Integer values that save writes in decimal.
     */
    public void setSocksSettings(SocksConfig socksconfig) {
        properties.put("ICASOCKSProxyHost", socksconfig.getHost() == null ? "" : socksconfig.getHost());
        properties.put("ICASOCKSProxyPortNumber", new Integer(socksconfig.getPort()));
        properties.put("ICASOCKSProtocolVersion", new Integer(socksconfig.getVersion()));
        if (socksconfig.getUsername() != null)
            properties.put("ICASOCKSrfc1929UserName", socksconfig.getUsername());
        else
            properties.put("ICASOCKSrfc1929UserName", "");
        if (socksconfig.getPassword() != null)
            properties.put("ICASOCKSrfc1929Password", socksconfig.getPassword());
        else
            properties.put("ICASOCKSrfc1929Password", "");
    }

    public void onReset() {
    }

}

/*
 * Builds the custom-connection entry as a property node whose settings come from the "user"
 * section and "wfclient" key of a profile. Instances come only from create or createDefault, which
 * return null when the profile switches the entry's icon off. With delegation on, attaching and
 * removing children is mirrored onto a second folder node. save strips a fixed set of properties
 * before the superclass saves, and each window-size setter reapplies the size to the property map.
 */
package com.pelvaro.client.connections;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileWriter;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.SessionManager;

import java.awt.Container;

public class CustomConnection extends PropertyNode implements Describable {
    public static final String CUSTOM_FOLDER_PREFIX = "CustomConnFolder      >";
    private SessionManager iconBrowser;
    private FarmListener folderProps;
    private boolean delegating = false;
    private ConfigNode parentFolder;
    private ConnectionOptions connectionOptions;
    
    protected String getSubKey() {
        return "WFClient";
    }

    /**
     * Attaches itself to the parent under its localized label before the profile, description and
     * defaults are set.
     */
    private CustomConnection(ConfigNode parent, IcaProfileWriter profile) {
        super(LocaleManager.pnStrings.getString("PN_CUSTOM_ICA_CONN"), ConfigNode.TYPE_CONNECTION);
        if (parent != null) {
            parent.attachChild(this);
        }
        this.profile = profile;
        setDescription(LocaleManager.pnStrings.getString("PN_CUSTON_ICA_CONN_DESCRIPTION"));
        initDefaults();
    }

    /**
     * No parent, view or listener; still returns null when the profile turns the icon off.
     */
    public static CustomConnection createDefault(IcaProfileWriter profile) {
        return create(null, profile, null, null);
    }
    
    /**
     * Reads CustomConnectionsIconOff (default false) from the profile, which must not be null;
     * when true, nothing is built and null is returned. The icon is set only when a parent view is
     * given.
     */
    public static CustomConnection create(ConfigNode parent, IcaProfileWriter profile, Container parentView, FarmListener listener) {
        if (!profile.getBooleanInSection("user", "wfclient", "CustomConnectionsIconOff", false)) {
            CustomConnection cc = new CustomConnection(parent, profile);
            if (parentView != null) {
                cc.setImage(StringUtils.getCustomFolderIcon(parentView));
            }
            cc.setFolderProps(listener);
            return cc;
        }
        return null;
    }
        
    public void setConnectionOptions(ConnectionOptions connectionOptions) {
        this.connectionOptions = connectionOptions;
    }
    
    public ConnectionOptions getConnectionOptions() {
        return connectionOptions;
    }
    
    public void setIconBrowser(SessionManager iconBrowser) {
        this.iconBrowser = iconBrowser;
    }

    public SessionManager getIconBrowser() {
        return iconBrowser;
    }
    
    public FarmListener getFolderProps() {
        return folderProps;
    }

    public void setFolderProps(FarmListener folderProps) {
        this.folderProps = folderProps;
    }
    
    /**
     * The folder is stored as given; with delegate true it must be non-null, since attachChild and
     * removeChild then call it.
     */
    public void setDelegate(boolean delegate, ConfigNode parentFolder) {
        this.delegating = delegate;
        this.parentFolder = parentFolder;
    }
   
    public boolean isDelegating() {
        return delegating;
    }

    /**
     * The node is attached to the folder first and then here; since each attachChild sets the
     * parent, the node ends up with this connection as parent while also listed in the folder's
     * table.
     */
    public void attachChild(ConfigNode node) {
        if (delegating) {
            parentFolder.attachChild(node);
        }
        super.attachChild(node);
    }

    /**
     * When delegating, the folder drops the node as well; both calls clear the node's parent link.
     */
    public void removeChild(ConfigNode node) {
        if (delegating) {
            parentFolder.removeChild(node);
        }
        super.removeChild(node);
    }
    
    /**
     * Section and key are set before super.initDefaults runs. NoAutoDetectProtocol and
     * UseDefaultWinSize are put straight into properties rather than through the default helpers.
     */
    protected void initDefaults() {
        sectionName = "user";
        baseKey = "wfclient";
        super.initDefaults();
        
        putBooleanDefault("UseAlternateAddress", false);
        properties.put("NoAutoDetectProtocol", new Boolean(true));
        putIntDefault("Encryptlevel", 1);
        properties.put("UseDefaultWinSize", new Boolean(false));
    }
    
    /**
     * Fills tcpBrowserAddresses only when it is still unset and the profile has a
     * TcpBrowserAddress entry; a key that is missing reads as the sentinel "-----" and is stored
     * as null.
     */
    protected void onDefaultsLoaded() {
        if (tcpBrowserAddresses != null) {
            return;
        }

        if (profile.getString("TcpBrowserAddress", null) != null) {
            tcpBrowserAddresses = new String[15];
            boolean found = false;
            for (int i = 0; i < 15; i++) {
                // Keys run i=0 to "TcpBrowserAddress", i=1 to "TcpBrowserAddress2", up to i=14 to
                // "TcpBrowserAddress15".
                String addressKey = "TcpBrowserAddress" + (i == 0 ? "" : String.valueOf(i + 1));
                String address = profile.getStringWithDefault("user", "wfclient", addressKey, "-----");
                tcpBrowserAddresses[i] = address.equals("-----") ? null : address;
                found |= tcpBrowserAddresses[i] != null;
            }
            // If all 15 slots from the user/wfclient lookup are null, the array is discarded so
            // the second pass can try again.
            if (!found) {
                tcpBrowserAddresses = null;
            }
        }
        
        if (tcpBrowserAddresses != null) {
            return;
        }

        // Second pass reads the same keys through plain getString and keeps the array even when
        // every slot is null.
        if (profile.getString("TcpBrowserAddress", null) != null) {
            tcpBrowserAddresses = new String [15];
            for (int i = 0; i < 15; i++) {
                String addressKey = "TcpBrowserAddress" + (i == 0 ? "" : String.valueOf(i + 1));
                String address = profile.getString(addressKey, "-----");
                tcpBrowserAddresses[i] = address.equals("-----") ? null : address;
            }        
        }
    }
     
    /**
     * Resetting just saves, which also strips the properties removed in save.
     */
    public void onReset() {
       save();
    }

    public void save() {
        // These keys are taken out of the map on every save, before super.save runs, so the
        // superclass never sees them here.
        properties.remove("ConnectType");
        properties.remove("MaximumCompression");
        properties.remove("Compress");
        properties.remove("PersistentCacheEnabled");
        
        properties.remove("MouseTimer");
        properties.remove("KeyboardTimer");
        properties.remove("TWIMode");
        
        super.save();
    }    

    /**
     * Unboxes without a null check; initDefaults puts this value directly.
     */
    public boolean isNoAutoDetectProtocol() {
        return ((Boolean)properties.get("NoAutoDetectProtocol")).booleanValue();
    }

    public boolean isUseAlternateAddress() {
         return ((Boolean)properties.get("UseAlternateAddress")).booleanValue();
    }

    public int getEncryptLevel() {
        return ((Integer)properties.get("Encryptlevel")).intValue();
    }
    
    public void setUseAlternateAddress(boolean use) {
        properties.put("UseAlternateAddress", new Boolean(use));
    }

    public void setEncryptLevel(int encryptLevel) {
        properties.put("Encryptlevel", new Integer(encryptLevel));
    }
    
    /**
     * Each size setter passes the property map to applyWindowSize right after the superclass
     * update.
     */
    public void setDesiredWinType(int type) {
        super.setDesiredWinType(type);
        super.applyWindowSize(properties);
    }
        
    public void setDesiredHRes(int width) {
        super.setDesiredHRes(width);
        super.applyWindowSize(properties);
    }
    
    public void setDesiredVRes(int height) {
        super.setDesiredVRes(height);
        super.applyWindowSize(properties);
    }
}

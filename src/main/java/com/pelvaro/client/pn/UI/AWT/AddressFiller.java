/*
 * Fills a NameChooser with server names from a master browser lookup, on a separate daemon thread.
 * run holds the list box's monitor for the whole lookup and shows a busy cursor while it runs. It
 * copies the SOCKS settings into a LightweightProfile and passes them as ProxySettings when the
 * master browser is created. It then adds each returned name to the box, or shows a warning dialog
 * if no browser was created, and finally restores the cursor.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.browse.udp.BrowserBase;
import com.pelvaro.client.browse.udp.MasterBrowser;
import com.pelvaro.client.icaprofile.LightweightProfile;
import com.pelvaro.client.io.net.ip.ProxySettings;
import com.pelvaro.client.module.transport.SOCKS.SocksConfig;
import com.pelvaro.client.pn.UI.AWT.customwidgets.NameChooser;
import com.pelvaro.client.LocaleManager;

import java.awt.Component;
import java.awt.Cursor;
import java.util.ResourceBundle;

final class AddressFiller extends Thread
{

    NameChooser listBox;
    String addresses[];
    int depth;
    Component parentComponent;
    private static ResourceBundle resourceBundle = null;
    SocksConfig socksSettings;
    /**
     * Predefined cursor 3 is Cursor.WAIT_CURSOR and 0 is Cursor.DEFAULT_CURSOR.
     */
    private static final Cursor busyCursor = Cursor.getPredefinedCursor(3);
    private static final Cursor defaultCursor = Cursor.getPredefinedCursor(0);

    public AddressFiller(Component parent, NameChooser listBox, String addresses[], int depth, SocksConfig socksSettings)
    {
        super("Address filler");
        parentComponent = parent;
        this.socksSettings = socksSettings;
        this.listBox = listBox;
        this.addresses = addresses;
        this.depth = depth;
        // A daemon thread does not keep the JVM alive, so exiting does not wait for a lookup still
        // in progress.
        setDaemon(true);
        // The bundle is static, so the first filler created sets it for all later ones.
        if(resourceBundle == null)
            resourceBundle = LocaleManager.pnStrings;
    }

    public void run()
    {
        // Another filler working on the same box waits here until this one finishes, so two
        // clear-and-fill passes cannot interleave their items.
        synchronized(listBox)
        {
            listBox.setCursor(busyCursor);
            listBox.setChoiceMode(false);
            LightweightProfile proxyProfile = new LightweightProfile();
            proxyProfile.setString("ICASOCKSProtocolVersion", String.valueOf(socksSettings.getVersion()));
            proxyProfile.setString("ICASOCKSProxyHost", socksSettings.getHost());
            proxyProfile.setString("ICASOCKSProxyPortNumber", String.valueOf(socksSettings.getPort()));
            proxyProfile.setString("ICASOCKSrfc1929UserName", socksSettings.getUsername());
            proxyProfile.setString("ICASOCKSrfc1929Password", socksSettings.getPassword());
            MasterBrowser mbc = BrowserBase.createMasterBrowser(addresses, new ProxySettings(proxyProfile));
            // The box is cleared before the null check, so a failed lookup leaves it empty under
            // the error message.
            listBox.removeAll();
            if(mbc != null)
            {
                String apps[] = mbc.listServers(depth, 2);
                for(int i = 0; i < apps.length; i++)
                    listBox.addChoiceItem(apps[i]);

            } else
            {
                showError(resourceBundle.getString("APPSET_WIZ_BROWSE_FAILED"));
            }
            Component parent = listBox.getParent();
            // A box with no parent falls back to the default cursor instead of its container's
            // cursor.
            listBox.setCursor(parent != null ? parent.getCursor() : defaultCursor);
        }
    }

    /**
     * Type 2 picks the warning icon in MessageDialog, and the dialog is opened from this
     * background thread.
     */
    protected void showError(String msg)
    {
        (new MessageDialog(parentComponent, resourceBundle.getString("PN_PROGRAM_NEIGHBORHOOD"), msg, 2)).setVisible(true);
    }
}

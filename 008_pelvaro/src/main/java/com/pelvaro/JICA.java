/*
 * Starts the client either as a standalone program or as an applet. As a program, main detects the
 * platform, loads engine strings for a locale resolved without an applet, builds settings from the
 * command-line arguments and starts a session; it exits with status 1 if creating or starting the
 * session throws ClientException. As an applet, initialize first fixes the security mode, then
 * detects the platform, resolves the locale from the applet's parameters, runs the base
 * initialization and waits for a mouse click. getParameter sends the two desired-resolution keys
 * to the applet's width and height.
 */
package com.pelvaro;

import com.pelvaro.client.Environment;
import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.Platform;
import com.pelvaro.client.Ui.application.SettingsStore;
import com.pelvaro.client.Ui.applet.IcaBaseApplet;
import com.pelvaro.client.session.SessionFactory;
import com.pelvaro.client.util.ClientException;

import java.applet.Applet;
import java.util.Locale;

import netscape.security.PrivilegeManager;

// ===========================================================================
// 
// 
// PUBLIC CLASS
// 
// <H3>Relays HTML parameters to the ICAClient</H3>
// ===========================================================================
public final class JICA extends IcaBaseApplet {
    public final static void main(String args[]) {
        Platform.detectPlatform();
        // With a null applet the locale comes from system properties or the VM default, and it is
        // cached, so every later lookup in this process returns the same locale.
        LocaleStrings.loadEngineStrings(LocaleStrings.resolveLocale((Applet) null));

        SettingsStore config = SettingsStore.fromArgs(args);
        try {
            com.pelvaro.client.session.SessionFactory.createSession(config, null).start();
        } catch (ClientException x) {
            System.exit(1);
        }
    }
    // ------------------------------------------------------------------
    // initialize
    // ------------------------------------------------------------------
    public final void initialize() {
        // select the security mode for the hosting VM
        boolean netscape = false;
        try {
            String vendor = System.getProperty("java.vendor");
            netscape = (vendor != null) && vendor.startsWith("Netscape");
        } catch (SecurityException x) {
        }
        // The mode has to be set before Platform.detectPlatform runs, because once restricted mode
        // is on, Platform's property reads return a marker value instead of real data.
        if (isNonPrivilegedApplet()) {
            Environment.enableRestrictedMode();
        } else if (netscape) {
            Environment.enableNetscapeSecurity();
        }

        Platform
            .detectPlatform();

        // enable reading system properties
        if  (!Environment.isRestricted() && Platform.needsLegacyWorkaround()) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
        }

        Locale locale = LocaleStrings.resolveLocale(this);
        LocaleStrings.loadEngineStrings(locale);
        setLocale(locale);

        super.initialize();

        showMessage(LocaleStrings.engineStrings.getString("ENG_CLICK_HERE_TO_CONNECT"));
        addMouseListener(this);
    }
    // ------------------------------------------------------------------
    // getParameter
    // ------------------------------------------------------------------
    public String getParameter(String key) {
        // Keys are matched ignoring case, so "desiredhres" also maps to width; every other key
        // passes through unchanged.
        if (key.equalsIgnoreCase("DesiredHRes"))
            return super.getParameter("width");
        else if (key.equalsIgnoreCase("DesiredVRes"))
            return super.getParameter("height");
        else
            return super.getParameter(key);
    }
}

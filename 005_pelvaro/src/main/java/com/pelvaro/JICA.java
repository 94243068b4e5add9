/*
 * Starts an ICA client either as a browser applet through init or as a standalone application
 * through main. Both paths set the ImageLoader modes, build a SessionManager, load strings for its
 * locale and then hand over to it. As an applet it also shows an about panel with a
 * click-to-connect prompt and listens for mouse events on itself. It answers requests for
 * DesiredHRes and DesiredVRes with the applet's width and height.
 */
package com.pelvaro;

import com.pelvaro.client.ClickListener;
import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.Strings;
import com.pelvaro.client.Ui.AboutPanel2;
import com.pelvaro.client.Ui.SessionManager;
import com.pelvaro.client.Ui.applet.IcaApplet;

import java.util.Locale;

import netscape.security.PrivilegeManager;

/**
 ICA client applet; can also be started as an application through main.
*/
public final class JICA extends IcaApplet implements ClickListener {

    public static final void main(String[] args) {
        // The mode stays MODE_APPLET while lastMode records MODE_APPLICATION; init records
        // MODE_BROWSER instead.
        ImageLoader.mode = ImageLoader.MODE_APPLET;
        ImageLoader.lastMode = ImageLoader.MODE_APPLICATION;

        // No applet exists on this path, so the session manager is built with null.
        SessionManager sess = new SessionManager(null);

        Strings.load(sess.getLocale());
        Locale.setDefault(sess.getLocale());
        sess.launch(args, false, false);
    }

    /**
     initialize applet and control
    */
    public final void init() {
        ImageLoader.mode = ImageLoader.MODE_APPLET;
        ImageLoader.lastMode = ImageLoader.MODE_BROWSER;
        displayArea = (new SessionManager(this));
        // The privilege may not be available; carry on without it.
        try {
            PrivilegeManager.enablePrivilege(
                                  "UniversalPropertyRead");
        }
        catch (RuntimeException ex) {
        }

        Strings.load(displayArea.getLocale());
        setLocale(displayArea.getLocale());
        setStatusPanel(new com.pelvaro.client.Ui.AboutPanel2());
        // The inherited init runs only after the locale and status panel have been set.
        super.init();
        setStatusText(
            Strings.bundle.getString("ENG_CLICK_HERE_TO_CONNECT"));
        addMouseListener(this);
    }

    /**
    Maps DesiredHRes and DesiredVRes to the applet's width and height.
    */    
    public String getParameter(String arg) {
        final String desiredHRes = "DesiredHRes";
        final String desiredVRes = "DesiredVRes";

        final String width = "width";
        final String height = "height";

        // Matching ignores case, so "desiredhres" also maps to width; any other name is passed
        // through unchanged.
        if (arg.equalsIgnoreCase(desiredHRes)) {
            return super.getParameter(width);
        }
        if (arg.equalsIgnoreCase(desiredVRes)) {
            return super.getParameter(height);
        }
        return super.getParameter(arg);
    }
}

/*
 * Builds the Session container for a profile. It takes the session name from the profile. When no
 * display surface is given, it opens an application window sized from the profile's desktop size
 * and placed at the position saved for that session name. SessionFactory hands the result on to
 * SessionHandler and Session2.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.ClientSettingKeys;
import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfileUtils;

import java.awt.Dimension;
import java.awt.Point;

/**
 * The SessionFactory constructs the core functionality required for a session.
 */
public class SessionFactory2 implements ClientSettingKeys
{
    /**
     * Coordinate value meaning that no position is stored; readWindowPosition uses the same value
     * as its default.
     */
    private static final int UNSET_COORD = Integer.MAX_VALUE;
    
    protected SessionFactory2()
    {}

    /**
     * Creates the session container for the given profile. An application window is created
     * when no surface is given.
     * @param profile the profile
     * @param surface the display surface, or null
     * @return the session object
     */
    public static Session create(final IcaProfile profile, com.pelvaro.client.Ui.DisplaySurface surface) {
        final Dimension size = IcaProfileUtils.getDesktopSize(profile);
        final String sessionName = resolveTitle(profile);
        if (surface == null) {
	        // The window title is the session name followed by the localized client name.
	        final Point position = readWindowPosition(profile, sessionName);
	        final String title = sessionName + " - " + LocaleStrings.engineStrings.getString("ENG_CITRIX_ICA_CLIENT");
	        surface = new com.pelvaro.client.Ui.application.ApplicationWindow(title, position.x, position.y, size.width, size.height, profile);
        }
        return new Session(surface, sessionName, profile);
    }

    private static Point readWindowPosition(final IcaProfile profile, final String sessionName)
    {
        int xPos = Integer.MAX_VALUE;
        int yPos = Integer.MAX_VALUE;
        final int desiredWinType = profile.getInt("DesiredWinType", 10, -1);
        // Window type 7 ignores any stored coordinates, so both stay at Integer.MAX_VALUE. A
        // missing key also yields that value.
        if (desiredWinType != 7) {
            xPos = profile.getInt("ui", sessionName, "WindowXPos", 10, Integer.MAX_VALUE);
            yPos = profile.getInt("ui", sessionName, "WindowYPos", 10, Integer.MAX_VALUE);
        }
        return new Point(xPos, yPos);
    }

    /**
     * Tries Title, then InitialProgram, then Address, and may return null. An empty InitialProgram
     * counts as absent and a leading # is dropped: #Editor gives Editor. A lone # gives an empty
     * name, and Address is then not consulted.
     */
    protected static String resolveTitle(final IcaProfile profile)
    {
        String title = profile.lookupString("Title", null);
        if (title == null) {
            title = profile.lookupString("InitialProgram", null);
            if ("".equals(title)) {
                title = null;
            }
            if (title != null && title.startsWith("#")) {
                title = title.substring(1);
            }
        }
        if (title == null) {
            title = profile.lookupString("Address", null);
        }
        return title;
    }
}

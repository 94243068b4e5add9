package com.pelvaro.client.session;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.ResourceLocator;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.Ui.application.ICAFrame;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

/**
 * The class that creates the components needed to display the user interface
 * elements of an application using the Citrix client components.
 * 
 */
public class DisplayFactory implements ConfigurableItem {
    /** Maximum allowred value for a point coordinate  */
    private static final int MAX_VALUE = 0x7FFFFFFF;

    /** Not intended to be instantiated. */
    protected DisplayFactory() { }

    /**
     * Creates and returns an Session container based on the specified
     * parameters.
     *
     * @param profile containing session parameters.
     * @param display to which to bind the new Session container,
     *                or null for a new, default display surface.
     * @return new Session.
     */
    public static Session createDisplay(IcaProfile profile, Container display) {
        Dimension size = getDisplaySize(profile);
        Point loc = null;
        
        // Title of the connection
        String title = getTitle(profile);
        
        // A frame is created, and the saved position looked up, only when no container is
        // supplied. A supplied container keeps its own size and position.
        if (display == null) {
            // The lookup is keyed by title, so each title remembers its own position.
            loc = getWindowPosition(profile, title);
            
            //Combine with app name
            String frameTitle = title + " - " 
                + ResourceLocator.engineStrings.getString(
                    "ENG_CITRIX_ICA_CLIENT");

            // Either coordinate may still be MAX_VALUE (Integer.MAX_VALUE) when no position was
            // saved or when the window type is 7. ICAFrame receives the value unchanged.
            display = new ICAFrame(frameTitle, loc.x, 
                loc.y, size.width, size.height);
        } 
        return new Session(display, title, profile);
    }
    
    /**
     * Gets the size of the display to create as a Dimension.
     *
     * @param profile to parse for screen dimensions.
     * @return Dimension of the desired display size.
     */
    private static Dimension getDisplaySize(IcaProfile profile) {
        int w = AppUtil.getDesiredWidth(profile);
        int h = AppUtil.getDesiredHeight(profile);
        
        return new Dimension(w, h);
    }
    
    /**
     * Gets the position of the window in the session profile.
     *
     * @param profile of the session.
     * @param tagname the tagname of the session
     * @return Point of the expected window position (top-left corner).
     */
    private static Point getWindowPosition(IcaProfile profile, String tagname) {
        // default position - max values - for the system to position the window
        int x = MAX_VALUE;
        int y = MAX_VALUE;
        
        // A missing DesiredWinType gives -1, which takes the windowed path.
        int windowType = profile.getInt("DesiredWinType", 10, -1);
        if (windowType != 7) {
            // if not in full screen mode get the window position
            x = profile.getIntIn("ui", tagname, "WindowXPos", 
                    10, MAX_VALUE);
            // Each coordinate falls back on its own, so a profile holding only WindowXPos yields
            // (x, MAX_VALUE).
            y = profile.getIntIn("ui", tagname, "WindowYPos", 
                    10, MAX_VALUE);
        }
        
        return new Point(x, y);
    }  
    
    /**
     * Gets window title from the given profile.
     * Search in following order till valid value is found:
     * 1) Title
     * 2) InitialProgram
     * 3) Address
     *
     * @param profile to get title from
     * @return title of the window
     */
    protected static String getTitle(IcaProfile profile) {
        // An empty Title is kept as the title. Only InitialProgram treats empty as missing.
        String title = profile.getString("Title", null);
        
        if (title == null) {
            // A leading "#" on the InitialProgram string denotes a published application
            title = profile.getString("InitialProgram", null);
            // An empty InitialProgram counts as absent, so Address is used instead.
            if ("".equals(title)) {
                title = null;
            }
            // For published app, remove the indicator
            if (title != null && title.startsWith("#")) {
                // "#Notepad" becomes "Notepad". A lone "#" leaves an empty title, which is not
                // replaced by Address.
                title = title.substring(1);
            }
        }
        
        if (title == null) {
            title = profile.getString("Address", null);
        }
        // Null when Title, InitialProgram and Address are all missing.
        return title;
    }
    
}

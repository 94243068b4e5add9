package com.pelvaro.client.gui.conncenter;

import java.lang.reflect.Method;

import com.pelvaro.client.icaprofile.ProfileSettings;
import com.pelvaro.client.module.pd.encrypt.EncryptionSettings;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.util.ClassLookup;

/**
 * Checks whether a new session to be launched from the CC GUI matches an
 * existing session.
 * 
 */
public class SessionReuseChecker {
    public boolean isSessionReusable(Session session, ProfileSettings profile) {
        try {
            // Only a session whose status code is 3 qualifies.
            if (session.getStatus() != 3)
                return false;
            if (!session.isSeamless() || !hasSeamlessProgram(profile))
                return false;
            if (!sessionSharingEnabled(session, profile))
                return false;
            if (!session.isDirect())
                return false;

            if (!sslMatches(session, profile))
                return false;

            // When the profile sets a sharing key, the key alone decides, and the neighborhood,
            // color, user and encryption checks are skipped.
            Boolean keyMatchResult = sessionSharingKeyMatches(session, profile);
            if (keyMatchResult != null)
                return keyMatchResult.booleanValue();

            if (!neighborhoodMatches(session, profile))
                return false;
            if (!colorDepthMatches(session, profile))
                return false;
            if (!userDomainMatches(session, profile))
                return false;
            if (!encryptionMatches(session, profile))
                return false;
        } catch (SessionException e) {
            // Any SessionException from a check counts as not reusable.
            return false;
        }
        return true;
    }

    private boolean neighborhoodMatches(Session session, ProfileSettings profile) {
        String s1 = session.getNeighborhood();
        String s2 = profile.getString("NeighborhoodName", null);
        // If either side has no neighborhood name, the server address lists are compared instead.
        if (s1 == null || s2 == null)
            return serverAddressesMatch(session, profile);
        return s1.equals(s2);
    }

    private boolean serverAddressesMatch(Session session, ProfileSettings profile) {
        String[] sessionBrowserAddresses = session.getServerAddresses();
        String[] profileBrowserAddresses = null;

        boolean retval = true;
        // This uses reflection on BrowserFactory. If getBrowserAddresses
        // throws, that's equivalent to returning null.
        try {
            // Any failure loading or calling BrowserFactory leaves the profile addresses null,
            // which fails the match.
            Class browserFactoryClass = ClassLookup.load("com.pelvaro.client.browse.BrowserFactory");
            Method getBrowserAddressesMethod = ClassLookup.getMethod(browserFactoryClass, "getBrowserAddresses",
                    new Class[] { ProfileSettings.class });
            profileBrowserAddresses = (String[]) getBrowserAddressesMethod.invoke(browserFactoryClass,
                    new Object[] { profile });
        } catch (Exception e) {
            profileBrowserAddresses = null;
        }
        // Lists must match in length and order, with null entries equal to empty: {"a", null}
        // matches {"a", ""}.
        if (sessionBrowserAddresses == null || profileBrowserAddresses == null
                || sessionBrowserAddresses.length != profileBrowserAddresses.length) {
            retval = false;
        } else {
            // compare the addresses pairwise, treating null as empty
            for (int x = 0; x < sessionBrowserAddresses.length; x++) {
                String a1 = sessionBrowserAddresses[x] == null ? "" : sessionBrowserAddresses[x];
                String a2 = profileBrowserAddresses[x] == null ? "" : profileBrowserAddresses[x];
                if (!a1.equals(a2)) {
                    retval = false;
                    break;
                }
            }
        }
        return retval;
    }

    private boolean colorDepthMatches(Session session, ProfileSettings profile) throws SessionException {
        int sessionColorDepth = session.getColorDepth();
        int deskBPP;
        // Profile color 4 maps to code 4, 8 to 5, anything else to 3; with 8, a session code up to
        // 5 matches and 6 does not.
        int profileColorDepth = profile.getInt("DesiredColor", 10, 2);
        // Map the profile's color setting to the session's color depth code.
        switch (profileColorDepth) {
        case 4:
            deskBPP = 4;
            break;
        case 8:
            deskBPP = 5;
            break;
        default:
            deskBPP = 3;
            break;
        }
        return sessionColorDepth <= deskBPP;
    }

    private boolean userDomainMatches(Session session, ProfileSettings profile) throws SessionException {
        String sessionUser = session.getUserName();
        String sessionDomain = session.getDomain();
        String profileUser = profile.getString("username", null);
        String profileDomain = profile.getString("domain", null);

        String m1a = null;

        // A profile domain starting with a backslash accepts any user and domain.
        if (profileDomain != null && profileDomain.startsWith("\\"))
            return true;

        if (profileUser != null) {
            int i = profileUser.indexOf('@');
            if (i != -1)
                m1a = profileUser.substring(0, i);
        }

        // Rejects when neither the full profile name nor, if it contains '@', the part before '@'
        // equals the session user, so "alice@corp" matches user "alice".
        if (profileUser != null && !profileUser.equals(sessionUser) && (m1a == null || !m1a.equals(sessionUser)))
            return false;

        // The domain is compared only when the profile user has no '@' part.
        if (m1a == null && profileDomain != null && !profileDomain.equals(sessionDomain))
            return false;

        return true;
    }

    private boolean encryptionMatches(Session session, ProfileSettings profile) {
        return EncryptionSettings.levelOf(profile) == session.getEncryptionLevel();
    }

    private boolean hasSeamlessProgram(ProfileSettings profile) {
        String p = profile.getString("InitialProgram", null);
        if (p == null)
            return false;
        return p.startsWith("#");
    }

    private boolean sessionSharingEnabled(Session session, ProfileSettings profile) {
        Boolean b = profile.getBoolean("TWIDisableSessionSharing");
        // A missing TWIDisableSessionSharing leaves sharing enabled; the session must also allow sharing.
        boolean profileBool = b == null ? true : !b.booleanValue();
        return session.isSessionSharingAllowed() && profileBool;
    }

    private boolean sslMatches(Session session, ProfileSettings profile) throws SessionException {
        Boolean b = profile.getBoolean("SSLEnable");
        // Falls back to the user-level WFClient setting; absent in both, SSL counts as off and
        // must equal the session's SSL state.
        if (b == null)
            b = profile.getBoolean("user", "WFClient", "SSLEnable");

        boolean profileBoolean = b == null ? false : b.booleanValue();

        return profileBoolean == session.isSsl();
    }

    /**
     * Determine if the session sharing key exists and if it matches.
     * 
     * @return null if the profile sets no key, otherwise whether the profile's
     *         key matches the session's key.
     */
    private Boolean sessionSharingKeyMatches(Session session, ProfileSettings profile) {
        String ssk = profile.getString("SessionSharingKey", null);
        if (ssk == null) {
            // null == the profile sets no key, a match based on key is
            // irrelevant, continue analysis
            return null;
        }
        // "Off" is matched in any case, but the keys themselves are compared case-sensitively.
        if (ssk.equalsIgnoreCase("Off")) {
            // Sharing by key is switched off, so there is no match.
            return Boolean.FALSE;
        }
        // Otherwise there is a match only when the keys are equal.
        return ssk.equals(session.getSessionSharingKey()) ? Boolean.TRUE : Boolean.FALSE;
    }
}

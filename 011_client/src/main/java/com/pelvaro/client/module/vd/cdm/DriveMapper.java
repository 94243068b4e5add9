package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.ClientStrings;
import com.pelvaro.client.icaprofile.IcaProfile;

import java.io.File;

/**
 * Maps the user's home directory to a drive in the profile when home drive auto-detection is
 * enabled.
 */
public class DriveMapper
{
    /** Maps a home directory to a drive */
    public static void mapHomeDrive(IcaProfile sessionProfile)
    {
        // Mapping needs home-drive mapping not disabled globally and the profile flag, which
        // defaults to true.
        if (!ClientConfig.isHomeDriveMappingDisabled() && 
                sessionProfile.getBoolean("user", "WFClient", "DriveMappingAutoDetectHome", true)) {
            
            String homeDrive = sessionProfile.getString("user", "WFClient", "DriveMappingHomeDrive", "H");
            // Only a single letter A-Z is accepted. For example, "h" becomes "H", while "HD" maps
            // nothing.
            homeDrive = homeDrive.toUpperCase();
            // An empty setting falls back to H.
            if(homeDrive.length() < 1) 
                homeDrive = "H";
            char drive = homeDrive.charAt(0);
            if (homeDrive.length() == 1 && drive >= 'A' && drive <= 'Z') {
                DriveMapper.mapDrive(sessionProfile, homeDrive);
            }
        }    
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Internal methods
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Maps the home directory to the given drive, unless the drive is already configured in the
     * profile.
     */
    private static void mapDrive(
        IcaProfile sessionProfile,
        String drive)
    {
        // Any existing key for the drive leaves the profile untouched.
        if (isDriveConfigured(sessionProfile, drive)) {
            return;
        }

        String path = System.getProperty("user.home");

        // On Windows, a home directory on drive A: or B: is not mapped
        if (ClientConfig.isWindows()) {
            String pathUpper = path.toUpperCase();
            if (pathUpper.startsWith("A:") || pathUpper.startsWith("B:")) {
                return;
            }
        }

        // Ensure path ends with a separator, and then add it
        saveDriveConfig(sessionProfile, drive, path, true);
        sessionProfile.refresh();
    }

    /**
     * Checks for existence of data for the specified drive in the sessionProfile
     *
     */
    private static boolean isDriveConfigured(
        IcaProfile sessionProfile,
        String driveLetter)
    {
        // A drive counts as configured if any of five keys, named key plus letter such as
        // "DrivePathH", is non-empty.
        String iniParm;
        String defaultValue = null;

        // See if drive is specifically configured and available
        iniParm = "DrivePath" + driveLetter;
        if (!ClientStrings.isEmpty(sessionProfile.getString("user", "WFClient", iniParm, defaultValue))) {
            return true;
        }
        iniParm = "DriveEnabled" + driveLetter;
        if (!ClientStrings.isEmpty(sessionProfile.getString("user", "WFClient", iniParm, defaultValue))) {
            return true;
        }
        iniParm = "DriveReadAccess" + driveLetter;
        if (!ClientStrings.isEmpty(sessionProfile.getString("user", "WFClient", iniParm, defaultValue))) {
            return true;
        }
        iniParm = "DriveWriteAccess" + driveLetter;
        if (!ClientStrings.isEmpty(sessionProfile.getString("user", "WFClient", iniParm, defaultValue))) {
            return true;
        }
        iniParm = "DriveRemovable" + driveLetter;
        if (!ClientStrings.isEmpty(sessionProfile.getString("user", "WFClient", iniParm, defaultValue))) {
            return true;
        }

        return false;
    }

    /**
     * Saves the drive configuration keys for the given drive to the profile.
     */
    private static void saveDriveConfig(
        IcaProfile sessionProfile,
        String drive,
        String path,
        boolean local)
    {
        String iniParm;

        // For example, "/home/u" becomes "/home/u/".
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }

        iniParm = "DrivePath" + drive;
        sessionProfile.setString("user", "WFClient", iniParm, path, true);

        iniParm = "DriveEnabled" + drive;
        sessionProfile.setString("user", "WFClient", iniParm, "yes", true);

        iniParm = "DriveReadAccess" + drive;
        sessionProfile.setString("user", "WFClient", iniParm, "0", true);

        iniParm = "DriveWriteAccess" + drive;
        // The value is "0" when local is true and "1" otherwise.
        sessionProfile.setString("user", "WFClient", iniParm, local ? "0" : "1", true);

        iniParm = "DriveRemovable" + drive;
        sessionProfile.setString("user", "WFClient", iniParm, "false", true);
    }
}

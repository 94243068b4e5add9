package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.Bundles;
import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.session.SessionContext;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * Maps drive letters to native paths, and tracks security attributes for the mapped drives
 */
class DriveTable
{
    /**
     * Every array is indexed by drive letter, with A at 0.
     */
    private String[] paths = new String[26]; // mapped directory or null
    private boolean[] readAllowed = new boolean[26];
    private boolean[] readPrompted = new boolean[26];
    private boolean[] writeAllowed = new boolean[26];
    private boolean[] writePrompted = new boolean[26];
    private boolean[] promptRequired = new boolean[26];
    private SessionContext session;

    void setSession(SessionContext session)
    {
        this.session = session;
    }

    private int driveIndex(char drive)
    {
        // Drive letters must be upper case; 'a' gives index 32 and throws.
        int index = drive - 'A';

        if (index < 0 || index > 26) {
            throw new IllegalArgumentException("Invalid drive char: '" + drive + "'.  "
                + "Error in hyperspace ether?");
        }

        return index;
    }

    /**
     * Sets the mapped directory and the access flags of a drive.
     */
    void setDrive(
        char drive,
        String dosRemotePath,
        boolean readAllow,
        boolean writeAllow,
        boolean writePrompt,
        boolean removable)
    {
        int index = driveIndex(drive);

        // Convert the dos path to a native path
        paths[index] = CdmPathValidator.canonicalDirPath(dosRemotePath);

        // If valid path then set security attributes
        if (paths[index] != null) {
            readAllowed[index] = readAllow;
            writeAllowed[index] = writeAllow;
            // A true writePrompt leaves writePrompted false, so the first write check asks the
            // user. Reads are marked as already prompted and never ask.
            writePrompted[index] = !writePrompt;
            readPrompted[index] = true;
            promptRequired[index] = removable;
        }
        // Otherwise allow nothing
        else {
            readAllowed[index] = false;
            writeAllowed[index] = false;
            readPrompted[index] = false;
            writePrompted[index] = false;
            promptRequired[index] = false;
        }
    }

    /**
     * Converts from search path to local resource path. Returns null if the path does not specify a
     * valid local resource.
     */
    String toLocalPath(
        String searchPath,
        boolean checkForEscapes)
    {
        //  search path must be 'C:\path'
        if (searchPath.length() <= 2
            || searchPath.charAt(1) != ':'
            || searchPath.charAt(2) != '\\') {
            return null;
        }

        // Normalizing first keeps ".." from climbing above the drive root; null means it tried.
        searchPath = CdmPathValidator.normalizePath(searchPath);

        // Illegal path with too many '..';
        if (searchPath == null) {
            return null;
        }
        // Retrieve the drive mapping.
        String basePath = getPath(driveLetter(searchPath));
        if (basePath == null) {
            return null;
        }

        // Concatenate with base to return fully qualified path
        String localPath =
            basePath + searchPath.substring(3).replace('\\', java.io.File.separatorChar);

        // Canonical forms of both paths are compared, so links leading outside the mapped
        // directory are rejected.
        if (checkForEscapes && ClientConfig.canonicalizePaths()) {
            try {
                // Canonicalize to decode escapes
                localPath = new File(localPath).getCanonicalPath();
                String base = new File(basePath).getCanonicalPath();
                // Make sure we didn't escape
                if (!localPath.startsWith(base)) {
                    return null;
                }
            }
            catch (IOException x) {
                // Couldn't canonicalize -- guess it isn't there
                return null;
            }
        }

        return localPath;
    }

    private char driveLetter(String path)
    {
        return Character.toUpperCase(path.charAt(0));
    }

    /**
     * Returns the local directory mapped to the drive, or null.
     */
    String getPath(char dosDrive)
    {
        int index = driveIndex(dosDrive);
        return paths[index];
    }

    boolean isPromptRequired(char drive)
    {
        int index = driveIndex(drive);
        return promptRequired[index];
    }

    /**
     * Returns the prompt-required flag of the drive the path is on.
     */
    boolean isPromptRequiredForPath(String path)
    {
        return isPromptRequired(driveLetter(path));
    }

    private boolean wasPrompted(
        char drive,
        boolean write)
    {
        int index = driveIndex(drive);
        return write ? writePrompted[index] : readPrompted[index];
    }

    private void setAnswer(
        char drive,
        boolean write,
        boolean allow)
    {
        int index = driveIndex(drive);

        if (write) {
            writeAllowed[index] = allow;
            writePrompted[index] = true;
        }
        else {
            readAllowed[index] = allow;
            readPrompted[index] = true;
        }
    }

    /**
     * Called by CDM handlers to actually test whether use is allowed
     */
    boolean checkAccess(
        String searchPath,
        boolean check_write)
    {
        // The given path must at least be "X:abc"
        if (searchPath.length() > 2 && searchPath.charAt(1) == ':') {
            char drive = driveLetter(searchPath);

            if (isAllowed(drive, check_write)) {
                // Ask the user once and remember the answer
                if (!wasPrompted(drive, check_write)) {
                    boolean allow = askUser(drive, check_write);
                    setAnswer(drive, check_write, allow);
                    return allow;
                }
                return true;
            }
        }

        return false;
    }

    boolean checkWrite(String searchPath)
    {
        return checkAccess(searchPath, true);
    }

    boolean checkRead(String searchPath)
    {
        return checkAccess(searchPath, false);
    }

    private boolean isAllowed(
        char drive,
        boolean write)
    {
        int index = driveIndex(drive);
        return write ? writeAllowed[index] : readAllowed[index];
    }

    private boolean askUser(
        char drive,
        boolean write)
    {
        String action;
        String target;
        String remark;

        if (write) {
            action = Bundles.resources.getString("CDM_TITLE_WRITE");
            target = Bundles.resources.getString("CDM_MESSAGE_WRITE");
            remark = Bundles.resources.getString("CDM_RISK_HIGH");
        }
        else {
            action = Bundles.resources.getString("CDM_TITLE_READ");
            target = Bundles.resources.getString("CDM_MESSAGE_READ");
            remark = Bundles.resources.getString("CDM_RISK_MEDIUM");
        }

        // Insert the action keyword inside the title
        Object[] argList = { action };
        String title =
            MessageFormat.format(Bundles.resources.getString("CDM_ACCESS_TITLE"), argList);

        // Insert the drive, message, path and risk inside the message.
        Object[] buf = { String.valueOf(drive), target, getPath(drive), remark };
        String message =
            MessageFormat.format(Bundles.resources.getString("CDM_ACCESS_MESSAGE"), buf);

        boolean answer;

        try {
            // setSession must have been called before any prompt.
            answer = this.session.ui.confirm(title, message);
        }
        catch (InterruptedException x) {
            // Turn it down if the user responding to the warning is interrupted
            return false;
        }

        return answer;
    }
}

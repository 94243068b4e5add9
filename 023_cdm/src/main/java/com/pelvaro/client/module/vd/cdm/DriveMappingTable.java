/*
 * Maps the 26 remote drive letters A to Z onto local directories and keeps per-drive access flags
 * in parallel arrays indexed by letter minus 'A'. mount fills a slot, and toLocalPath rewrites a
 * remote "X:\..." path under that slot's directory. canRead and canWrite go through checkAccess,
 * which may ask the user once through the session and then store the answer back into the flags.
 * setSession must be called before any check that reaches a prompt.
 */
package com.pelvaro.client.module.vd.cdm;

import java.io.File;
import java.text.MessageFormat;
import java.util.StringTokenizer;

import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.ClientMessages;
import com.pelvaro.client.session.ClientSession;

class DriveMappingTable
{
    /**
     * One slot per letter A to Z; every array below has this length.
     */
    static final int DRIVE_COUNT = 26;

    /**
     * mount sets every slot below, and setAccess later overwrites the flags with the user's
     * answer, so after a prompt a flag holds that answer rather than the mount option.
     */
    private String[] mountPaths;
    private boolean[] readAllowed;
    private boolean[] mounted;
    private boolean[] readPrompted;
    private boolean[] writePrompted;
    private boolean[] persistent;
    private ClientSession session;

    DriveMappingTable()
    {
        mountPaths = new String[DRIVE_COUNT];
        readAllowed = new boolean[DRIVE_COUNT];
        mounted = new boolean[DRIVE_COUNT];
        readPrompted = new boolean[DRIVE_COUNT];
        writePrompted = new boolean[DRIVE_COUNT];
        persistent = new boolean[DRIVE_COUNT];
    }

    void setSession(ClientSession session)
    {
        this.session = session;
    }

    /**
     * Only upper-case 'A' to 'Z' pass; 'a' gives 32 and throws. Callers working from a remote path
     * upper-case the letter first through driveLetter, but getMountPath and isPersistent(char)
     * pass theirs on unchanged.
     */
    private int driveIndex(char driveChar)
    {
        int driveIndex = driveChar - 'A'; // Case sensitive
        if ((driveIndex < 0) || (driveIndex >= DRIVE_COUNT))
            throw new IllegalArgumentException("Invalid drive char: '" + driveChar + "'.  Error in hyperspace ether?");
        return driveIndex;
    }

    void mount(char driveChar, String mountPath, boolean alwaysRead, boolean promptForRead,
               boolean promptForWrite, boolean isPersistent)
    {
        int driveIndex = driveIndex(driveChar);
        readAllowed[driveIndex] = alwaysRead;
        readPrompted[driveIndex] = promptForRead;
        writePrompted[driveIndex] = promptForWrite;
        persistent[driveIndex] = isPersistent;
        // A null path leaves the slot unmounted, so read checks on it fail, and its mount path
        // stays null.
        if (mountPath == null)
            mounted[driveIndex] = false;
        else
            mounted[driveIndex] = true;

        // Add trailing slashes if necessary
        String adjustedMountPath = mountPath;
        if (mountPath != null)
        {
            // When the configuration accepts forward slashes, a path ending in '/' also counts as
            // terminated, so no second separator is added.
            boolean alreadyHasSlash = mountPath.endsWith(File.separator) ||
                (ClientConfig.allowsForwardSlash() && mountPath.endsWith("/"));

            // The trailing separator lets toLocalPath append the relative part directly; for
            // example "/home/u/share" becomes "/home/u/share/".
            if (!alreadyHasSlash)
                adjustedMountPath = mountPath + File.separator;

            // The test runs after the separator is added, so both "C:" and "C:\" end up as
            // "C:\.\".
            if (ClientConfig.isWindows() &&
                adjustedMountPath.length() == 3 &&
                Character.isLetter(adjustedMountPath.charAt(0)) &&
                adjustedMountPath.charAt(1) == ':' &&
                (adjustedMountPath.charAt(2) == '\\' || adjustedMountPath.charAt(2) == '/'))
            {
                // Drive roots such as "C:\" get ".\" appended.
                adjustedMountPath = adjustedMountPath + ".\\";
            }
        }
        mountPaths[driveIndex] = adjustedMountPath;

    }

    /**
     * A string longer than two characters with a colon second is rewritten: the first three
     * characters are dropped, backslashes in the rest become the local separator, and the result
     * is appended to that drive's mount path; any other string is returned unchanged. Example:
     * with D mounted at "/home/u/share/", "d:\docs\a.txt" gives "/home/u/share/docs/a.txt".
     */
    String toLocalPath(String remotePath)
    {
        int pathLength = remotePath.length();
        StringBuffer localPath = new StringBuffer(pathLength);

        if (remotePath.length() > 2 && remotePath.charAt(1) == ':')
        {
            char driveLetter = driveLetter(remotePath);
            int driveIndex = driveIndex(driveLetter);

            // The third character is taken to be a separator; "D:\" leaves an empty relative part
            // and maps to the mount root itself.
            String relativePath = remotePath.substring(3);
            // Any ".." segment is refused, so "D:\a\..\b" throws IllegalArgumentException instead
            // of leaving the mount directory.
            if (hasParentSegment(relativePath))
                throw new IllegalArgumentException("Invalid path: '" + remotePath + "'");

            localPath.append(mountPaths[driveIndex]);
            localPath.append(
                relativePath.replace('\\', File.separatorChar));
        }
        else
        {
            localPath = new StringBuffer(remotePath);
        }

        return localPath.toString();
    }

    /**
     * Splits on backslash, slash and the local separator, so ".." is found whichever separator the
     * caller used; a segment such as "..x" does not match.
     */
    private static boolean hasParentSegment(String path)
    {
        StringTokenizer tokens = new StringTokenizer(path, "\\/" + File.separatorChar);
        while (tokens.hasMoreTokens())
        {
            if ("..".equals(tokens.nextToken()))
                return true;
        }
        return false;
    }

    private char driveLetter(String remotePath)
    {
        return Character.toUpperCase(remotePath.charAt(0));
    }

    String getMountPath(char driveLetter)
    {
        int driveIndex = driveIndex(driveLetter);
        return mountPaths[driveIndex];
    }

    boolean isPersistent(char driveLetter)
    {
        int driveIndex = driveIndex(driveLetter);
        return persistent[driveIndex];
    }

    boolean isPersistent(String remotePath)
    {
        return isPersistent(driveLetter(remotePath));
    }

    /**
     * For a write the answer is writePrompted, for a read it is mounted; false here makes
     * checkAccess refuse without prompting.
     */
    private boolean isAccessGranted(char driveLetter, boolean writing)
    {
        boolean accessGranted;
        int driveIndex = driveIndex(driveLetter);
        if (writing)
            accessGranted = writePrompted[driveIndex];
        else
            accessGranted = mounted[driveIndex];
        return accessGranted;
    }

    /**
     * For a write, readPrompted is cleared and writePrompted takes the answer; for a read,
     * readAllowed is cleared and mounted takes the answer. Clearing the prompt flag means the user
     * is asked at most once per drive and mode until the drive is mounted again, and a refusal
     * then fails later checks in isAccessGranted.
     */
    private void setAccess(char driveLetter, boolean writing, boolean accessGranted)
    {
        int driveIndex = driveIndex(driveLetter);
        if (writing)
        {
            readPrompted[driveIndex] = false;
            writePrompted[driveIndex] = accessGranted;
        }
        else
        {
            readAllowed[driveIndex] = false;
            mounted[driveIndex] = accessGranted;
        }
    }

    /**
     * Only paths with a drive letter and colon can pass; relative names and UNC-style paths return
     * false before any flag is read.
     */
    boolean checkAccess(String remotePath, boolean writing)
    {

        // remote path is absolute including drive
        if (!(remotePath.length() > 2 && remotePath.charAt(1) == ':'))
            return false;

        char driveLetter = driveLetter(remotePath);

        if (!isAccessGranted(driveLetter, writing))
            return false;

        // A read prompts when readAllowed is set, a write when readPrompted is set; otherwise the
        // granted check alone decides.
        if (isAccessPrompted(driveLetter, writing))
        {
            boolean accessGranted = askUserAccess(driveLetter, writing);
            setAccess(driveLetter, writing, accessGranted);
            return accessGranted;
        }
        else
        {
            // No prompt required
            return true;
        }
    }

    boolean canWrite(String remotePath)
    {
        return checkAccess(remotePath, true);
    }

    boolean canRead(String remotePath)
    {
        return checkAccess(remotePath, false);
    }

    private boolean isAccessPrompted(char driveLetter, boolean writing)
    {
        boolean accessPrompted;
        int driveIndex = driveIndex(driveLetter);
        if (writing)
            accessPrompted = readPrompted[driveIndex];
        else
            accessPrompted = readAllowed[driveIndex];
        return accessPrompted;
    }

    /**
     * The title pattern gets the read or write title; the message pattern gets the drive letter,
     * the mode message, the drive's mount path and a risk string, high for writes and medium for
     * reads, as arguments 0 to 3.
     */
    private boolean askUserAccess(char driveLetter, boolean writing)
    {
        String mode;
        String message;
        String risk;
        if (writing)
        {
            mode = ClientMessages.bundle.getString("CDM_TITLE_WRITE");
            message = ClientMessages.bundle.getString("CDM_MESSAGE_WRITE");
            risk = ClientMessages.bundle.getString("CDM_RISK_HIGH");
        }
        else
        {
            mode = ClientMessages.bundle.getString("CDM_TITLE_READ");
            message = ClientMessages.bundle.getString("CDM_MESSAGE_READ");
            risk = ClientMessages.bundle.getString("CDM_RISK_MEDIUM");
        }
        Object[] titleArgs = {mode};
        Object[] messageArgs = {String.valueOf(driveLetter), message,
                                getMountPath(driveLetter), risk};

        String titleMessage = MessageFormat.format(
            ClientMessages.bundle.getString("CDM_ACCESS_TITLE"), titleArgs);
        String boxMessage = MessageFormat.format(
            ClientMessages.bundle.getString("CDM_ACCESS_MESSAGE"), messageArgs);
        // The value confirm returns becomes the stored answer in setAccess.
        return session.confirm(titleMessage, boxMessage);
    }

}

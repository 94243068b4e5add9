package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.ClientConfig;

import java.io.File;
import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Attempts to convert paths to canonical form.
 */
public final class CdmPathValidator
{
    /**
     * Returns path as a canonical directory path with a trailing separator, or null if the path
     * is not a directory. On Windows the drive letter is upper-cased.
     */
    public static String canonicalDirPath(String dosPath)
    {
        // A null path gives null.
        if (dosPath == null) {
            return null;
        }

        // Ensure it ends with a slash and forward to next step
        if (!dosPath.endsWith(File.separator)) {
            dosPath += File.separator;
        }

        String nativePath;
        File file = new File(dosPath);

        // If path fails to resolve to directory, return null
        try {
            // getCanonicalPath can drop the trailing separator, which is why it is added again
            // below.
            nativePath = file.getCanonicalPath();
            if (!file.isDirectory()) {
                // For a bare drive root, also canonicalize a child path; the result is discarded
                if (nativePath.length() == 3 && nativePath.endsWith(":\\")) {
                    new File(nativePath + "a\\").getCanonicalPath();
                }
                return null;
            }
        }
        // Failing to canonicalize falls back to the absolute path.
        catch (IOException x) {
            // On this path the directory check is skipped, and the absolute path is returned as a
            // directory.
            nativePath = file.getAbsolutePath();
        }

        // Trailing slash should have been retained
        if (!nativePath.endsWith(File.separator)) {
            nativePath += File.separator;
        }

        // Make sure drive letters are upper case (only on Win)
        nativePath = upperCaseDrive(nativePath);

        return nativePath;
    }

    /**
     * Upper-cases the drive letter of a Windows path.
     */
    private static String upperCaseDrive(String path)
    {
        if (path == null) {
            return null;
        }

        if (ClientConfig.isWindows()) {
            // Only the "x:\" form is changed. For example, "c:\data\" becomes "C:\data\".
            if (path.length() >= 3 && path.charAt(1) == ':' && path.charAt(2) == '\\') {
                path =
                    new StringBuffer().append(path.substring(0, 1).toUpperCase())
                        .append(path.substring(1)).toString();
            }
        }

        return path;
    }

    /**
     * Expands all . and .. references in path.
     */
    static String normalizePath(String input)
    {
        // Fast path
        if (input.length() == 3) {
            return input;
        }

        // If path ends in \ or /, remember and strip it
        boolean trailing = "\\/".indexOf(input.charAt(input.length() - 1)) != -1;

        String normalized = null;

        // Split at back- and/or forward slashes.
        // Traverse list ::
        // * . is skipped,
        // * .. with non-zero length in directory stack removes
        // last name from stack,
        // * .. with zero-length stack is flagged as error
        // * other names are stacked.

        String rootPath = input.substring(0, 3);
        StringTokenizer st = new StringTokenizer(input.substring(3), "\\/");
        Stack stack = new Stack();

        // Stack underflow while traversing tokens means the path leaves its root
        try {
            while (st.hasMoreElements()) {
                String v = st.nextToken();

                if (v.equals("..")) {
                    stack.pop();
                }
                else if (v.equals(".")) {
                }
                else {
                    stack.push(v);
                }
            }
        }
        // Exception indicates bogus path.
        catch (EmptyStackException x) {
            return null;
        }

        // Rebuild the path from the stacked names
        while (!stack.empty()) {
            String v = (String)stack.pop();
            // Pops return the last name first, so each name is prepended.
            normalized = v + (normalized != null ? "\\" + normalized : "");
        }

        String strip = rootPath + (normalized != null ? normalized : "");
        // The result always uses backslashes, whatever separators the input had. The root is kept
        // as given.
        return strip + (trailing ? "\\" : "");
    }
}

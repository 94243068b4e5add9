/*
 * Stand-in for the browser's privilege API (netscape.security). A JVM outside a browser has no
 * such sandbox, so every request is granted by doing nothing; nothing here ever throws.
 */
package netscape.security;

public class PrivilegeManager {

    public static void enablePrivilege(String target) {
    }

    public static void revertPrivilege(String target) {
    }
}

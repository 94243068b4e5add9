/*
 * Stand-in for the browser's privilege API (netscape.security): the exception a browser throws when
 * it refuses a privilege. The stand-in PrivilegeManager never refuses, so nothing throws it.
 */
package netscape.security;

public class ForbiddenTargetException extends RuntimeException {
}

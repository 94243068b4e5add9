/*
 * Stand-in for the old vendor VM's registry error (see RegKey). Its callers let it pass where
 * they declare only IOException, so it is unchecked.
 */
package com.ms.lang;

public class RegKeyException extends RuntimeException {
}

/*
 * Stand-in for the old vendor VM's Windows registry key. That VM can't be had; the applet reads
 * the browser's proxy settings through it (ProxyRegistryReader) only on that VM.
 */
package com.ms.lang;

public class RegKey {

    public RegKey(RegKey root, String path, int access) {
        throw unavailable();
    }

    public static RegKey getRootKey(int key) {
        throw unavailable();
    }

    public int getIntValue(String name) {
        throw unavailable();
    }

    public String getStringValue(String name) {
        throw unavailable();
    }

    public byte[] getBinaryValue(String name) {
        throw unavailable();
    }

    private static UnsupportedOperationException unavailable() {
        return new UnsupportedOperationException("The Windows registry needs the old vendor VM");
    }
}

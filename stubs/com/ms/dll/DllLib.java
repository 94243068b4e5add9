/*
 * Stand-in for the old vendor VM's native library access. That VM can't be had; reached only
 * on that VM.
 */
package com.ms.dll;

public final class DllLib {

    private DllLib() {
    }

    /** The native address of the object of a handle. */
    public static int addrOf(int handle) {
        throw new UnsupportedOperationException("native addresses need the old vendor VM");
    }
}

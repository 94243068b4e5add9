/*
 * Stand-in for the old vendor VM's table of objects that native code holds. That VM can't be
 * had; reached only on that VM.
 */
package com.ms.dll;

public final class Root {

    private Root() {
    }

    /** Keeps the object from being collected; returns its handle. No native code holds it here. */
    public static int alloc(Object o) {
        throw new UnsupportedOperationException("native handles need the old vendor VM");
    }
}

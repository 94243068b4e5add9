/*
 * Stand-in for the old vendor VM's native component peer. That VM can't be had; the seamless
 * window code uses this type only on it, so on any other VM no peer is of this type.
 */
package com.ms.awt.peer;

public interface ComponentPeerX {

    /** The native window handle of the component. */
    int getHwnd();
}

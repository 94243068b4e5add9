/*
 * An AWT frame backed by a native window whose window procedure is replaced with a callback at
 * construction. Its helpers change style bits, taskbar presence, minimize state and z-order
 * through User32 calls on the stored hwnd. Painting is delegated to the owner's context using the
 * frame's bounds, and moves and resizes trigger a repaint.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.ms.awt.peer.ComponentPeerX;
import com.ms.dll.DllLib;
import com.ms.dll.Root;
import com.ms.win32.User32;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentListener;

import com.pelvaro.client.util.Restorable;

class NativeWindowFrame extends Frame
        implements WindowGroup, ComponentListener, Restorable {

    private final SeamlessWindow owner;

    public NativeWindowFrame(SeamlessWindow owner) {
        this.owner = owner;
        // Forces peer creation now, so the native handle exists before the procedure is replaced.
        // If the peer is not a ComponentPeerX, hwnd stays 0.
        addNotify();
        Object peer = getPeer();
        if (peer instanceof ComponentPeerX) {
            this.peer = (ComponentPeerX) peer;
            hwnd = this.peer.getHwnd();
            // GWL_WNDPROC: replace the window procedure with our callback
            savedStyle = User32.GetWindowLong(hwnd, -4);
            // Root.alloc gives an int handle for the callback; DllLib.addrOf turns it into the
            // address given to the native window.
            wndProcHandle = Root.alloc(new WindowProcCallback(this));
            User32.SetWindowLong(hwnd, -4, DllLib.addrOf(wndProcHandle));
        }
        addComponentListener(this);
    }

    /**
     * Read, modify and write back, so only the given bits change: on sets them and off clears
     * them.
     */
    public void updateStyle(int style, boolean on) {
        int s = User32.GetWindowLong(hwnd, -16);
        s = (on) ? (s | style) : (s & ~style);
        User32.SetWindowLong(hwnd, -16, s);
    }

    /**
     * Same read-modify-write pattern as updateStyle, applied to the value at index -20.
     */
    public void updateExStyle(int style, boolean on) {
        int s = User32.GetWindowLong(hwnd, -20);
        s = (on) ? (s | style) : (s & ~style);
        User32.SetWindowLong(hwnd, -20, s);
    }

    /**
     * The 0x80 bit is cleared when b is true and set when it is false; all other extended bits are
     * kept.
     */
    public void setShownInTaskbar(boolean b) {
        int exStyle = User32.GetWindowLong(hwnd, -20);
        if (b) {
            exStyle &= ~0x80;
        } else {
            exStyle |= 0x80;
        }
        User32.SetWindowLong(hwnd, -20, exStyle);
    }

    public void setMinimized(boolean b) {
        // The owner's activation flag is updated before the native show call.
        SeamlessWindow.setActivated(owner, b);
        // 6 = minimize, 9 = restore
        User32.ShowWindow(hwnd, (b) ? 6 : 9);
    }

    public void paint(java.awt.Graphics g) {
        Rectangle rect = getBounds();
        SeamlessWindow.getContext(owner).paint(g, rect);
    }

    public void update(java.awt.Graphics g) {
        paint(g);
    }

    /**
     * Only the second argument depends on b; the zero geometry and flags 3 are the same for both
     * cases.
     */
    public void setTopmost(boolean b) {
        User32.SetWindowPos(
                hwnd,
                (b) ? -1 : -2,
                0,
                0,
                0,
                0,
                3);
    }

    public void componentHidden(java.awt.event.ComponentEvent e) {
        // no-op
    }

    public void componentMoved(java.awt.event.ComponentEvent e) {
        repaint();
    }

    public void componentResized(java.awt.event.ComponentEvent e) {
        repaint();
    }

    public void componentShown(java.awt.event.ComponentEvent e) {
        // no-op
    }

    public Component getComponent() {
        return this;
    }

    public Window getWindow() {
        return this;
    }
    ComponentPeerX peer;
    int savedStyle;
    int wndProcHandle;
    int hwnd;

    static SeamlessWindow getOwner(NativeWindowFrame x) {
        return x.owner;
    }
}

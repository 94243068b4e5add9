package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.util.WindowProvider;
import com.ms.awt.peer.ComponentPeerX;
import com.ms.dll.DllLib;
import com.ms.dll.Root;
import com.ms.win32.User32;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.peer.ComponentPeer;

/**
 * Frame whose native window procedure is subclassed through WindowProcCallback; the Win32 style
 * helpers act on its hwnd.
 */
class NativeFrame extends Frame implements WindowHost, ComponentListener, WindowProvider {

    private static final int GWL_WNDPROC = -4;

    private static final int GWL_STYLE = -16;

    private static final int GWL_EXSTYLE = -20;

    private static final int WS_EX_TOOLWINDOW = 0x80;

    private static final int SW_MINIMIZE = 6;

    private static final int SW_RESTORE = 9;

    private static final int HWND_TOPMOST = -1;

    private static final int HWND_NOTOPMOST = -2;

    private static final int SWP_NOSIZE = 1;

    private static final int SWP_NOMOVE = 2;
    
    final private SeamlessRenderer owner;

    ComponentPeerX peer;
    
    int originalWndProc;

    int callbackHandle;
    
    int hwnd;

    public NativeFrame(final SeamlessRenderer owner) {
        
        super();
        
        this.owner = owner;
        
        // The peer must exist before the hwnd can be read and the window procedure replaced.
        addNotify();
        
        final ComponentPeer cp = getPeer();
        // With any other peer type, hwnd stays 0 and the User32 calls below run against handle 0.
        if (cp instanceof ComponentPeerX) {
            peer = (ComponentPeerX) cp;
            hwnd = peer.getHwnd();
            // replace the native window procedure with our own callback
            originalWndProc = User32.GetWindowLong(hwnd, GWL_WNDPROC);
            // The Root handle keeps the callback from being collected while native code still
            // calls its address.
            callbackHandle = Root.alloc(new WindowProcCallback(this));
            final int address = DllLib.addrOf(callbackHandle);
            User32.SetWindowLong(hwnd, GWL_WNDPROC, address);
        }
        
        addComponentListener(this);
    }
    
    public void setStyleFlag(final int flag, final boolean value) {
        final int oldStyle = User32.GetWindowLong(hwnd, GWL_STYLE);
        final int newStyle = value ? (oldStyle | flag) : (oldStyle & ~flag);
        User32.SetWindowLong(hwnd, GWL_STYLE, newStyle);
    }
    
    public void setExStyleFlag(final int flag, final boolean value) {
        final int oldStyle = User32.GetWindowLong(hwnd, GWL_EXSTYLE);
        final int newStyle = value ? (oldStyle | flag) : (oldStyle & ~flag);
        User32.SetWindowLong(hwnd, GWL_EXSTYLE, newStyle);
    }
    
    public void setShownInTaskbar(final boolean flag) {
        final int oldStyle = User32.GetWindowLong(hwnd, GWL_EXSTYLE);
        // A tool window is left out of the taskbar: true clears WS_EX_TOOLWINDOW and false sets it.
        final int newStyle = flag ? (oldStyle & ~WS_EX_TOOLWINDOW) : (oldStyle | WS_EX_TOOLWINDOW);
        User32.SetWindowLong(hwnd, GWL_EXSTYLE, newStyle);
    }
    
    public void setMinimized(final boolean flag) {
        User32.ShowWindow(hwnd, flag ? SW_MINIMIZE : SW_RESTORE);
    }
    
    public void paint(final Graphics g) {
        final Rectangle bounds = getBounds();
        SeamlessRenderer.getPainter(owner).paint(g, bounds);
    }

    public void update(final Graphics g) {
        // Paints directly without clearing the background, because the painter covers the whole
        // area.
        paint(g);
    }
    
    public void setTopmost(final boolean flag) {
        final int wincode = flag ? HWND_TOPMOST : HWND_NOTOPMOST;
        // Changes only the z-order; SWP_NOMOVE and SWP_NOSIZE make the zero position and size be
        // ignored.
        User32.SetWindowPos(hwnd, wincode, 0, 0, 0, 0, SWP_NOMOVE | SWP_NOSIZE);
    }

    public void componentHidden(final ComponentEvent ce) {
    }

    /**
     * Moving and resizing repaint, because the painter paints from the window's screen bounds.
     */
    public void componentMoved(final ComponentEvent ce) {
        repaint();
    }

    public void componentResized(final ComponentEvent ce) {
        repaint();
    }

    public void componentShown(final ComponentEvent ce) {
    }

    public Component asComponent() {
        return this;
    }

    public Window asWindow() {
        return this;
    }
    
    static SeamlessRenderer ownerOf(final NativeFrame frame) {
        return frame.owner;
    }
}

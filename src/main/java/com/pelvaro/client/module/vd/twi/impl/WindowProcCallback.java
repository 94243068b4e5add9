/*
 * Window procedure for a native frame that turns close, minimize and restore into actions on the
 * owning seamless window. Every other message is passed to the procedure saved in
 * owner.savedStyle.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.ms.dll.Callback;
import com.ms.win32.User32;

class WindowProcCallback extends Callback {

    private final NativeWindowFrame owner;

    WindowProcCallback(NativeWindowFrame owner) {
        this.owner = owner;
    }

    public int callback(int hWnd, int message, int wParam, int lParam) {
        switch (message) {
        // Returning 0 without chaining keeps the native window from closing itself.
        case 16: // WM_CLOSE
            return 0;
        case 274: // WM_SYSCOMMAND
            switch (wParam) {
            // The minimize is swallowed and bringToFront runs instead.
            case 0xf020: // SC_MINIMIZE
                SeamlessWindow.getOwner(NativeWindowFrame.getOwner(owner)).bringToFront();
                return 0;
            case 0xf120: // SC_RESTORE
                SeamlessWindow.getOwner(NativeWindowFrame.getOwner(owner)).activate();
                return 0;
            default:
                return User32.CallWindowProc(
                        owner.savedStyle, hWnd, message, wParam, lParam);
            }
        case 5: // WM_SIZE
            // wParam 1 is SIZE_MINIMIZED. The first such notice brings the owner to the front and
            // marks it activated, and the message is still chained afterwards.
            if (wParam == 1
                    && !SeamlessWindow.isActivated(NativeWindowFrame.getOwner(owner))) {
                SeamlessWindow.getOwner(NativeWindowFrame.getOwner(owner)).bringToFront();
                SeamlessWindow.setActivated(
                        NativeWindowFrame.getOwner(owner), true);
            }
            break;
        case 787: // taskbar system menu request, position in lParam
            SeamlessWindow.getOwner(NativeWindowFrame.getOwner(owner)).showContextMenu(
                    lParam & 0xffff,
                    lParam >> 16 & 0xffff);
            return 0;
        default:
            break;
        }
        return User32.CallWindowProc(
                owner.savedStyle, hWnd, message, wParam, lParam);
    }

}

/*
 * Stand-in for the old vendor VM's binding of the Windows window functions. That VM can't be
 * had; the seamless window code and the connection centre's WindowMinimizer call these only on
 * it, for windows whose native handle it got there.
 */
package com.ms.win32;

public final class User32 {

    private User32() {
    }

    public static int GetWindowLong(int hwnd, int index) {
        throw unavailable();
    }

    public static int SetWindowLong(int hwnd, int index, int value) {
        throw unavailable();
    }

    public static boolean ShowWindow(int hwnd, int command) {
        throw unavailable();
    }

    public static boolean SetWindowPos(int hwnd, int after, int x, int y, int cx, int cy, int flags) {
        throw unavailable();
    }

    public static int CallWindowProc(int proc, int hwnd, int message, int wParam, int lParam) {
        throw unavailable();
    }

    public static int GetParent(int hwnd) {
        throw unavailable();
    }

    public static boolean CloseWindow(int hwnd) {
        throw unavailable();
    }

    private static UnsupportedOperationException unavailable() {
        return new UnsupportedOperationException("Windows window functions need the old vendor VM");
    }
}

/*
 * Frame operations the window code needs (title, icon, resizability and state) on top of the
 * observer and component-handle roles.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.util.ComponentHandle;

import java.awt.Image;
import java.awt.Window;

interface ManagedWindow extends TwiObserver, ComponentHandle {
    Window getWindow();

    void setIconImage(Image image);

    void setTitle(String str);

    void setResizable(boolean z);

    int getExtendedState();

    void setState(int i);

    void setExtendedState(int i);
}

/*
 * Drags the owning window, using the press point PressListener saved in TypeAheadWindow as the
 * grab offset.
 */
package com.pelvaro.client.module.vd.richtext;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class DragListener extends MouseMotionAdapter
{

    private final TypeAheadWindow owner;

    DragListener(TypeAheadWindow draggablewindow)
    {
        owner = draggablewindow;
    }

    public void mouseDragged(MouseEvent mouseevent)
    {
        TypeAheadWindow.setSavedLocation(owner.getLocationOnScreen());
        // Example: window at x 100, pressed at 10, now at 15: 100 - 10 + 15 = 105, a 5 pixel move.
        int i = (int)((TypeAheadWindow.getSavedLocation().x - TypeAheadWindow.getSavedSize().getX()) + (double)mouseevent.getX());
        int j = (int)((TypeAheadWindow.getSavedLocation().y - TypeAheadWindow.getSavedSize().getY()) + (double)mouseevent.getY());
        owner.setLocation(i, j);
    }
}

/*
 * Stores the mouse-press point in TypeAheadWindow's shared state, where DragListener reads it as
 * the grab offset kept during dragging.
 */
package com.pelvaro.client.module.vd.richtext;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PressListener extends MouseAdapter
{

    private final TypeAheadWindow owner;

    PressListener(TypeAheadWindow draggablewindow)
    {
        owner = draggablewindow;
    }

    public void mousePressed(MouseEvent mouseevent)
    {
        TypeAheadWindow.setSavedSize(mouseevent.getPoint());
    }
}

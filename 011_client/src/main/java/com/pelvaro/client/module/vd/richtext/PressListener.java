package com.pelvaro.client.module.vd.richtext;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PressListener extends MouseAdapter
{

    private final DraggableWindow owner;

    PressListener(DraggableWindow draggablewindow)
    {
        owner = draggablewindow;
    }

    /**
     * Stores the press point in the shared static that DragListener reads while dragging.
     */
    public void mousePressed(MouseEvent mouseevent)
    {
        DraggableWindow.setPressPoint(mouseevent.getPoint());
    }
}

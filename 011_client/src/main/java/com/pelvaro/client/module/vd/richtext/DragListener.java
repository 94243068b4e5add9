package com.pelvaro.client.module.vd.richtext;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class DragListener extends MouseMotionAdapter
{

    private final DraggableWindow owner;

    DragListener(DraggableWindow draggablewindow)
    {
        owner = draggablewindow;
    }

    /**
     * Keeps the pressed point under the cursor. The new location is the window's screen origin,
     * minus the press point, plus the current event point.
     */
    public void mouseDragged(MouseEvent mouseevent)
    {
        DraggableWindow.setScreenLocation(owner.getLocationOnScreen());
        int i = (int)((DraggableWindow.getScreenLocation().x - DraggableWindow.getPressPoint().getX()) + (double)mouseevent.getX());
        int j = (int)((DraggableWindow.getScreenLocation().y - DraggableWindow.getPressPoint().getY()) + (double)mouseevent.getY());
        owner.setLocation(i, j);
    }
}

/*
 * Refuses all drag-and-drop onto its target: drags are rejected on entry, on every move and on a
 * change of drop action, and a drop is rejected outright.
 */
package com.pelvaro.client.util;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

/**
 * Rejects any potential drop events.
 */
public class RejectingDropListener implements DropTargetListener
{
    /* (non-Javadoc)
     * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
     */
    public void dragEnter(DropTargetDragEvent event)
    {
        event.rejectDrag();
    }
    /* (non-Javadoc)
     * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
     */
    public void dragExit(DropTargetEvent event)
    {
    }
    /* (non-Javadoc)
     * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
     */
    public void dragOver(DropTargetDragEvent event)
    {
        // Rejecting again on each move keeps the drag refused for its whole time over the target,
        // not just at entry.
        event.rejectDrag();
    }
    /* (non-Javadoc)
     * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
     */
    public void drop(DropTargetDropEvent event)
    {
        // rejectDrop declines the drop, so no data is transferred to the target.
        event.rejectDrop();
    }
    /* (non-Javadoc)
     * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
     */
    public void dropActionChanged(DropTargetDragEvent event)
    {
        event.rejectDrag();
    }
}

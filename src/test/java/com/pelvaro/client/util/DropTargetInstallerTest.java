package com.pelvaro.client.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Panel;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import org.junit.Test;

public class DropTargetInstallerTest {

    /** The applet's drop target, as ProxyApplet installs it: a drag entering it is refused. */
    @Test
    public void installedDropTargetRefusesADrag() {
        Panel applet = new Panel();
        DropTargetInstaller.installDropTarget(applet);
        DropTarget target = applet.getDropTarget();
        assertNotNull("no drop target", target);
        final boolean[] rejected = {false};
        target.dragEnter(new DropTargetDragEvent(target.getDropTargetContext(), new Point(),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public void rejectDrag() {
                rejected[0] = true;
            }
        });
        assertTrue("drag not refused", rejected[0]);
    }
}

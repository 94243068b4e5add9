package com.pelvaro.client.pn.UI.AWT;

import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;

import org.junit.Test;

/** The farm browser's status line: a new text is shown whole, not in the old text's width. */
public class MessagePanelTest {
    @Test
    public void aLongerLineWidensItsLabel() throws Exception {
        EventQueue.invokeAndWait(() -> {
            Frame frame = new Frame();
            try {
                MessagePanel status = new MessagePanel(frame);
                frame.add(status);
                status.setLine("1 object", MessagePanel.ROW_TOP);
                frame.pack();
                frame.setSize(600, frame.getHeight());
                frame.validate();
                status.setLine("Adds a connection to a server or a published application.", MessagePanel.ROW_TOP);
                Label label = (Label) ((Container) status.getComponent(0)).getComponent(0);
                assertTrue("label " + label.getWidth() + " wide for a text of " + label.getPreferredSize().width,
                        label.getWidth() >= label.getPreferredSize().width);
            } finally {
                frame.dispose();
            }
        });
    }
}

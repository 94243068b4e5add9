package com.pelvaro.client.Ui.conncenter;

import java.awt.Insets;
import java.awt.Panel;

/**
 * Simple Panel with some padding between the panel and it's contents.
 */
class PaddedPanel extends Panel
{
    private final java.awt.Container panel;

    PaddedPanel(java.awt.Container p)
    {
        panel = p;
    }

    public Insets getInsets()
    {
        return new Insets(8, 8, 8, 8);
    }
} // end of PaddedPanel class

package com.pelvaro;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse listener on the warning panel that raises the detached session window.
 */
class ToFrontClickListener extends MouseAdapter
{
    private final JICA jica;
    ToFrontClickListener(JICA jica)
    {
        super();

        this.jica = jica;
    }

    /**
     * Brings the detached window to the front when the warning panel is clicked.
     */
    public void mouseClicked(MouseEvent me)
    {
        JICA.getDetachedWindow(jica).toFront();
    }
}

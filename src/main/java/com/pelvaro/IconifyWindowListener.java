/*
 * While JICA is in separate-window mode, suspends the session when the detached window is
 * iconified and resumes it when it is restored; in embedded mode both events are ignored.
 */
package com.pelvaro;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class IconifyWindowListener extends WindowAdapter
{
    private final JICA jica;
    IconifyWindowListener(JICA jica)
    {
        super();

        this.jica = jica;
    }

    public void windowIconified(WindowEvent e)
    {

        if (JICA.isSeparate(jica))
        {
            JICA.setSessionSuspendedOf(jica, true);
        }
    }

    public void windowDeiconified(WindowEvent e)
    {
        if (JICA.isSeparate(jica))
        {
            JICA.setSessionSuspendedOf(jica, false);
        }
    }
}

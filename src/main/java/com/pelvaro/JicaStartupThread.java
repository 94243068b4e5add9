/*
 * Named thread that focuses the JICA component, then either connects or clears the
 * session-suspended flag, depending on its connection state.
 */
package com.pelvaro;

class JicaStartupThread extends Thread {
    private final JICA jica;

    JicaStartupThread(JICA jica, String name) {
        super(name);
        this.jica = jica;
    }

    public void run() {
        jica.requestFocus();

        if (JICA.getConnectionState(jica) == 0) {
            // A connection is made only when the start mode is also 1.
            if (JICA.getStartMode(jica) == 1) {
                JICA.connectOf(jica);
            }
        } else {
            if (!JICA.isSeparate(jica)) {
                JICA.setSessionSuspendedOf(jica, false);
            }
        }
    }

}

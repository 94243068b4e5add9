/*
 * Runs the JICA component's disconnect handling on its own thread.
 */
package com.pelvaro;

class JicaWorkerThread extends Thread {
    private final JICA jica;

    JicaWorkerThread(JICA jica) {
        this.jica = jica;
    }

    public void run() {
        JICA.handleDisconnectOf(jica);
    }

}

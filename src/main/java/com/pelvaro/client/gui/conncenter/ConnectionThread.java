/*
 * Runs the connect call on its own thread.
 */
package com.pelvaro.client.gui.conncenter;

class ConnectionThread extends Thread {
    private final SessionCenter owner;

    ConnectionThread(SessionCenter owner) {
        this.owner = owner;
    }

    public void run() {
        // connect is called on SessionCenter.getInstance(); only its three arguments come from
        // owner.
        SessionCenter.getInstance().connect(SessionCenter.getStartPage(owner),
            SessionCenter.getProfile(owner), SessionCenter.getStatusPanel(owner));
    }
}

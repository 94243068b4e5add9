package com.pelvaro.client.session;

import java.util.Observable;
import java.util.Observer;

/**
 * An Observable that is also an Observer: every update it receives is
 * forwarded to its own observers.
 */
class ObserverForwarder extends Observable implements Observer {
    /**
     * The original source and argument are not passed on; observers receive this forwarder and a
     * null argument.
     */
    public void update(Observable o, Object arg) {
        setChanged();
        notifyObservers();
    }
}

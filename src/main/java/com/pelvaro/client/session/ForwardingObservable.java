package com.pelvaro.client.session;

import java.util.Observable;
import java.util.Observer;

/**
 * An Observable class that forwards updates notifications, but contains no state of its own.
 */
class ForwardingObservable extends Observable implements Observer {
    /**
     * The source and argument are dropped; observers always get this object and a null argument.
     */
    public void update(final Observable o, final Object arg) {
        setChanged();
        notifyObservers();
    }
}

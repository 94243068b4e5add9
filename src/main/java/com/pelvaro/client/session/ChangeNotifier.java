package com.pelvaro.client.session;

import java.util.Observable;

/**
 * ChangeNotifier extends Observable in order to notify observers
 * that a change has occurred.
 */

class ChangeNotifier extends Observable {

    /**
     * Package-private, so only classes in this package can create it.
     */
    ChangeNotifier () {}

    /**
     * Notify the observers that a change has occurred. 
     */
    public void fireChange() {
        // Observable only notifies when it has been marked changed, so setChanged must come first.
        setChanged();
        notifyObservers();
    }
}

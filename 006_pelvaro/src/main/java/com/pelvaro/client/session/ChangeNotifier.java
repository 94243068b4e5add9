package com.pelvaro.client.session;

import java.util.Observable;

/**
 * An observable that notifies its observers of changes
 *
 * @see #notifyChanged()
 */
class ChangeNotifier extends Observable {
    /** Notify all observers of a change ! */
    public void notifyChanged() {
        // Observable only notifies after setChanged, so removing this turns notifyObservers into a
        // no-op.
        setChanged();
        notifyObservers();
    }
}

package com.pelvaro.client.module.vd;

import com.pelvaro.client.session.StateListenerList;

/**
 * A virtual driver that reports state changes to the session's state listeners.
 */
public interface StateListenerConsumer {
	public void setStateListeners(StateListenerList listeners);
}

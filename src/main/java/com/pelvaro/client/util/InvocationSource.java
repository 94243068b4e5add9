package com.pelvaro.client.util;

import java.awt.AWTEvent;
import java.awt.Component;

/**
 * Source of the events that EventQueueInvoker posts. The event queue hands
 * each one back to this component, which runs its runnable and, for
 * invokeAndWait, wakes the waiting thread.
 */
final class InvocationSource extends Component {

	InvocationSource() {
		// Events with ids above the reserved range reach processEvent only once new-style
		// event delivery is on.
		enableEvents(AWTEvent.ACTION_EVENT_MASK);
	}

	protected void processEvent(AWTEvent e) {
		if (!(e instanceof RunnableEvent)) {
			super.processEvent(e);
			return;
		}
		RunnableEvent event = (RunnableEvent) e;
		try {
			event.getRunnable().run();
		} finally {
			if (RunnableEvent.INVOKE_AND_WAIT.equals(event.getActionCommand())) {
				synchronized (event) {
					event.notifyAll();
				}
			}
		}
	}
}

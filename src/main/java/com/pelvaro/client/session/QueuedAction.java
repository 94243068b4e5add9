package com.pelvaro.client.session;

/**
 * A state of a session manager, queued for delivery to its event handlers.
 */
class QueuedAction extends StateChange
{
    QueuedAction(SessionManager manager, int state)
    {
        super(manager, state);
    }
}

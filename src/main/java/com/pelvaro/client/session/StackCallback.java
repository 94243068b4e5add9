package com.pelvaro.client.session;

/**
 * Takes the status notices of a session stack to the state queue of its
 * session manager.
 */
class StackCallback implements ChannelMessage
{
    private final SessionManager manager;

    StackCallback(SessionManager manager)
    {
        this.manager = manager;
    }

    public void onStateChange(ChannelMessage2 notice)
    {
        SessionManager.getEventQueue(manager).enqueue(new QueuedAction(manager, notice.getType()));
    }
}

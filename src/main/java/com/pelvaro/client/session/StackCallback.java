package com.pelvaro.client.session;

/**
 * Takes the status notices of a session stack to the state queue of its
 * session manager, and frees the manager of a stack that has ended.
 */
class StackCallback implements ChannelMessage
{
    private final SessionManager manager;

    StackCallback(SessionManager manager)
    {
        this.manager = manager;
    }

    public void onStateChange(StatusNotice notice)
    {
        // State 0: the stack has ended, and the manager may connect again.
        if (notice.getType() == 0)
        {
            Session stack = SessionManager.getStack(manager);
            if (stack != null)
                stack.detachHid();
            SessionManager.setStack(manager, null);
        }
        SessionManager.getEventQueue(manager).enqueue(new QueuedAction(manager, notice.getType()));
    }
}

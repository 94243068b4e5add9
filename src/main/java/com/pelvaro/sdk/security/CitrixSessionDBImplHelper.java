package com.pelvaro.sdk.security;

import java.io.Serializable;

/**
 * This is a helper class for <code>CitrixSessionDB</code>.
 */
class CitrixSessionDBImplHelper implements Serializable
{
    private Serializable key;
    private String threadName;
    private int hash;

    /**
     * Create a new session helper class storing relevant information for a session.
     */
    CitrixSessionDBImplHelper(Serializable key)
    {
        // The thread name is taken from the calling thread when the helper is created, not when it
        // is compared.
        this(key, Thread.currentThread().getName());
    }

    /**
     * Create a new session helper class storing relevant information for a session.
     */
    CitrixSessionDBImplHelper(Serializable key, String threadName)
    {
        this.key = key;
        this.threadName = threadName;
        // The hash is computed once, from the key alone, so key must not be null and its hashCode
        // must stay fixed; helpers differing only by thread name still hash alike.
        hash = key.hashCode();
    }

    /**
     * Return whether two session helper classes are equal, and therefore related to
     * the same session.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof CitrixSessionDBImplHelper)
        {
            CitrixSessionDBImplHelper helper = (CitrixSessionDBImplHelper)obj;
            // A null thread name on either side matches any thread; otherwise the names must be
            // equal.
            return key.equals(helper.key) && (threadName == null || helper.threadName == null || threadName.equals(helper.threadName));
        } else
        {
            return false;
        }
    }

    /**
     * Return this class' hash value.
     */
    public int hashCode()
    {
        return hash;
    }
}

package com.pelvaro.sdk.security.socks.authentication;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * Internal class used to identify relay sessions.
 * <p>
 * A relay session ID is defined by an InetAddress, a port number, and the
 * thread that created the handle.
 */
public class RelayHandle
{
    private InetAddress address;
    private int port;
    /**
     * The creating thread is part of the identity, so a handle built on another thread never
     * equals this one, even for the same address and port.
     */
    private Thread thread;

    /**
     * This table is static, so associations are shared by all handles and live until they are set
     * to null.
     */
    private static Hashtable associations=new Hashtable(8);

    private RelayHandle()
    {}

    /**
     * Create a handle for the given address and port.
     * @param ia address of the relay session
     * @param port port number of the relay session
     */
    public RelayHandle(InetAddress ia,int port)
    {
        address=ia;
        this.port=port;
        thread=Thread.currentThread();
    }

    /**
     * Create a handle for the remote end of the given socket.
     * @param s socket after negotiation has completed
     */
    public RelayHandle(Socket s)
    {
        address=s.getInetAddress();
        port=s.getPort();
        thread=Thread.currentThread();
    }

    /**
     * Compare two RelayHandle objects.
     * @param o     RelayHandle to be compared to current object.
     * @return      boolean value indicating that if the Objects are equal.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof RelayHandle))
            return false;
        RelayHandle rh=(RelayHandle) o;
        // address is not null-checked. A handle whose socket reported no address throws here.
        return address.equals(rh.address) && port==rh.port && thread.equals(rh.thread);
    }

    /**
     * Return a hash code for this RelayHandle.
     * @return a hash code for this RelayHandle.
     */
    public int hashCode()
    {
        // This matches equals, since it mixes all three fields that equals compares.
        return port*65537^address.hashCode()^thread.hashCode();
    }

    /**
     * Associate an arbitrary object with this RelayHandle.
     * @param o The Object to associate with this RelayHandle.
     */
    public void setAssociation(Object o)
    {
        // The search looks for an existing equal key so its stored entry is replaced or removed,
        // rather than adding a second key.
        Enumeration  e=associations.keys();
        try
        {
            while (e!=null && e.hasMoreElements())
            {
                RelayHandle rh=(RelayHandle)e.nextElement();
                if (equals(rh))
                {
                    // Passing null removes the association instead of storing null, which a
                    // Hashtable would reject.
                    if (o!=null)
                        associations.put(rh,o);
                    else
                        associations.remove(rh);
                    return;
                }
            }
        }
        catch(NoSuchElementException nsee)
        {
            // stop searching and fall back to this handle as the key
        }
        
        // Reached when no equal key exists, so this handle itself becomes the key.
        if (o!=null)
            associations.put(this,o);
        else
            associations.remove(this);
    }

    /**
     * Return this RelayHandle's associated object.
     * @return the Object associated with this RelayHandle
     */
    public Object getAssociation()
    {
        // This returns null both when no equal key exists and when the enumeration ends early.
        Enumeration  e=associations.keys();
        try
        {
            while (e!=null && e.hasMoreElements())
            {
                RelayHandle rh=(RelayHandle)e.nextElement();
                if (equals(rh))
                    return associations.get(rh);
            }
            return null;
        }
        catch(NoSuchElementException nsee)
        {
            return null;
        }
    }

    /**
     * Return a printable representation of this RelayHandle
     * @return a printable representation of this RelayHandle
     */
    public String toString()
    {
        // The thread is left out, so two handles that print the same can still be unequal.
        return address.toString()+":"+port;
    }
}

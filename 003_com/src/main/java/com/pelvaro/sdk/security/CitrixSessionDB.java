/*
 * Caches TLS session records per connection model and peer in one static Hashtable shared by all
 * instances. Each value is a Vector used as a first-in, first-out queue. Each instance keeps its
 * own clone of the model, and every lookup writes the peer ID into that clone and uses it as the
 * key. All access goes through the sessions lock. The whole table is wiped on the first lookup and
 * again every 1001 lookups after that.
 */
package com.pelvaro.sdk.security;

import com.zalmerix.tls.g;
import com.zalmerix.tls.i;
import com.pelvaro.sdk.security.ssl.ConnectionModel;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

class CitrixSessionDB
    implements g
{

    public static synchronized g getSessionDB(ConnectionModel connectionmodel)
    {
        // Works on a clone because getSessionVector writes peer IDs into the model. A null model
        // gives an instance whose lookups find nothing and whose stores are dropped.
        return new CitrixSessionDB(connectionmodel != null ? (ConnectionModel)connectionmodel.clone() : null);
    }

    private CitrixSessionDB(ConnectionModel connectionmodel)
    {
        model = connectionmodel;
    }

    private Vector getSessionVector(Object obj)
    {
        if(model == null)
            return new Vector();
        // The counter starts at 0, so the first call takes it to -1, resets it to 1000 and clears
        // the table. The next clear comes on the 1002nd call.
        operationCount--;
        if(operationCount < 0)
        {
            operationCount = 1000;
            clearAll();
        }
        model.setSessionDBPeerID(obj);
        Vector vector = (Vector)sessions.get(model);
        if(vector == null)
        {
            vector = new Vector();
            // The key is stored as a clone because this.model is rewritten with the next peer ID
            // on every call.
            sessions.put(model.clone(), vector);
        }
        return vector;
    }

    public i a(Serializable serializable)
    {
        synchronized(sessions)
        {
            Object obj = getSessionVector(serializable);
            if(((Vector) (obj)).size() == 0)
                return null;
            i sessioninfo = (i)((Vector) (obj)).elementAt(0);
            ((Vector) (obj)).removeElementAt(0);
            return sessioninfo;
        }
    }

    public void a(Serializable serializable, i sessioninfo)
    {
        synchronized(sessions)
        {
            getSessionVector(serializable).addElement(sessioninfo);
        }
    }

    public void c(Serializable serializable)
    {
        synchronized(sessions)
        {
            getSessionVector(serializable).removeAllElements();
        }
    }

    public static void clearAll()
    {
        synchronized(sessions)
        {
            sessions.clear();
        }
    }

    ConnectionModel model;
    private static final int MAX_OPERATIONS_BEFORE_CLEAR = 1000;
    private static int operationCount = 0;
    private static Hashtable sessions = new Hashtable();

}

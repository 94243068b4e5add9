/*
 * Runs the client side of a TLS connection over an input stream and an output stream. It holds the
 * shared state for the handshake, record reader, record writer and alert reader, each of which is
 * given this object when built. The constructor wires those helpers, reuses the cached session for
 * the id or starts a new one, and then starts the handshake. Cipher suites flow from names into
 * configuredSuites, then through a filter on the certificate store's keys into enabledSuites.
 * setSecure(true) marks the link ready and tells listeners, while alerts can abort it, closing
 * both streams and disposing of the session.
 */
package com.zalmerix.tls;

import com.zalmerix.asn1.der.CertificateTypeChecker;
import com.zalmerix.keystore.CertificateKeyStore;
import com.zalmerix.keystore.Connection;
import com.zalmerix.keystore.SessionId;
import com.zalmerix.keystore.SessionStore;
import com.zalmerix.keystore.tls.TlsSession;
import com.zalmerix.c.d.keys.RsaPublicKeyImpl;
import com.zalmerix.c.events.AlertEvent;
import com.zalmerix.c.events.SessionEvent;
import com.zalmerix.c.events.SessionListener;
import com.zalmerix.c.keyblock.AlgorithmId;
import com.zalmerix.c.keyblock.KeyMaterialSource;
import com.zalmerix.c.keyblock.SecurityParameters;
import com.zalmerix.security.ssl.RecordReader;
import com.zalmerix.security.ssl.RecordWriter;
import com.zalmerix.c.e.alert.Alert;
import com.zalmerix.c.e.alert.AlertException;
import com.zalmerix.c.e.alert.AlertReader;
import com.zalmerix.security.ssl.handshake.ClientHandshake;
import com.pelvaro.zalmerix.certificate.Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * TlsConnection - a TLS connection over a pair of streams.
 */
public class TlsConnection implements Connection
{
    private ClientHandshake handshake;
    /**
     * Set only by setSecure. isReady returns it, and startHandshake does nothing while it is true.
     */
    private boolean encrypted = false;
    /**
     * Set by beginClose. startHandshake calls beginClose only while this is false.
     */
    private boolean closeSent = false;
    private boolean initialized;
    private boolean renegotiating = false;
    /**
     * True after close or abort. close sends the closing alert only while this is false.
     */
    private boolean finished = false;
    private boolean resumable = true;
    private TlsSession session;

    private RecordWriter output;
    private RecordReader input;
    /**
     * Starts true and changes only through setOpen. close closes the input stream only after this
     * has been set false.
     */
    private boolean open = true;
    private AlertReader alertReader;
    private ProtocolVersion version; // current agreed ProtocolVersion
    private SessionStore cache;
    private Serializable sessionId;
    /**
     * Both suite Vectors are the caller's own objects, not copies, so setCipherSuites changes them
     * in place for anyone else holding them.
     */
    private Vector configuredSuites;
    private Vector enabledSuites;
    private CertificateKeyStore certificateStore;
    /**
     * setSecure(true) notifies these in the order they were added, and a listener added twice is
     * called twice.
     */
    private Vector listeners = new Vector();
    private Vector pendingMessages = new Vector();
    private Vector handshakeMessages = new Vector();
    private boolean exportRestricted = false;

    public TlsConnection(
            InputStream stream,
            OutputStream oldStream,
            Serializable id,
            SessionStore cache,
            ProtocolVersion version,
            Vector configuredSuites,
            Vector enabledSuites,
            CertificateKeyStore certStore,
            boolean exportRestricted
    )
    {
        this.version = version;
        this.cache = cache;
        this.configuredSuites = configuredSuites;
        this.enabledSuites = enabledSuites;
        this.certificateStore = certStore;
        this.sessionId = id;
        this.exportRestricted = exportRestricted;
        // Each helper receives this object before anything runs, and handshake.start() is the last
        // step, after the session is chosen.
        alertReader = new AlertReader(this);
        handshake = new ClientHandshake(this, certStore);
        output = new RecordWriter(this, oldStream);
        input = new RecordReader(this, stream);
        initialized = true;
        // A cached entry is cast to TlsSession. If there is no entry for the id, a new TlsSession
        // is made with the id, this cache and a new SessionId.
        session = (TlsSession)cache.get(id);
        if (session==null)
        {
            // start to form the new session
            session = new TlsSession(id, cache, new SessionId());
        }
        handshake.start();
    }

    public ClientHandshake getHandshake()
    {
        return handshake;
    }

    public RecordWriter getRecordWriter()
    {
        return output;
    }

    public RecordReader getRecordReader()
    {
        return input;
    }

    public SessionStore getSessionCache()
    {
        return cache;
    }

    public boolean isSessionFlag()
    {
        return session.isFlag();
    }

    public void setSessionFlag(boolean b)
    {
        session.setFlag(b);
    }

    public boolean isConnected()
    {
        return open;
    }

    public void setOpen(boolean b)
    {
        open = b;
    }

    /**
     * Only the client side of the protocol is implemented.
     */
    public void setClientMode(boolean mode)
    {
        // Passing true is accepted and changes nothing.
        if (!mode)
            throw new IllegalArgumentException("Only client mode is supported");
    }

    public void setRenegotiating(boolean b)
    {
        renegotiating = b;
    }

    public boolean isRenegotiating()
    {
        return renegotiating;
    }

    public AlertReader getAlertReader()
    {
        return alertReader;
    }

    public ProtocolVersion getProtocolVersion()
    {
        return version;
    }

    public void setProtocolVersion(ProtocolVersion v)
    {
        version = v;
    }

    public TlsSession getSessionState()
    {
        return session;
    }

    public void setSessionState(TlsSession session)
    {
        this.session = session;
    }

    public SessionInfo getSession()
    {
        return session;
    }

    /**
     * Set CiperSuites based on the array of names provided.  Throws exception
     * if any name is not found.
     */
    public String[] setCipherSuites(String newSuiteNames[])
             throws IllegalArgumentException
    {

        // Every name is resolved before configuredSuites is touched. So one unknown name, or one
        // non-exportable suite under export restriction, throws and leaves both suite lists as
        // they were.
        Vector newSuites = new Vector();

        for (int i = 0; i < newSuiteNames.length; i++)
        {
            try
            {
                SecurityParameters params = AlgorithmId.getSuite(
                        newSuiteNames[i]);

                // This IllegalArgumentException is not a NoSuchAlgorithmException, so it passes
                // through the catch below unchanged.
                if (exportRestricted && params.isExportable() == false)
                {
                    throw new IllegalArgumentException(
                            "Export Restriction on suite: " + newSuiteNames[i]);
                }

                newSuites.addElement((Object) params);

            } catch (NoSuchAlgorithmException nsae)
            {
                throw new IllegalArgumentException(newSuiteNames[i] +
                        " Unsupported.");
            }
        }
        // all names were valid, so replace the configured list
        configuredSuites.removeAllElements();
        for (int i = 0; i < newSuites.size(); i++)
        {
            configuredSuites.addElement(newSuites.elementAt(i));
        }
        // The enabled list is rebuilt from the new configured list before the names are read back.
        filterEnabledSuites();
        return getSuiteNames();
    }

    /**
     * Rebuilds enabledSuites in configured order. A suite is kept only when its key exchange kind
     * has the key it needs and it passes the export test. A kind not handled below, or one whose
     * key is absent, is dropped; for example, a DSA suite is dropped when there is no DSA chain at
     * index 0.
     */
    private void filterEnabledSuites()
    {
        enabledSuites.removeAllElements();

        // first filter by keys available
        boolean rsaPresent = false;
        boolean dsaPresent = false;
        boolean ecdsaPresent = false;
        boolean rsaDecryption = false;

        Certificate[] chain = certificateStore.getCertificateChain("RSA",0);
        if (chain != null)
        {
            rsaPresent = true;
        }

        if (certificateStore.getCertificateChain("DSA",0) != null)
        {
            dsaPresent = true;
        }

        if (certificateStore.getCertificateChain("ECDSA",0) != null)
        {
            ecdsaPresent = true;
        }

        if (rsaPresent)
        {
            // Nonzero from the RSA chain's key-usage check lets RSA suites pass the export test
            // even when restricted and not exportable.
            rsaDecryption = new CertificateTypeChecker(chain).checkKeyUsage() != 0;
        }

        // keep each suite whose key exchange type has a matching key;
        // with export restriction only exportable suites pass
        for (int i = 0; i < configuredSuites.size(); i++)
        {
            SecurityParameters params =
                    (SecurityParameters) configuredSuites.elementAt(i);
            int keyExchange = params.getKeyExchangeKind();

            if (keyExchange == KeyMaterialSource.KIND_DSA && dsaPresent)
            {
                if (params.isExportable() || !exportRestricted)
                {
                    enabledSuites.addElement((Object) params);
                }
            } else if (keyExchange == KeyMaterialSource.KIND_DSA_EXPORT1024 && dsaPresent)
            {
                if (params.isExportable() || !exportRestricted)
                {
                    enabledSuites.addElement((Object) params);
                }
            } else if (keyExchange == KeyMaterialSource.KIND_DSA_EXPORT && dsaPresent)
            {
                if (params.isExportable() || !exportRestricted)
                {
                    enabledSuites.addElement((Object) params);
                }
            } else if (keyExchange == KeyMaterialSource.KIND_ECDSA && ecdsaPresent)
            {
                if (params.isExportable() || !exportRestricted)
                {
                    enabledSuites.addElement((Object) params);
                }
            } else if (keyExchange == KeyMaterialSource.KIND_ANON)
            {
                if (params.isExportable() || !exportRestricted)
                {
                    enabledSuites.addElement((Object) params);
                }
            } else if (keyExchange == KeyMaterialSource.KIND_RSA_ALT && rsaPresent)
            {
                if (params.isExportable() || !exportRestricted || rsaDecryption)
                {
                    enabledSuites.addElement((Object) params);
                }
            } else if (keyExchange == KeyMaterialSource.KIND_RSA_EXPORT512 && rsaPresent)
            {
                // Export suites also need either a stored export key pair of the matching size or
                // a certificate modulus no larger than that size. With a 2048-bit certificate and
                // no 512-bit pair this suite is dropped, while a 512-bit modulus keeps it.
                RsaPublicKeyImpl rsaKey = (RsaPublicKeyImpl) certificateStore.getCertificateChain("RSA",0)[0].getPublicKey();
                int modulusSize = rsaKey.getModulus().bitLength();
                if ((certificateStore.getExportKeyPair(512) != null || modulusSize <= 512) && (params.isExportable() || !exportRestricted || rsaDecryption))
                {
                    enabledSuites.addElement((Object) params);
                }
            } else if (keyExchange == KeyMaterialSource.KIND_RSA_EXPORT1024 && rsaPresent)
            {
                RsaPublicKeyImpl rsaKey = (RsaPublicKeyImpl) certificateStore.getCertificateChain("RSA",0)[0].getPublicKey();
                int modulusSize = rsaKey.getModulus().bitLength();
                if ((certificateStore.getExportKeyPair(1024) != null || modulusSize <= 1024) && (params.isExportable() || !exportRestricted || rsaDecryption))
                {
                    enabledSuites.addElement((Object) params);
                }
            }
        }
    }

    /**
     * Names of the configured suites while initialized and not renegotiating,
     * otherwise names of the enabled suites.
     */
    public String[] getSuiteNames()
    {
        Vector activeSuites = null;

        // initialized is set only in the constructor, so the choice depends on renegotiating
        // alone. Names keep the Vector's order.
        if (initialized && !renegotiating)
        {
            activeSuites = configuredSuites;
        } else
        {
            activeSuites = enabledSuites;
        }

        String names[] = new String[activeSuites.size()];
        int i = 0;
        for (Enumeration elements = activeSuites.elements();
             elements.hasMoreElements();)
        {
            SecurityParameters params =
                    (SecurityParameters) elements.nextElement();
            names[i++] = params.getName();
        }
        return names;
    }

    /**
     * Return the Vector of active suites.
     */
    public Vector getActiveSuites()
    {
        // Returns the live Vector, so any change the caller makes alters the suites this
        // connection uses.
        if (initialized && !renegotiating)
        {
            return configuredSuites;
        } else
        {
            return enabledSuites;
        }
    }

    public void beginClose() throws IOException
    {
        // Set before sending, so the flag stays true even if sendClientHello throws.
        closeSent = true;
        handshake.sendClientHello();
    }

    public void startHandshake() throws IOException
    {
        // Concurrent callers run this block one at a time, and a caller that finds isReady() true
        // returns without sending or reading.
        synchronized (this)
        {
            if (isReady())
            {
                return;
            }
            if (!closeSent)
            {
                beginClose();
            }

            // Runs on every call that gets past the ready check, whether or not this call sent the
            // hello.
            input.completeHandshake();
        }
    }

    public boolean isReady()
    {
        return encrypted;
    }

    public void setSecure(boolean secure)
    {
        encrypted = secure;
        // Every listener gets the same SessionEvent. Setting false only clears the flag and
        // notifies no one.
        if (secure == true)
        {
            // notify any interested parties
            SessionEvent evt = new SessionEvent(this);
            for (int i = 0; i < listeners.size(); i++)
            {
                SessionListener listener;
                listener = (SessionListener)listeners.elementAt(i);
                listener.onSession(evt);
            }
            return;
        }
    }

    public void close() throws IOException
    {
        // A second close skips the alert. If sending it throws, finished stays false, so a later
        // close tries again.
        if (!finished)
        {
            sendCloseAlert();
        }
        if (!open)
        {
            closeInput();
        }
        finished = true;
    }

    public boolean isClosed()
    {
        return finished;
    }

    public OutputStream getOutputStream()
    {
        return output;
    }

    public InputStream getInputStream()
    {
        return input;
    }

    public void sendCloseAlert() throws IOException
    {
        Alert alert = new Alert(Alert.LEVEL_WARNING, 0);
        // Flushing first puts pending data ahead of the warning alert with description 0. The
        // output stream is then closed.
        output.flush();
        output.sendAlert(alert);
        output.close();
    }

    public void closeInput() throws IOException
    {
        input.close();
    }

    public void abort() throws IOException
    {
        output.close();
        input.close();
        session.dispose();
        // A later close() then sends no closing alert.
        finished = true;
    }

    /**
     * Send an Alert on the Record layer.  The connection is aborted and an
     * IOException thrown unless the resulting event is ignored.
     */
    public AlertEvent sendAlert(Alert message) throws IOException
    {
        // The alert is written before any abort closes the output. A message level of 2 gives true
        // for the event's boolean argument. A normal return means the event was ignored.
        output.sendAlert(message);
        AlertEvent evt = new AlertEvent(this,
                message.getLevel() == 2,
                message.getDescription());
        if (!evt.isIgnored())
        {
            abort();
            throw new AlertException(evt, false, false);
        }
        return evt;
    }

    /**
     * Receive an Alert message on the Record layer.  The connection is aborted
     * and an IOException thrown if the resulting event is fatal.
     */
    public AlertEvent notifyAlert(Alert message) throws IOException
    {
        // Built with the same level-2 test as sendAlert. A non-fatal alert leaves the streams and
        // session untouched.
        AlertEvent evt = new AlertEvent(this, message.getLevel() == 2, message.getDescription());
        if (evt.isFatal())
        {
            abort();
            throw new AlertException(evt, true, false);
        }
        return evt;
    }

    public void addListener(SessionListener listener)
    {
        listeners.addElement(listener);
    }

    public void removeListener(SessionListener listener)
    {
        // removeElement drops only the first match, so a listener added twice stays registered
        // once.
        listeners.removeElement(listener);
    }

}

/*
 * Drives the client side of the handshake: startHandshake sends a ClientHello, receive buffers
 * incoming bytes and cuts them into whole messages, and handleMessage passes each message to the
 * current HandshakeState, which calls back into the setters and the key, secret and Finished
 * helpers here. Every message sent or received, other than type 0, is fed into running MD5 and SHA
 * digests, and the verify-data methods work on clones of them, so each result covers the
 * transcript up to that call. A HandshakeProgress records the accepted version and suite, the
 * verified certificates, the installed keys and a verified Finished, and finishHandshake marks the
 * connection complete only when it reports complete. Failures are reported by sending alerts on
 * the connection.
 */
package com.zalmerix.c.e.handshake;

import com.zalmerix.tls.CertificateManager;
import com.zalmerix.tls.SessionCache;
import com.zalmerix.tls.cipher.CipherSuite;
import com.zalmerix.tls.cipher.CipherSuiteConstants;
import com.zalmerix.tls.cipher.CipherSuiteRegistry;
import com.zalmerix.tls.cipher.ConnectionState;
import com.zalmerix.tls.connection.ConnectionParams;
import com.zalmerix.tls.connection.ProtocolVersion;
import com.zalmerix.tls.connection.SessionState;
import com.zalmerix.tls.connection.SslConnection;
import com.zalmerix.crypto.Digest;
import com.zalmerix.crypto.PadConstants;
import com.zalmerix.tls.record.ChangeCipherSpecMessage;
import com.zalmerix.tls.record.EncodingContext;
import com.zalmerix.tls.record.RecordWriter;
import com.zalmerix.c.e.alert.Alert;
import com.zalmerix.c.e.alert.AlertException;
import com.zalmerix.c.e.alert.CipherSuiteMismatchException;
import com.pelvaro.zalmerix.certificate.Certificate;
import com.pelvaro.zalmerix.util.DebugLog;
import com.pelvaro.sdk.security.exceptions.SslCertificateVerifyException;
import com.pelvaro.sdk.security.exceptions.SslCryptographyException;
import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.exceptions.SslNoCRLException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Vector;

public class Handshake
    implements PadConstants, CipherSuiteConstants
{
	public static final int SIDE_CLIENT = 0;
	public static final int SIDE_SERVER = 1;
    /**
     * Receives every parsed message; isEncryptionActive is true only while this is a
     * HelloSentState.
     */
    private HandshakeState state;
    /**
     * Unconsumed inbound bytes; receive replaces it with a new buffer on each append and after a
     * parse error.
     */
    private RecordBuffer inbound;
    /**
     * Set through setRandom; passed as the second random value to master secret computation and to
     * key derivation.
     */
    private byte random[];
    /**
     * Holds the ClientHello random bytes after startHandshake; passed as the first random value,
     * before random, to master secret computation and key derivation.
     */
    private byte keyBlock[];
    private byte preMasterSecret[];
    /**
     * Produced by computeMasterSecret (48 bytes) or set directly; keys both Finished computations.
     */
    private byte masterSecret[];
    /**
     * Starts as NULL_SUITE; parse uses its key exchange type to decide whether a type-16 message
     * is accepted.
     */
    private CipherSuite cipherSuite;
    /**
     * Chooses between the TLS1 and SSL3 branches of every secret and verify computation;
     * startHandshake reloads it from the connection.
     */
    private ProtocolVersion version;
    /**
     * The version placed in the ClientHello; it changes only through setNegotiatedVersion.
     */
    private ProtocolVersion negotiatedVersion;
    private byte sessionId[];
    private Principal acceptedIssuers[];
    private Certificate certChain[];
    /**
     * Two entries; when flags[0] is set, startHandshake clears it, sets flags[1] and offers all
     * SUPPORTED_SUITES instead of only the enabled ones.
     */
    private boolean flags[];
    private SslConnection connection;
    private Digest md5Hash;
    private Digest shaHash;
    /**
     * Null until startHandshake; the check, install, verify and finish methods dereference it, so
     * startHandshake must run before any of them.
     */
    private HandshakeProgress progress;
    private CertificateManager context;

    public Handshake(SslConnection sslconnection, CertificateManager certificatemanager)
        throws NoSuchAlgorithmException
    {
        state = new InitialState(this);
        inbound = new RecordBuffer();
        random = null;
        keyBlock = null;
        preMasterSecret = null;
        masterSecret = null;
        cipherSuite = com.zalmerix.tls.cipher.CipherSuite.NULL_SUITE;
        sessionId = null;
        acceptedIssuers = null;
        certChain = null;
        flags = new boolean[2];
        progress = null;
        connection = sslconnection;
        context = certificatemanager;
        version = sslconnection.getProtocolVersion();
        negotiatedVersion = sslconnection.getProtocolVersion();
        flags[0] = false;
        flags[1] = false;
        // Running transcript digests, fed by updateHashes and reset by clearHashes once the
        // handshake completes.
        md5Hash = Digest.getInstance("MD5");
        shaHash = Digest.getInstance("SHA");
    }

    public void startHandshake()
        throws IOException
    {
        // The progress record is replaced before the state check, so even a rejected call discards
        // the earlier progress.
        progress = new HandshakeProgress();
        // Only allowed from InitialState; initiate restores that state so a later call passes this
        // check.
        if(!(state instanceof InitialState))
            throw new IllegalStateException();
        state = new HelloSentState(this);
        com.zalmerix.tls.cipher.CipherSuite supportedSuites[] = getSupportedSuites();
        version = connection.getProtocolVersion();
        SessionState session = getCurrentState();
        // A session with saved params is kept only if its cipher suite is still enabled; an
        // unknown suite name makes the lookup throw and counts as not enabled, so the session is
        // removed from the cache and replaced by one with the same id and empty params.
        if(!session.getParams().isEmpty())
        {
            boolean supported = false;
            try
            {
                CipherSuite suitedefinition = CipherSuiteRegistry.getSuiteByName(session.getCipherSuiteName());
                supported |= connection.getEnabledCipherSuites().contains(suitedefinition);
            }
            catch(NoSuchAlgorithmException nosuchalgorithmexception) { }
            if(!supported)
            {
                getSender().removeSession(session.getSessionId());
                writeHandshake(new SessionState(session.getSessionId(), getSender(), new ConnectionParams()));
            }
        }
        // A set flags[0] is consumed here: this one hello offers every supported suite, and
        // flags[1] records that this happened.
        if(flags[0])
        {
            flags[0] = false;
            flags[1] = true;
            com.zalmerix.tls.cipher.CipherSuite allSuites[] = com.zalmerix.tls.cipher.CipherSuite.SUPPORTED_SUITES;
            ClientHelloMessage clienthello = new ClientHelloMessage(getPendingParams(), allSuites, negotiatedVersion, new HelloRandom());
            // The hello's random bytes are kept for the later master secret and key derivation.
            keyBlock = clienthello.getRandomData().toBytes();
            sendMessage(clienthello);
        } else
        {
            ClientHelloMessage clienthello = new ClientHelloMessage(getPendingParams(), supportedSuites, negotiatedVersion, new HelloRandom());
            keyBlock = clienthello.getRandomData().toBytes();
            sendMessage(clienthello);
        }
    }

    public void initiate()
        throws IOException
    {
        // Returns to InitialState before the connection resets and begins a new handshake.
        setState(new InitialState(this));
        connection.resetState();
        connection.beginHandshake();
    }

    /**
     * Derives keys on the current session's ConnectionState from both randoms, then gives the
     * record reader an EncodingContext built from the read cipher and MAC; sendKeyExchange must
     * already have stored that ConnectionState.
     */
    public void installKeys()
        throws NoSuchAlgorithmException, InvalidKeyException
    {
        progress.keysInstalled();
        ConnectionState connectionstate = getCurrentState().getConnectionState();
        connectionstate.deriveKeys(keyBlock, random, true);
        EncodingContext encodingcontext = new EncodingContext(connectionstate.getReadCipher(), connectionstate.getReadMac());
        connection.getRecordReader().setState(encodingcontext);
        connection.setProtocolVersion(version);
    }

    public void sendFinished()
        throws IOException, NoSuchAlgorithmException, InvalidKeyException
    {
        RecordWriter writer = connection.getRecordWriter();
        // The ChangeCipherSpec goes out before the writer's state changes, so it is written under
        // the old context; only later records use the new write cipher and MAC.
        writer.sendMessage(new ChangeCipherSpecMessage());
        connection.setProtocolVersion(version);
        ConnectionState connectionstate = getCurrentState().getConnectionState();
        connectionstate.deriveKeys(keyBlock, random, true);
        writer.setState(new EncodingContext(connectionstate.getWriteCipher(), connectionstate.getWriteMac()));
    }

    /**
     * Builds the session's ConnectionState from the suite, master secret, both randoms and
     * version; it needs computeMasterSecret to have run first, and installKeys and sendFinished
     * read the result back.
     */
    void sendKeyExchange()
        throws NoSuchAlgorithmException
    {
        ConnectionState connectionstate = new ConnectionState(cipherSuite, masterSecret, keyBlock, random, version, true);
        getCurrentState().setConnectionState(connectionstate);
    }

    /**
     * TLS1 derives 48 bytes through the PRF with the master secret label, and SSL3 through
     * ssl3MasterSecret; any other version sends a fatal alert and leaves masterSecret unchanged.
     */
    void computeMasterSecret()
        throws IOException
    {
        try
        {
            if(version.equals(ProtocolVersion.TLS1_VERSION))
            {
                masterSecret = ConnectionState.prf(preMasterSecret, MASTER_SECRET_LABEL, keyBlock, random, 48);
            } else
            {
                if(!version.equals(ProtocolVersion.SSL3_VERSION))
                    throw new NoSuchAlgorithmException();
                masterSecret = ConnectionState.ssl3MasterSecret(preMasterSecret, keyBlock, random, 48);
            }
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            DebugLog.logException(nosuchalgorithmexception);
            writeAlert(new Alert(2, 40));
        }
    }

    public void receive(byte bytes[], int length)
        throws IOException
    {
        inbound = inbound.append(bytes, length);
        while(inbound.available() > 0)
        {
            // The mark sits at the start of each message so that a message which has not fully
            // arrived can be rewound and read again after the next append.
            inbound.setMark();
            HandshakeMessage handshakemessage;
            try
            {
                handshakemessage = HandshakeMessage.parse(inbound, cipherSuite, version);
                // parse returns null when the stream ends early; for example, if 10 bytes of a
                // 40-byte message have arrived, they are rewound and kept until receive is called
                // again.
                if(handshakemessage == null)
                {
                    // incomplete message: rewind and wait for more data
                    inbound.reset();
                    return;
                }
            }
            catch(IllegalArgumentException illegalargumentexception)
            {
                DebugLog.logException(illegalargumentexception);
                writeAlert(new Alert(2, 40));
                // After a malformed message every buffered byte is dropped, including any that
                // follow it.
                inbound = new RecordBuffer();
                return;
            }
            handleMessage(handshakemessage);
        }

    }

    private void handleMessage(HandshakeMessage handshakemessage)
        throws IOException
    {
        // When the connection is at TLS1 but the handshake version is SSL3, the connection is
        // moved down to SSL3.
        if((new ProtocolVersion("TLS1")).equals(getConnectionVersion()) && (new ProtocolVersion("SSL3")).equals(getVersion()))
            connection.setProtocolVersion(getVersion());
        // The Finished check runs before updateHashes, so the expected value covers the transcript
        // without the Finished message itself.
        if(handshakemessage.getMessageType() == 20)
            verifyFinished(((FinishedMessage) (handshakemessage)).getVerifyData());
        updateHashes(handshakemessage);
        try
        {
            state.process(handshakemessage);
        }
        catch(SslException sslexception)
        {
            // SslException and AlertException pass through unchanged and send no extra alert; any
            // other IOException sends a fatal alert first, and any other exception is wrapped as
            // SslCryptographyException after a best-effort alert.
            throw sslexception;
        }
        catch(AlertException alertexception)
        {
            throw alertexception;
        }
        catch(IOException ioexception)
        {
            failHandshake();
            throw ioexception;
        }
        catch(Exception exception)
        {
            SslException sslexception1 = new SslCryptographyException(9);
            sslexception1.setWrappedException(exception);
            try
            {
                failHandshake();
            }
            catch(IOException ioexception1) { }
            throw sslexception1;
        }
    }

    protected void sendMessage(HandshakeMessage handshakemessage)
        throws IOException
    {
        // Hashing before sending keeps outgoing messages in the transcript in the order they were
        // sent.
        updateHashes(handshakemessage);
        connection.getRecordWriter().sendMessage(handshakemessage);
    }

    /**
     * Accepts the peer's chosen suite only if it is enabled on the connection; otherwise a fatal
     * alert is sent and progress is not marked.
     */
    protected void checkCipherSuite(CipherSuite suitedefinition)
        throws IOException
    {
        if(!connection.getEnabledCipherSuites().contains(suitedefinition))
        {
            failHandshake();
        } else
        {
        	progress.cipherSuiteAccepted();
        }
    }

    /**
     * Compares the peer's version (the argument) with this side's version. Peer TLS1 is accepted
     * when this side is TLS1, or is SSL3 or TLS_VERSION_ALT with downgrade allowed. Peer SSL3 is
     * accepted when this side is SSL3, TLS_VERSION_ALT with downgrade allowed, or TLS1 with
     * upgrade allowed. For example, this side SSL3 without downgrade and peer TLS1 falls through
     * to the alert.
     */
    protected void checkVersion(ProtocolVersion protocolVersion)
        throws IOException
    {
        ProtocolVersion protocolVersion2 = getVersion();
        if(protocolVersion.equals(ProtocolVersion.TLS1_VERSION) && (protocolVersion2.equals(ProtocolVersion.TLS1_VERSION) || protocolVersion2.equals(ProtocolVersion.SSL3_VERSION) && protocolVersion2.allowsDowngrade() || protocolVersion2.equals(ProtocolVersion.TLS_VERSION_ALT) && protocolVersion2.allowsDowngrade()))
        {
            progress.versionAccepted();
        } else
        if(protocolVersion.equals(ProtocolVersion.SSL3_VERSION) && (protocolVersion2.equals(ProtocolVersion.SSL3_VERSION) || protocolVersion2.equals(ProtocolVersion.TLS_VERSION_ALT) && protocolVersion2.allowsDowngrade() || protocolVersion2.equals(ProtocolVersion.TLS1_VERSION) && protocolVersion2.allowsUpgrade()))
        {
        	progress.versionAccepted();
        } else
        {
            Alert alert = new Alert(2, 70);
            try
            {
                writeAlert(alert);
            }
            catch(AlertException alertexception)
            {
                // An AlertException from sending the alert is rethrown with the peer's version as
                // offered and this side's version as selected.
                throw new CipherSuiteMismatchException(alertexception.getAlert(), protocolVersion, protocolVersion2);
            }
        }
    }

    protected void verifyCertificates(Certificate certificates[], String peerHost)
        throws SslCertificateVerifyException, SslNoCRLException
    {
        try
        {
            // On failure a fatal alert is attempted and the original exception is rethrown; an
            // error while sending that alert is only logged. SslNoCRLException passes through
            // without an alert.
            context.verifyChain(certificates, peerHost);
            progress.certificatesVerified();
        }
        catch(SslCertificateVerifyException sslcertificateverifyexception)
        {
            try
            {
                sendAlert(2, 42);
            }
            catch(IOException ioexception)
            {
                DebugLog.logException(ioexception);
            }
            throw sslcertificateverifyexception;
        }
    }

    protected void finishHandshake()
        throws IOException
    {
        // Only a fully recorded progress marks the connection complete and the session resumable;
        // clearing the digests afterwards starts any later transcript empty.
        if(progress.isComplete())
        {
            connection.setHandshakeComplete(true);
            getCurrentState().setResumable(true);
            clearHashes();
        } else
        {
            failHandshake();
        }
    }

    /**
     * Stores the params on the current session, where getPendingParams and startHandshake read
     * them.
     */
    void queueMessage(ConnectionParams connectionparams)
    {
        getCurrentState().setParams(connectionparams);
    }

    ConnectionParams getPendingParams()
    {
        return getCurrentState().getParams();
    }

    SessionCache getSender()
    {
        return connection.getSessionCache();
    }

    void setNegotiatedVersion(ProtocolVersion protocolversion)
    {
        negotiatedVersion = protocolversion;
    }

    void setKeyBlock(byte bytes[])
    {
        keyBlock = bytes;
    }

    byte[] getKeyBlock()
    {
        return keyBlock;
    }

    void setRandom(byte bytes[])
    {
        random = bytes;
    }

    byte[] getRandom()
    {
        return random;
    }

    ProtocolVersion getConnectionVersion()
    {
        return connection.getProtocolVersion();
    }

    ProtocolVersion getVersion()
    {
        return version;
    }

    void setVersion(ProtocolVersion protocolversion)
    {
        version = protocolversion;
    }

    /**
     * Copies the connection's enabled suites into a new array.
     */
    com.zalmerix.tls.cipher.CipherSuite[] getSupportedSuites()
    {
        Vector vector = connection.getEnabledCipherSuites();
        com.zalmerix.tls.cipher.CipherSuite suites[] = new com.zalmerix.tls.cipher.CipherSuite[vector.size()];
        vector.copyInto(suites);
        return suites;
    }

    void setPreMasterSecret(byte bytes[])
    {
        preMasterSecret = bytes;
    }

    void setCipherSuite(com.zalmerix.tls.cipher.CipherSuite suitedefinition)
    {
        cipherSuite = suitedefinition;
    }

    com.zalmerix.tls.cipher.CipherSuite getCipherSuite()
    {
        return cipherSuite;
    }

    void writeHandshake(SessionState session)
    {
        connection.setSessionState(session);
    }

    SessionState getCurrentState()
    {
        return (SessionState)connection.getSessionState();
    }

    CertificateManager getContext()
    {
        return context;
    }

    void setSessionId(byte bytes[])
    {
        sessionId = bytes;
    }

    void setAcceptedIssuers(Principal issuers[])
    {
        acceptedIssuers = issuers;
    }

    byte[] getSessionId()
    {
        return sessionId;
    }

    Principal[] getAcceptedIssuers()
    {
        return acceptedIssuers;
    }

    void setCertChain(Certificate certificates[])
    {
        certChain = certificates;
    }

    Certificate[] getCertChain()
    {
        return certChain;
    }

    /**
     * Returns the live array, so writes through it change what startHandshake sees.
     */
    boolean[] getFlags()
    {
        return flags;
    }

    void setFlags(boolean newFlags[])
    {
        flags = newFlags;
    }

    void sendAlert(int level, int description)
        throws IOException
    {
        Alert alert = new Alert(level, description);
        writeAlert(alert);
    }

    void failHandshake()
        throws IOException
    {
        Alert alert = new Alert(2, 40);
        writeAlert(alert);
    }

    void writeAlert(Alert alert)
        throws IOException
    {
        connection.sendAlert(alert);
    }

    void setState(HandshakeState newState)
    {
        state = newState;
    }

    void setMasterSecret(byte bytes[])
    {
        masterSecret = bytes;
    }

    public boolean isEncryptionActive()
    {
        return state instanceof HelloSentState;
    }

    /**
     * The expected value uses the server-side label or sender (computeVerifyData(false)); a
     * mismatch sends a fatal alert, and progress is marked only on a match.
     */
    private void verifyFinished(byte received[])
        throws IOException
    {
        byte expected[] = computeVerifyData(false);
        if(!Digest.isEqual(received, expected))
            sendAlert(2, 51);
        else
            progress.finishedVerified();
    }

    protected void clearHashes()
    {
        shaHash.reset();
        md5Hash.reset();
    }

    /**
     * Works on clones, so the running digests keep accumulating. TLS1 returns 12 PRF bytes over
     * the MD5 and SHA transcript digests with the finished label for the chosen side. SSL3 builds
     * each part as outer hash(masterSecret, pad2, inner hash(transcript, sender, masterSecret,
     * pad1)) and joins the 16-byte MD5 part and the 20-byte SHA part into 36 bytes. Other versions
     * send a fatal alert and return null.
     */
    byte[] computeVerifyData(boolean clientSide)
        throws IOException
    {
        byte md5Part[] = null;
        byte result[] = null;
        try
        {
            Digest md5 = (Digest)md5Hash.clone();
            Digest sha = (Digest)shaHash.clone();
            if(version.equals(ProtocolVersion.TLS1_VERSION))
            {
                byte label[];
                if(clientSide)
                    label = CLIENT_FINISHED_LABEL;
                else
                    label = SERVER_FINISHED_LABEL;
                result = ConnectionState.prf(masterSecret, label, md5.digest(), sha.digest(), 12);
            } else
            if(version.equals(ProtocolVersion.SSL3_VERSION))
            {
                byte sender[];
                if(clientSide)
                    sender = CLIENT_SENDER;
                else
                    sender = SERVER_SENDER;
                md5.update(sender);
                md5.update(masterSecret);
                md5.update(PAD_1_MD5);
                Digest md5Outer = Digest.getInstance("MD5");
                md5Outer.update(masterSecret);
                md5Outer.update(PAD_2_MD5);
                md5Outer.update(md5.digest());
                md5Part = md5Outer.digest();
                sha.update(sender);
                sha.update(masterSecret);
                sha.update(PAD_1_SHA);
                Digest shaOuter = Digest.getInstance("SHA");
                shaOuter.update(masterSecret);
                shaOuter.update(PAD_2_SHA);
                shaOuter.update(sha.digest());
                byte shaPart[] = shaOuter.digest();
                result = new byte[md5Part.length + shaPart.length];
                System.arraycopy(md5Part, 0, result, 0, md5Part.length);
                System.arraycopy(shaPart, 0, result, md5Part.length, shaPart.length);
            } else
            {
                throw new NoSuchAlgorithmException();
            }
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            DebugLog.logException(nosuchalgorithmexception);
            writeAlert(new Alert(2, 40));
        }
        return result;
    }

    /**
     * Returns the SHA digest of the transcript so far, leaving the running digest untouched.
     */
    protected byte[] getHandshakeHash()
    {
        Digest digest = (Digest)shaHash.clone();
        return digest.digest();
    }

    private void updateHashes(HandshakeMessage handshakemessage)
    {
        byte payload[] = handshakemessage.getPayload();
        // Messages of type 0 are kept out of the transcript in both directions.
        if(handshakemessage.getMessageType() != 0)
        {
            md5Hash.update(payload);
            shaHash.update(payload);
        }
    }

    /**
     * TLS1 uses computeSslVerifyData and SSL3 uses computeTlsVerifyData; any other version returns
     * null.
     */
    public byte[] getVerifyData()
        throws IOException
    {
        byte result[] = null;
        if(getVersion().equals(ProtocolVersion.TLS1_VERSION))
            result = computeSslVerifyData();
        if(getVersion().equals(ProtocolVersion.SSL3_VERSION))
            result = computeTlsVerifyData();
        return result;
    }

    /**
     * Joins the plain MD5 and SHA transcript digests into 36 bytes, without using masterSecret.
     */
    private byte[] computeSslVerifyData()
        throws IOException
    {
        Digest md5 = (Digest)md5Hash.clone();
        Digest sha = (Digest)shaHash.clone();
        byte md5Digest[] = md5.digest();
        byte shaDigest[] = sha.digest();
        byte result[] = new byte[md5Digest.length + shaDigest.length];
        System.arraycopy(md5Digest, 0, result, 0, md5Digest.length);
        System.arraycopy(shaDigest, 0, result, md5Digest.length, shaDigest.length);
        return result;
    }

    /**
     * Has the same two-part pad construction as the SSL3 branch of computeVerifyData but no sender
     * bytes; on a missing algorithm it sends a fatal alert and returns null.
     */
    private byte[] computeTlsVerifyData()
        throws IOException
    {
        byte result[] = null;
        try
        {
            Digest md5 = (Digest)md5Hash.clone();
            Digest sha = (Digest)shaHash.clone();
            md5.update(masterSecret);
            md5.update(PAD_1_MD5);
            Digest md5Outer = Digest.getInstance("MD5");
            md5Outer.update(masterSecret);
            md5Outer.update(PAD_2_MD5);
            md5Outer.update(md5.digest());
            byte md5Part[] = md5Outer.digest();
            sha.update(masterSecret);
            sha.update(PAD_1_SHA);
            Digest shaOuter = Digest.getInstance("SHA");
            shaOuter.update(masterSecret);
            shaOuter.update(PAD_2_SHA);
            shaOuter.update(sha.digest());
            byte shaPart[] = shaOuter.digest();
            result = new byte[md5Part.length + shaPart.length];
            System.arraycopy(md5Part, 0, result, 0, md5Part.length);
            System.arraycopy(shaPart, 0, result, md5Part.length, shaPart.length);
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            DebugLog.logException(nosuchalgorithmexception);
            writeAlert(new Alert(2, 40));
        }
        return result;
    }

}

/*
 * Drives the client side of an SSL3 or TLS1 handshake over a TlsConnection. start() creates the
 * ReadyState handler and the MD5 and SHA-1 transcript digests, and sendClientHello() moves to
 * ServerHelloState. Each received message is parsed, checked if it is a Finished, folded into both
 * digests and passed to the current HandshakeState, which calls back into the setters here, while
 * setHandler swaps the handler. The randoms, secrets and suite gathered this way feed
 * generateMasterSecret, createKeyBlock and the two change-cipher-spec methods, which install
 * record ciphers on the connection.
 */
package com.zalmerix.security.ssl.handshake;

import com.zalmerix.certificate.CertificateValidationException;
import com.zalmerix.keystore.CertificateKeyStore;
import com.zalmerix.keystore.SessionStore;
import com.zalmerix.crypto.Digest;
import com.zalmerix.crypto.PadConstants;
import com.zalmerix.c.keyblock.AlgorithmId;
import com.zalmerix.c.keyblock.CipherSuites;
import com.zalmerix.c.keyblock.KeyBlock;
import com.zalmerix.c.keyblock.KeyMaterialSource;
import com.zalmerix.c.keyblock.SecurityParameters;
import com.zalmerix.security.ssl.ChangeCipherSpec;
import com.zalmerix.security.ssl.CipherSpec;
import com.zalmerix.security.ssl.RecordWriter;
import com.zalmerix.c.e.alert.Alert;
import com.zalmerix.tls.ProtocolVersion;
import com.zalmerix.tls.ProtocolVersions;
import com.zalmerix.keystore.SessionId;
import com.zalmerix.keystore.tls.TlsSession;
import com.zalmerix.tls.TlsConnection;
import com.pelvaro.zalmerix.certificate.Certificate;
import com.pelvaro.zalmerix.debug.DebugLog;
import com.pelvaro.sdk.security.exceptions.SslException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Vector;

public class ClientHandshake
    implements ProtocolVersions, PadConstants, KeyMaterialSource
{
    /**
     * Null until start(); its handleMessage receives every parsed server message.
     */
    private HandshakeState state;
    private ProtocolVersion remoteVersion;
    private ProtocolVersion localVersion;
    private Digest sha1Hash;
    private Digest md5Hash;
    /**
     * Holds the bytes of a message that has not fully arrived, kept between receive calls.
     */
    private com.zalmerix.security.ssl.handshake.MarkableInputStream inputBuffer;
    private byte serverRandom[];
    private byte clientRandom[];
    private byte premasterSecret[];
    private byte masterSecret[];
    private SecurityParameters securityParameters;
    /**
     * The connection being negotiated; it supplies the record reader and writer, active suites,
     * session cache and session state.
     */
    private TlsConnection session;
    private byte certificateTypes[];
    private Certificate acceptableCertificates[];
    private CertificateKeyStore keyStore;
    private Principal certificateAuthorities[];
    /**
     * flags[0] asks the next ClientHello to offer only three fixed RSA suites; sendClientHello
     * then clears it and sets flags[1].
     */
    private boolean flags[];
    public static final int STATE_NONE = 0;
    public static final int STATE_PENDING = 1;

    public ClientHandshake(TlsConnection newSession, CertificateKeyStore keyStore)
    {
        state = null;
        inputBuffer = new com.zalmerix.security.ssl.handshake.MarkableInputStream(new byte[0]);
        serverRandom = null;
        clientRandom = null;
        premasterSecret = null;
        masterSecret = null;
        // Starts as the null suite until setCipherSuite records the server's choice; parse reads
        // its key exchange kind.
        securityParameters = CipherSuites.NULL_SUITE;
        flags = new boolean[2];
        session = newSession;
        this.keyStore = keyStore;
        // Both versions start at the connection's current version and later change only through
        // setVersion and setRemoteVersion.
        localVersion = newSession.getProtocolVersion();
        remoteVersion = newSession.getProtocolVersion();
        flags[1] = flags[0] = false;
    }

    public void start()
    {
        // Acts only while no handler is set; existing digests are reset rather than recreated, and
        // a missing algorithm is only logged.
        if(state == null)
        {
            state = new ReadyState(this);
            try
            {
                if(md5Hash == null)
                    md5Hash = Digest.getInstance("MD5");
                else
                    md5Hash.reset();
                if(sha1Hash == null)
                    sha1Hash = Digest.getInstance("SHA");
                else
                    sha1Hash.reset();
            }
            catch(NoSuchAlgorithmException e)
            {
                DebugLog.logTerminalException(e);
            }
        }
    }

    public void sendClientHello()
        throws IOException
    {
        // Must follow start(); a second call, or a call while any other handler is set, throws.
        if(!(state instanceof ReadyState))
        {
            System.out.println("!(state instanceof ReadyState)");
            throw new IllegalStateException();
        }
        // Switched before sending so that the server's reply is handled by ServerHelloState.
        state = new ServerHelloState(this);
        SecurityParameters ciphers[] = getSupportedSuites();
        TlsSession sessionState = getSessionState();
        SessionId sessionId = sessionState.getSessionId();
        // A non-empty cached id is checked before reuse: its suite must still be active, and for a
        // version 2 hello both this handshake and the connection adopt the cached key block's
        // version.
        if(!sessionId.isEmpty())
            try
            {
                SecurityParameters cs = AlgorithmId.findSuite(sessionState.getCipherSuiteCode());
                if(!session.getActiveSuites().contains(cs))
                    throw new NoSuchAlgorithmException();
                if(remoteVersion.getV2Hello())
                {
                    ProtocolVersion pv = sessionState.getKeyBlock().getProtocolVersion();
                    setRemoteVersion(pv);
                    session.setProtocolVersion(pv);
                }
            }
            catch(NoSuchAlgorithmException e)
            {
                // An unusable cached session is evicted and replaced by one with a new SessionId,
                // so the hello below carries the replacement's id.
                DebugLog.logTerminalException(e);
                getSessionStore().remove(sessionState.getPeer());
                setSession(new TlsSession(sessionState.getPeer(), getSessionStore(), new SessionId()));
            }
        if(remoteVersion.getV2Hello())
        {
            // clientRandom is read back from the hello's ClientHello conversion, so the randoms
            // later used for keys match what the version 2 hello sent.
            V2ClientHello hm = new V2ClientHello(getSessionId(), ciphers, remoteVersion, new Random(16).getBytes());
            clientRandom = hm.toClientHello().getRandom().getBytes();
            sendMessage(hm);
        } else
        if(flags[0])
        {
            flags[0] = false;
            flags[1] = true;
            // On the retry path only these three RSA suites are offered, whatever the active list
            // holds.
            SecurityParameters strongCipherSuites[] = {
                CipherSuites.RSA_RC4_128_MD5, CipherSuites.RSA_RC4_128_SHA, CipherSuites.RSA_3DES_EDE_CBC_SHA
            };
            ClientHello hm = new ClientHello(getSessionId(), strongCipherSuites, remoteVersion, new Random());
            clientRandom = hm.getRandom().getBytes();
            sendMessage(hm);
        } else
        {
            // The default path offers every active suite returned by getSupportedSuites.
            ClientHello hm = new ClientHello(getSessionId(), ciphers, remoteVersion, new Random());
            clientRandom = hm.getRandom().getBytes();
            sendMessage(hm);
        }
    }

    public void receiveChangeCipherSpec()
        throws IOException
    {
        try
        {
            // Keys are derived from the block stored by createKeyBlock or by a resumed session;
            // the read side gets its cipher and MAC here.
            KeyBlock kb = getSessionState().getKeyBlock();
            kb.deriveKeys(clientRandom, serverRandom, true);
            CipherSpec cipherSpec = new CipherSpec(kb.createReadCipher(), kb.getReadMac());
            session.getRecordReader().setCipherSpec(cipherSpec);
            // The connection's record version is set to localVersion together with the new read
            // cipher.
            session.setProtocolVersion(localVersion);
        }
        catch(NoSuchAlgorithmException e)
        {
            DebugLog.logTerminalException(e);
            // Any derivation failure ends in the same fatal alert that sendHandshakeFailure sends.
            sendAlert(new Alert(Alert.LEVEL_FATAL, 40));
        }
        catch(InvalidKeyException e)
        {
            DebugLog.logTerminalException(e);
            sendAlert(new Alert(Alert.LEVEL_FATAL, 40));
        }
    }

    public void sendChangeCipherSpec()
        throws IOException
    {
        RecordWriter writer = session.getRecordWriter();
        // The ChangeCipherSpec record must go out before the new write cipher is installed,
        // because it is written under the current cipher; records written after it use the new
        // keys.
        writer.write(new ChangeCipherSpec());
        session.setProtocolVersion(localVersion);
        try
        {
            KeyBlock kb = getSessionState().getKeyBlock();
            kb.deriveKeys(clientRandom, serverRandom, true);
            writer.setCipherSpec(new CipherSpec(kb.createWriteCipher(), kb.getWriteMac()));
        }
        catch(NoSuchAlgorithmException e)
        {
            DebugLog.logTerminalException(e);
            sendAlert(new Alert(Alert.LEVEL_FATAL, 40));
        }
        catch(InvalidKeyException e)
        {
            DebugLog.logTerminalException(e);
            sendAlert(new Alert(Alert.LEVEL_FATAL, 40));
        }
    }

    void createKeyBlock()
        throws IOException
    {
        try
        {
            // Needs masterSecret, both randoms and the negotiated suite in place; storing the
            // block on the session lets both change-cipher-spec methods and later resumptions
            // reach it.
            KeyBlock kb = new KeyBlock(securityParameters, masterSecret, clientRandom, serverRandom, localVersion, true);
            getSessionState().setKeyBlock(kb);
        }
        catch(NoSuchAlgorithmException e)
        {
            DebugLog.logTerminalException(e);
            sendAlert(new Alert(Alert.LEVEL_FATAL, 40));
        }
    }

    public void receive(byte buffer[], int bytesToUse)
        throws IOException
    {
        // Wraps only the first bytesToUse bytes of buffer.
        com.zalmerix.security.ssl.handshake.MarkableInputStream input = new com.zalmerix.security.ssl.handshake.MarkableInputStream(buffer, 0, bytesToUse);
        // Leftover bytes from an earlier call are joined with the new ones; 30 kept bytes and 80
        // new ones give a 110-byte buffer that is parsed from its start.
        if(inputBuffer.available() > 0)
        {
            HandshakeMessage message;
            try
            {
                int firstCount = inputBuffer.available();
                int secondCount = input.available();
                byte jointBuffer[] = new byte[firstCount + secondCount];
                inputBuffer.read(jointBuffer, 0, firstCount);
                input.read(jointBuffer, firstCount, secondCount);
                inputBuffer = new com.zalmerix.security.ssl.handshake.MarkableInputStream(jointBuffer);
                message = HandshakeMessage.parse(inputBuffer, securityParameters, localVersion);
            }
            catch(IOException e)
            {
                DebugLog.logException(e);
                // A new stream's mark is its start, so reset keeps the whole joined buffer for the
                // next call.
                inputBuffer.reset();
                return;
            }
            catch(IllegalArgumentException e)
            {
                DebugLog.logTerminalException(e);
                // Unknown or unsupported message types are fatal and discard everything buffered.
                sendAlert(new Alert(Alert.LEVEL_FATAL, 40));
                inputBuffer = new com.zalmerix.security.ssl.handshake.MarkableInputStream(new byte[0]);
                return;
            }
            handleMessage(message);
            // The loop below continues with whatever the joined buffer still holds after the first
            // message.
            input = inputBuffer;
        }
        do
        {
            if(input.available() <= 0)
                break;
            // Marking each message's start lets a short read rewind to it.
            input.markCurrent();
            HandshakeMessage message;
            try
            {
                message = HandshakeMessage.parse(input, securityParameters, localVersion);
            }
            catch(IOException e)
            {
                // incomplete message: keep the rest for the next call
                DebugLog.logException(e);
                input.reset();
                inputBuffer = input;
                return;
            }
            catch(IllegalArgumentException e)
            {
                DebugLog.logTerminalException(e);
                sendAlert(new Alert(Alert.LEVEL_FATAL, 40));
                inputBuffer = new com.zalmerix.security.ssl.handshake.MarkableInputStream(new byte[0]);
                return;
            }
            handleMessage(message);
        } while(true);
    }

    public void receiveHandshake(byte data[])
        throws IOException
    {
        HandshakeMessage message;
        try
        {
            // Only a version 2 ClientHello is accepted here; any other first byte is logged and
            // ignored without an alert.
            message = HandshakeMessage.parse(data, session.getActiveSuites());
        }
        catch(IllegalArgumentException e)
        {
            DebugLog.logException(e);
            return;
        }
        handleMessage(message);
    }

    private void handleMessage(HandshakeMessage message)
        throws IOException
    {
        // When the connection reports TLS1 but this client is set to SSL3, the connection is moved
        // back to SSL3 before handling.
        if((new ProtocolVersion("TLS1")).equals(getNegotiatedVersion()) && (new ProtocolVersion("SSL3")).equals(getLocalVersion()))
            session.setProtocolVersion(getLocalVersion());
        // Finished is checked against the transcript before it is hashed in, because the server's
        // verify data covers only the messages before it.
        if(message.getHandshakeType() == HandshakeType.FINISHED)
            verifyFinished(((Finished)message).getVerifyData());
        updateHashes(message);
        try
        {
            // Validation and SSL exceptions propagate to the caller; any other failure in the
            // handler becomes a fatal handshake-failure alert.
            state.handleMessage(message);
        }
        catch(CertificateValidationException | SslException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            DebugLog.logTerminalException(e);
            sendHandshakeFailure();
        }
    }

    boolean isRenegotiating()
    {
        return session.isRenegotiating();
    }

    byte[] md5Digest()
    {
        try
        {
            // Digests a clone, so the running transcript keeps accumulating.
            return ((Digest)md5Hash.clone()).digest();
        }
        catch(CloneNotSupportedException e)
        {
            DebugLog.logTerminalException(e);
        }
        return null;
    }

    byte[] getHandshakeHash()
    {
        try
        {
            // Returns the SHA-1 part of the transcript, again taken from a clone.
            return ((Digest)sha1Hash.clone()).digest();
        }
        catch(CloneNotSupportedException e)
        {
            DebugLog.logTerminalException(e);
        }
        return null;
    }

    void setSessionId(SessionId parameters)
    {
        getSessionState().setSessionId(parameters);
    }

    SessionId getSessionId()
    {
        return getSessionState().getSessionId();
    }

    SessionStore getSessionStore()
    {
        return session.getSessionCache();
    }

    ProtocolVersion getRemoteVersion()
    {
        return remoteVersion;
    }

    void setRemoteVersion(ProtocolVersion pv)
    {
        remoteVersion = pv;
    }

    void setClientRandom(byte data[])
    {
        clientRandom = data;
    }

    byte[] getClientRandom()
    {
        return clientRandom;
    }

    void setServerRandom(byte data[])
    {
        serverRandom = data;
    }

    byte[] getServerRandom()
    {
        return serverRandom;
    }

    ProtocolVersion getNegotiatedVersion()
    {
        return session.getProtocolVersion();
    }

    ProtocolVersion getLocalVersion()
    {
        return localVersion;
    }

    void setVersion(ProtocolVersion pv)
    {
        localVersion = pv;
    }

    SecurityParameters[] getSupportedSuites()
    {
        // Copies the connection's active suite list into an array, so a hello reflects the list as
        // it stands at call time.
        Vector list = session.getActiveSuites();
        SecurityParameters ids[] = new SecurityParameters[list.size()];
        list.copyInto(ids);
        return ids;
    }

    void setPreMasterSecret(byte data[])
    {
        premasterSecret = data;
    }

    void setCipherSuite(SecurityParameters ps)
    {
        securityParameters = ps;
    }

    SecurityParameters getSecurityParameters()
    {
        return securityParameters;
    }

    void setSession(TlsSession ss)
    {
        session.setSessionState(ss);
    }

    TlsSession getSessionState()
    {
        return session.getSessionState();
    }

    CertificateKeyStore getKeyStore()
    {
        return keyStore;
    }

    void setCertificateTypes(byte buffer[])
    {
        certificateTypes = buffer;
    }

    void setAuthorities(Principal auth[])
    {
        certificateAuthorities = auth;
    }

    byte[] getCertificateTypes()
    {
        return certificateTypes;
    }

    Principal[] getCertificateAuthorities()
    {
        return certificateAuthorities;
    }

    void setAcceptableCertificates(Certificate certChain[])
    {
        acceptableCertificates = certChain;
    }

    Certificate[] getClientCertificateChain()
    {
        // The chain chosen by CertificateRequestMessage.process, or null when none matched.
        return acceptableCertificates;
    }

    boolean[] getFlags()
    {
        return flags;
    }

    void setFlags(boolean flags[])
    {
        this.flags = flags;
    }

    private void verifyFinished(byte finishedData[])
        throws IOException
    {
        // computeVerifyData(false) selects the server label or sender; on a mismatch, fatal alert
        // 51 goes out before the exception, which leaves handleMessage before the hashes change.
        if(!Digest.isEqual(finishedData, computeVerifyData(false)))
        {
            sendAlert(new Alert(Alert.LEVEL_FATAL, 51));
            throw new IOException("Finished message verification failed");
        }
    }

    void enableCipher()
    {
        // Marks the connection secure and the session established, then empties the transcripts so
        // a later handshake starts fresh.
        session.setSecure(true);
        getSessionState().setEstablished(true);
        resetHashes();
    }

    void resetHashes()
    {
        // Requires start() to have created both digests.
        sha1Hash.reset();
        md5Hash.reset();
    }

    void sendAlert(int level, int description)
        throws IOException
    {
        sendAlert(new Alert(level, description));
    }

    void sendHandshakeFailure()
        throws IOException
    {
        sendAlert(new Alert(Alert.LEVEL_FATAL, 40));
    }

    void sendAlert(Alert alert)
        throws IOException
    {
        session.sendAlert(alert);
    }

    void setHandler(HandshakeState state)
    {
        this.state = state;
    }

    void setMasterSecret(byte value[])
    {
        masterSecret = value;
    }

    void generateMasterSecret()
        throws IOException
    {
        try
        {
            // Both branches produce 48 bytes from the premaster secret and the two randoms; any
            // other version sends a fatal alert and leaves masterSecret unchanged.
            if(localVersion.equals(ProtocolVersions.TLS1))
                masterSecret = KeyBlock.tlsPrf(premasterSecret, PadConstants.MASTER_SECRET_LABEL, clientRandom, serverRandom, 48);
            else
            if(localVersion.equals(ProtocolVersions.SSL3))
                masterSecret = KeyBlock.ssl3Prf(premasterSecret, clientRandom, serverRandom, 48);
            else
                throw new NoSuchAlgorithmException();
        }
        catch(NoSuchAlgorithmException e)
        {
            DebugLog.logTerminalException(e);
            sendAlert(new Alert(Alert.LEVEL_FATAL, 40));
        }
    }

    byte[] computeVerifyData(boolean isClient)
        throws IOException
    {
        byte finishedArray[] = null;
        Digest md5 = null;
        Digest sha1 = null;
        try
        {
            // Working on clones keeps the running digests usable after the digest calls below.
            md5 = (Digest)md5Hash.clone();
            sha1 = (Digest)sha1Hash.clone();
            if(localVersion.equals(ProtocolVersions.TLS1))
            {
                byte label[] = null;
                if(isClient)
                    label = PadConstants.CLIENT_FINISHED_LABEL;
                else
                    label = PadConstants.SERVER_FINISHED_LABEL;
                // For TLS, the result is 12 bytes from the PRF over the master secret, with the
                // MD5 and SHA-1 transcript digests as the seed parts.
                finishedArray = KeyBlock.tlsPrf(masterSecret, label, md5.digest(), sha1.digest(), 12);
            } else
            if(localVersion.equals(ProtocolVersions.SSL3))
            {
                byte senderLabel[];
                if(isClient)
                    senderLabel = PadConstants.SSL3_CLIENT_SENDER;
                else
                    senderLabel = PadConstants.SSL3_SERVER_SENDER;
                // For SSL3, each hash runs over the transcript, the sender and the master secret
                // with the inner pad, and then a fresh hash wraps the master secret, the outer pad
                // and that result; 16 MD5 bytes plus 20 SHA-1 bytes give 36.
                md5.update(senderLabel);
                md5.update(masterSecret);
                md5.update(PadConstants.MD5_INNER_PAD);
                Digest md5Input = Digest.getInstance("MD5");
                md5Input.update(masterSecret);
                md5Input.update(PadConstants.MD5_OUTER_PAD);
                md5Input.update(md5.digest());
                byte md5Array[] = md5Input.digest();
                sha1.update(senderLabel);
                sha1.update(masterSecret);
                sha1.update(PadConstants.SHA_INNER_PAD);
                Digest sha1Input = Digest.getInstance("SHA");
                sha1Input.update(masterSecret);
                sha1Input.update(PadConstants.SHA_OUTER_PAD);
                sha1Input.update(sha1.digest());
                byte sha1Array[] = sha1Input.digest();
                finishedArray = new byte[md5Array.length + sha1Array.length];
                System.arraycopy(md5Array, 0, finishedArray, 0, md5Array.length);
                System.arraycopy(sha1Array, 0, finishedArray, md5Array.length, sha1Array.length);
            } else
                throw new NoSuchAlgorithmException();
        }
        catch(NoSuchAlgorithmException e)
        {
            DebugLog.logTerminalException(e);
            sendAlert(new Alert(Alert.LEVEL_FATAL, 40));
        }
        catch(CloneNotSupportedException e)
        {
            DebugLog.logTerminalException(e);
            sendAlert(new Alert(Alert.LEVEL_FATAL, 40));
        }
        // Null when an alert was sent instead.
        return finishedArray;
    }

    void sendMessage(HandshakeMessage message)
        throws IOException
    {
        // Every outgoing message enters both transcripts before it is written, in the same order
        // as received ones.
        updateHashes(message);
        session.getRecordWriter().write(message);
    }

    void updateHashes(HandshakeMessage message)
    {
        byte data[] = message.getData();
        // HelloRequest messages stay out of the transcript; all others are hashed with the header
        // bytes that getData produces.
        if(message.getHandshakeType() != HandshakeType.HELLO_REQUEST)
        {
            md5Hash.update(data);
            sha1Hash.update(data);
        }
    }

    public byte[] getVerifyData()
        throws IOException
    {
        byte hash[] = null;
        // TLS gives the raw MD5 and SHA-1 digests concatenated, and SSL3 wraps them with the
        // master secret and pads; any other version returns null.
        if(getLocalVersion().equals(ProtocolVersions.TLS1))
            hash = tlsHandshakeHash();
        if(getLocalVersion().equals(ProtocolVersions.SSL3))
            hash = ssl3HandshakeHash();
        return hash;
    }

    private byte[] tlsHandshakeHash()
        throws IOException
    {
        byte finishedArray[] = null;
        Digest md5 = null;
        Digest sha1 = null;
        try
        {
            md5 = (Digest)md5Hash.clone();
            sha1 = (Digest)sha1Hash.clone();
            byte md5Array[] = md5.digest();
            byte sha1Array[] = sha1.digest();
            // The result is 36 bytes: 16 MD5 bytes followed by 20 SHA-1 bytes.
            finishedArray = new byte[md5Array.length + sha1Array.length];
            System.arraycopy(md5Array, 0, finishedArray, 0, md5Array.length);
            System.arraycopy(sha1Array, 0, finishedArray, md5Array.length, sha1Array.length);
        }
        catch(CloneNotSupportedException e)
        {
            DebugLog.logTerminalException(e);
            sendAlert(new Alert(Alert.LEVEL_FATAL, 40));
        }
        return finishedArray;
    }

    private byte[] ssl3HandshakeHash()
        throws IOException
    {
        byte finishedArray[] = null;
        Digest md5 = null;
        Digest sha1 = null;
        try
        {
            md5 = (Digest)md5Hash.clone();
            sha1 = (Digest)sha1Hash.clone();
            // Uses the same pad construction as the SSL3 branch of computeVerifyData, but with no
            // sender label.
            md5.update(masterSecret);
            md5.update(PadConstants.MD5_INNER_PAD);
            Digest md5Input = Digest.getInstance("MD5");
            md5Input.update(masterSecret);
            md5Input.update(PadConstants.MD5_OUTER_PAD);
            md5Input.update(md5.digest());
            byte md5Array[] = md5Input.digest();
            sha1.update(masterSecret);
            sha1.update(PadConstants.SHA_INNER_PAD);
            Digest sha1Input = Digest.getInstance("SHA");
            sha1Input.update(masterSecret);
            sha1Input.update(PadConstants.SHA_OUTER_PAD);
            sha1Input.update(sha1.digest());
            byte sha1Array[] = sha1Input.digest();
            finishedArray = new byte[md5Array.length + sha1Array.length];
            System.arraycopy(md5Array, 0, finishedArray, 0, md5Array.length);
            System.arraycopy(sha1Array, 0, finishedArray, md5Array.length, sha1Array.length);
        }
        catch(NoSuchAlgorithmException e)
        {
            DebugLog.logTerminalException(e);
            sendAlert(new Alert(Alert.LEVEL_FATAL, 40));
        }
        catch(CloneNotSupportedException e)
        {
            DebugLog.logTerminalException(e);
            sendAlert(new Alert(Alert.LEVEL_FATAL, 40));
        }
        return finishedArray;
    }
}

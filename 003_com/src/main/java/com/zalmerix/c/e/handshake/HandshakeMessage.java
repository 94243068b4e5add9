/*
 * Subclasses write their body after a 4-byte header reserved by allocate, and getPayload fills in
 * the type byte and a 24-bit body length and caches the bytes. parse reads one message, a type
 * byte and a 24-bit-length body, builds the subclass for that type from the body alone, and stores
 * the re-encoded header and body as the cached form. Because of that cache, a received message's
 * payload for transcript hashing is its bytes as received.
 */
package com.zalmerix.c.e.handshake;

import com.zalmerix.tls.cipher.CipherSuite;
import com.zalmerix.tls.cipher.CipherSuiteConstants;
import com.zalmerix.tls.connection.ProtocolVersion;
import com.zalmerix.tls.record.DataCodec;
import com.zalmerix.tls.record.RecordMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class of the handshake messages; {@link #parse} reads one from a stream
 * and keeps its encoded form.
 */
abstract class HandshakeMessage
    implements RecordMessage, CipherSuiteConstants
{

    protected static final int HELLO_REQUEST = 0;
    protected static final int CLIENT_HELLO = 1;
    protected static final int SERVER_HELLO = 2;
    protected static final int CERTIFICATE = 11;
    protected static final int SERVER_KEY_EXCHANGE = 12;
    protected static final int CERTIFICATE_REQUEST = 13;
    protected static final int SERVER_HELLO_DONE = 14;
    protected static final int CERTIFICATE_VERIFY = 15;
    protected static final int CLIENT_KEY_EXCHANGE = 16;
    protected static final int FINISHED = 20;
    protected static final int VALUE_ZERO = 0;
    protected static final int VALUE_ONE = 1;
    protected static final int VALUE_FOUR = 4;
    protected ByteArrayOutputStream body;
    /**
     * Once set, getPayload returns it as is; parse sets it for received messages and getPayload
     * for built ones.
     */
    private byte encoded[];

    public int getType()
    {
        return 22;
    }

    /**
     * Builds the body on first use, writes the type over header byte 0 and the body length into
     * bytes 1 to 3. For a 10-byte body the stream holds 14 bytes, so the length written is 14 - 4
     * = 10. getType returns 22 in this class, so the length is written unless a subclass overrides
     * it.
     */
    public byte[] getPayload()
    {
        if(encoded != null)
            return encoded;
        if(body == null)
            encodeBody();
        byte bytes[] = body.toByteArray();
        bytes[0] = (byte)getMessageType();
        if(getType() != 0)
            System.arraycopy(DataCodec.encodeUint24(body.size() - 4), 0, bytes, 1, 3);
        encoded = bytes;
        return bytes;
    }

    /**
     * Returns the encoded size including the 4-byte header, building the body first if needed.
     */
    public int getVersion()
    {
        if(body == null)
            encodeBody();
        return body.size();
    }

    /**
     * The four zero bytes hold the header's place until getPayload fills it; write(byte[]) is
     * inherited from OutputStream, which declares IOException.
     */
    protected void allocate(int size)
    {
        try
        {
            body = new ByteArrayOutputStream(size + 4);
            byte header[] = {
                0, 0, 0, 0
            };
            body.write(header);
        }
        catch(IOException ioexception) { }
    }

    abstract int getMessageType();

    abstract void encodeBody();

    HandshakeMessage()
    {
        body = null;
        encoded = null;
    }

    /**
     * Returns null on an IOException, such as a stream that ends early. An unknown type and types
     * 1, 12 and 15 throw IllegalArgumentException, and type 16 is accepted only for key exchange
     * types 6, 7 or 8. Each subclass reads from a stream over its own body only, so it cannot read
     * past the message.
     */
    static HandshakeMessage parse(InputStream inputstream, CipherSuite suitedefinition, ProtocolVersion protocolversion)
        throws IllegalArgumentException
    {
        try
        {
            int messageType = inputstream.read();
            byte messageBody[] = DataCodec.readVector24(inputstream);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(messageBody);
            int keyExchangeType = suitedefinition.getKeyExchangeType();
            Object message;
            switch(messageType)
            {
            default:
                throw new IllegalArgumentException();

            case 0: // '\0'
                message = new HelloRequestMessage(bytearrayinputstream);
                break;

            case 1: // '\001'
                throw new IllegalArgumentException("Server Not Supported");

            case 2: // '\002'
                message = new ServerHelloMessage(bytearrayinputstream);
                break;

            case 11: // '\013'
                message = new CertificateMessage(bytearrayinputstream);
                break;

            case 12: // '\f'
                throw new IllegalArgumentException("Key exchange Not Supported");

            case 13: // '\r'
                message = new CertificateRequestMessage(bytearrayinputstream);
                break;

            case 14: // '\016'
                message = new ServerHelloDoneMessage();
                break;

            case 15: // '\017'
                throw new IllegalArgumentException("Server Not Supported");

            case 16: // '\020'
                if(keyExchangeType == 6 || keyExchangeType == 7 || keyExchangeType == 8)
                    message = new ClientKeyExchangeMessage(bytearrayinputstream, protocolversion);
                else
                    throw new IllegalArgumentException("Key Exchange Method Not Supported");
                break;

            case 20: // '\024'
                message = new FinishedMessage(bytearrayinputstream, protocolversion);
                break;
            }
            // The stored form repeats the type byte and the length-prefixed body.
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(messageBody.length + 4);
            bytearrayoutputstream.write(messageType);
            DataCodec.writeVector24(messageBody, bytearrayoutputstream);
            ((HandshakeMessage) (message)).encoded = bytearrayoutputstream.toByteArray();
            return ((HandshakeMessage) (message));
        }
        catch(IOException ioexception) { }
        return null;
    }

}

/*
 * Base for handshake messages: subclasses write their body after a header placeholder, and getData
 * fills in the type byte and the 24-bit body length and caches the result. The static parse
 * methods pick a subclass from the type byte, build it from the body, and attach the received
 * bytes as its cached encoding, so transcripts hash exactly what arrived.
 */
package com.zalmerix.security.ssl.handshake;

import com.zalmerix.c.keyblock.KeyMaterialSource;
import com.zalmerix.c.keyblock.SecurityParameters;
import com.zalmerix.security.ssl.Codec;
import com.zalmerix.security.ssl.ProtocolRecord;
import com.zalmerix.tls.ProtocolVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

abstract class HandshakeMessage
    implements ProtocolRecord, HandshakeType, KeyMaterialSource
{
    protected ByteArrayOutputStream out;
    private byte encoded[];

    public int getType()
    {
        // 22 is the record content type for handshake messages.
        return 22;
    }

    public byte[] getData()
    {
        // Once a message has been built or received, the same bytes are always returned.
        if(encoded != null)
            return encoded;
        if(out == null)
            writeBody();
        byte result[] = out.toByteArray();
        result[0] = (byte)getHandshakeType();
        // Bytes 1 to 3 get the body length only when getType is nonzero; a 10-byte body after
        // setLength leaves 14 bytes and a length field of 10.
        if(getType() != 0)
            System.arraycopy(Codec.encodeUint24(out.size() - 4), 0, result, 1, 3);
        encoded = result;
        return result;
    }

    public int getLength()
    {
        // The size includes the header placeholder.
        if(out == null)
            writeBody();
        return out.size();
    }

    protected void setCapacity(int length)
    {
        try
        {
            // Reserves a single placeholder byte, which getData overwrites with the handshake
            // type.
            out = new ByteArrayOutputStream(length + 1);
            byte h[] = {
                0
            };
            out.write(h);
        }
        catch(IOException e) { }
    }

    protected void setLength(int length)
    {
        try
        {
            // Writes four placeholder bytes for the type and the 24-bit length, which getData
            // fills in; the argument only sizes the buffer.
            out = new ByteArrayOutputStream(length + 4);
            byte h[] = {
                0, 0, 0, 0
            };
            out.write(h);
        }
        catch(IOException e) { }
    }

    abstract int getHandshakeType();

    abstract void writeBody();

    HandshakeMessage()
    {
        out = null;
        encoded = null;
    }

    static HandshakeMessage parse(InputStream in, SecurityParameters securityParameters, ProtocolVersion version)
        throws IllegalArgumentException, IOException
    {
        HandshakeMessage message = null;
        int type = in.read();
        byte data[] = Codec.readVector24(in);
        // The body is parsed from its own stream, so a subclass cannot read into the next message.
        ByteArrayInputStream bodyStream = new ByteArrayInputStream(data);
        int key = 0;
        // Only the CLIENT_KEY_EXCHANGE case uses the key exchange kind.
        key = securityParameters.getKeyExchangeKind();
        switch(type)
        {
        case HELLO_REQUEST:
            // Message types this client does not accept raise IllegalArgumentException, which
            // receive turns into a fatal alert.
            throw new IllegalArgumentException("Server sent Hello Request (Not Supported)");

        case CLIENT_HELLO:
            throw new IllegalArgumentException("Server Not Supported");

        case SERVER_HELLO:
            message = new ServerHello(bodyStream);
            break;

        case CERTIFICATE:
            message = new CertificateMessage(bodyStream);
            break;

        case CERTIFICATE_REQUEST:
            message = new CertificateRequestMessage(bodyStream);
            break;

        case SERVER_HELLO_DONE:
            message = new ServerHelloDone();
            break;

        case CLIENT_KEY_EXCHANGE:
            if(key == KIND_RSA_ALT || key == KIND_RSA_EXPORT512 || key == KIND_RSA_EXPORT1024)
                message = new ClientKeyExchange(bodyStream, version);
            else
                throw new IllegalArgumentException("Key Exchange Method Not Supported");
            break;

        case FINISHED:
            message = new Finished(bodyStream, version);
            break;

        case SERVER_KEY_EXCHANGE:
            throw new IllegalArgumentException("Key exchange Not Supported");

        case CERTIFICATE_VERIFY:
            throw new IllegalArgumentException("Server Not Supported");

        default:
            throw new IllegalArgumentException();
        }
        // Re-encodes the type, the 24-bit length and the body; data.length + 4 sizes the buffer
        // exactly.
        ByteArrayOutputStream encoded = new ByteArrayOutputStream(data.length + 4);
        encoded.write(type);
        Codec.writeVector24(data, encoded);
        message.encoded = encoded.toByteArray();
        return message;
    }

    static HandshakeMessage parse(byte data[], Vector preferredSuites)
        throws IllegalArgumentException, IOException
    {
        HandshakeMessage message = null;
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        // Only a first byte of 1 yields a message; every other value throws.
        switch(input.read())
        {
        case 1: // '\001'
            message = new V2ClientHello(input, preferredSuites);
            // The cached encoding is the whole input, type byte included.
            message.encoded = data;
            break;

        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        default:
            throw new IllegalArgumentException();
        }
        return message;
    }
}

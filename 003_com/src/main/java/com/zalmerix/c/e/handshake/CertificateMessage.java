/*
 * Carries a certificate chain as a handshake message, built either from given Certificate objects
 * for sending or from an incoming message body. Parsing reads a 24-bit total length, then reads
 * 24-bit-length-prefixed certificate encodings until the bytes consumed reach that total. Encoding
 * writes each certificate the same way into a temporary buffer, then writes that buffer as one
 * outer 24-bit vector after the 4-byte header that allocate reserves.
 */
package com.zalmerix.c.e.handshake;

import com.zalmerix.tls.record.DataCodec;
import com.pelvaro.zalmerix.certificate.Certificate;
import com.pelvaro.zalmerix.certificate.CertificateParseException;
import com.pelvaro.sdk.security.exceptions.SslCryptographyKeyLengthException;
import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.exceptions.SslInvalidCertificateException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class CertificateMessage extends HandshakeMessage
{

    /**
     * Holds null when the sending constructor is given null; encodeBody then writes an empty list.
     */
    private Certificate certificates[];

    CertificateMessage(Certificate certs[])
    {
        certificates = certs;
    }

    CertificateMessage(InputStream inputstream)
        throws IOException
    {
        Vector vector = new Vector();
        int totalLength = DataCodec.readUint24(inputstream);
        for(int offset = 0; offset < totalLength;)
        {
            byte encoded[] = DataCodec.readVector24(inputstream);
            // Each entry costs its 3-byte length prefix plus its data, so a 500-byte certificate
            // advances offset by 503; the loop ends once offset reaches or passes totalLength.
            offset += 3 + encoded.length;
            try
            {
                vector.addElement(Certificate.parse(encoded));
            }
            catch(CertificateParseException certificateparseexception)
            {
                // A certificate that cannot be parsed ends the whole message parse, with the parse
                // exception kept as the wrapped cause.
                SslException sslexception = new SslInvalidCertificateException(7);
                sslexception.setWrappedException(certificateparseexception);
                throw sslexception;
            }
            catch(IllegalStateException illegalstateexception)
            {
                // An IllegalStateException from Certificate.parse is reported as a key length
                // failure, carrying its message and cause.
                SslException sslexception1 = new SslCryptographyKeyLengthException(illegalstateexception.getMessage());
                sslexception1.setWrappedException(illegalstateexception);
                throw sslexception1;
            }
        }

        certificates = new Certificate[vector.size()];
        vector.copyInto(certificates);
    }

    void encodeBody()
    {
        // A null chain encodes as a 24-bit length of zero, that is, an empty certificate list.
        if(certificates == null)
        {
            allocate(3);
            body.write(0);
            body.write(0);
            body.write(0);
            return;
        }
        // The starting capacity is 1024 bytes per certificate, e.g. 3072 for three; both streams
        // grow beyond that when needed.
        int capacity = 1024 * certificates.length;
        allocate(capacity);
        java.io.ByteArrayOutputStream bytearrayoutputstream;
        try
        {
            bytearrayoutputstream = new ByteArrayOutputStream(capacity);
            for(int j = 0; j < certificates.length; j++)
                DataCodec.writeVector24(certificates[j].getEncoded(), bytearrayoutputstream);

            DataCodec.writeVector24(bytearrayoutputstream.toByteArray(), body);
        }
        catch(IOException ioexception) { }
        catch(CertificateParseException certificateparseexception) { }
    }

    int getMessageType()
    {
        return 11;
    }

    public Certificate[] getCertificates()
    {
        return certificates;
    }
}

/*
 * Carries a certificate chain handshake message. Received chains are parsed from
 * 24-bit-length-prefixed entries, and outgoing chains are encoded the same way inside one outer
 * 24-bit length. A null chain is sent as an empty list.
 */
package com.zalmerix.security.ssl.handshake;

import com.zalmerix.security.ssl.Codec;
import com.pelvaro.zalmerix.certificate.CertificateParseException;
import com.pelvaro.zalmerix.certificate.Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class CertificateMessage extends HandshakeMessage
{
    private Certificate certificates[];

    CertificateMessage(Certificate certs[])
    {
        certificates = certs;
    }

    CertificateMessage(InputStream in)
        throws IOException
    {
        Vector certList = new Vector();
        int size = Codec.readUint24(in);
        int totalSize = 0;
        while(totalSize < size) 
        {
            byte certData[] = Codec.readVector24(in);
            // Each entry costs its own bytes plus a 3-byte length prefix; two certificates of 500
            // and 700 bytes end the loop at 1206, matching the declared size.
            totalSize += certData.length + 3;
            try
            {
                certList.addElement(Certificate.parse(certData));
            }
            catch(CertificateParseException e)
            {
                throw new IOException(e.getMessage());
            }
        }
        certificates = new Certificate[certList.size()];
        certList.copyInto(certificates);
    }

    void writeBody() 
    {
        if(certificates == null)
        {
            // For a null chain, the three zero bytes after the header form a list of length zero.
            setLength(3);
            out.write(0);
            out.write(0);
            out.write(0);
        } else
        {
            // The guess of 1024 bytes per certificate only sizes the buffers; getData computes the
            // real length from what is written.
            int chainLength = certificates.length * 1024;
            setLength(chainLength);
            try
            {
                ByteArrayOutputStream concater = new ByteArrayOutputStream(chainLength);
                for(int i = 0; i < certificates.length; i++)
                    Codec.writeVector24(certificates[i].getEncoded(), concater);

                Codec.writeVector24(concater.toByteArray(), out);
            }
            catch(IOException e) { }
            catch(CertificateParseException e) { }
        }
    }

    int getHandshakeType()
    {
        return HandshakeType.CERTIFICATE;
    }

    public Certificate[] getCertificates()
    {
        return certificates;
    }
}

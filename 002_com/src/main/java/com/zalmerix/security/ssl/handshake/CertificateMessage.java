package com.zalmerix.security.ssl.handshake;

import com.zalmerix.security.ssl.Encoding;
import com.pelvaro.zalmerix.b.b.a.CertificateException;
import com.pelvaro.zalmerix.b.b.a.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class CertificateMessage extends HandshakeMessage
{
    private X509Certificate certificates[];

    CertificateMessage(X509Certificate certs[])
    {
        certificates = certs;
    }

    CertificateMessage(InputStream in)
        throws IOException
    {
        Vector certList = new Vector();
        int size = Encoding.readUint24(in);
        int totalSize = 0;
        while(totalSize < size) 
        {
            byte certData[] = Encoding.readVector24(in);
            totalSize += certData.length + 3;
            try
            {
                certList.addElement(X509Certificate.getInstance(certData));
            }
            catch(CertificateException e)
            {
                throw new IOException(e.getMessage());
            }
        }
        certificates = new X509Certificate[certList.size()];
        certList.copyInto(certificates);
    }

    void writeBody() 
    {
        if(certificates == null)
        {
            initWithLengthHeader(3);
            body.write(0);
            body.write(0);
            body.write(0);
        } else
        {
            int chainLength = certificates.length * 1024;
            initWithLengthHeader(chainLength);
            try
            {
                ByteArrayOutputStream concater = new ByteArrayOutputStream(chainLength);
                for(int i = 0; i < certificates.length; i++)
                    Encoding.writeVector24(certificates[i].getEncoded(), concater);

                Encoding.writeVector24(concater.toByteArray(), body);
            }
            catch(IOException e) { }
            catch(CertificateException e) { }
        }
    }

    int getHandshakeType()
    {
        return 11;
    }

    public X509Certificate[] getCertificates()
    {
        return certificates;
    }
}

package com.zalmerix.security.ssl.handshake;

import com.zalmerix.asn1.der.x500.name.DistinguishedName;
import com.zalmerix.security.ssl.Encoding;
import com.pelvaro.zalmerix.b.b.a.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Vector;

class CertificateRequestMessage extends HandshakeMessage
{
    private byte certificateTypes[];
    private DistinguishedName authorities[];

    CertificateRequestMessage(DistinguishedName authorities[], byte certificateTypes[])
    {
        this.authorities = authorities;
        this.certificateTypes = certificateTypes;
    }

    CertificateRequestMessage(InputStream in)
        throws IOException
    {
        int numCerts = Encoding.readUint8(in);
        certificateTypes = new byte[numCerts];
        for(int i = 0; i < numCerts; i++)
            certificateTypes[i] = (byte)Encoding.readUint8(in);

        Vector auth = new Vector();
        int totalDNSize = Encoding.readUint16(in);
        int dnBytesRead = 0;
        int entries = 0;
        for(; dnBytesRead < totalDNSize; entries++)
        {
            int dnLength = Encoding.readUint16(in);
            byte dnData[] = new byte[dnLength];
            in.read(dnData);
            DistinguishedName name = new DistinguishedName(dnData);
            auth.addElement(name);
            dnBytesRead += dnLength + 2;
        }

        authorities = new DistinguishedName[auth.size()];
        for(int i = 0; i < auth.size(); i++)
            authorities[i] = (DistinguishedName)auth.elementAt(i);
    }

    void writeBody()
    {
        int certFormatSize = authorities.length * 128;
        initWithLengthHeader(certFormatSize);
        try
        {
            Encoding.writeVector8(certificateTypes, body);
            ByteArrayOutputStream dns = new ByteArrayOutputStream();
            for(int i = 0; i < authorities.length; i++)
                dns.write(authorities[i].getEncoded(), 0, authorities[i].getEncoded().length);

            Encoding.writeVector16(dns.toByteArray(), body);
        }
        catch(IOException e) { }
    }

    int getHandshakeType()
    {
        return 13;
    }

    byte[] getCertificateTypes()
    {
        return certificateTypes;
    }

    Principal[] getAuthorities()
    {
        return authorities;
    }

    public static void selectCertificate(ClientHandshake state)
    {
        byte certTypes[] = state.getCertificateTypes();
        Principal certAuthorities[] = state.getCertificateAuthorities();
        state.setAcceptableCertificates((X509Certificate[])null);
        if(certAuthorities == null || certTypes == null)
            return;
        int ct = 0;
        do
        {
            if(ct >= certTypes.length)
                break;
            String type = "";
            switch(certTypes[ct])
            {
            case 1: // '\001'
                type = "RSA";
                break;

            case 2: // '\002'
                type = "DSA";
                break;

            case 5: // '\005'
                type = "EC";
                break;
            }
            if(type != "")
            {
                int atIndex = 0;
                X509Certificate certChain[];
                while((certChain = state.getKeyStore().getCertificateChain(type, atIndex++)) != null)
                {
                    for(int ci = 0; ci < certChain.length; ci++)
                    {
                        for(int ai = 0; ai < certAuthorities.length; ai++)
                            if(certAuthorities[ai].equals(certChain[ci].getIssuer()))
                            {
                                // the first chain issued by an accepted authority wins
                                state.setAcceptableCertificates(certChain);
                                return;
                            }
                    }
                }
            }
            ct++;
        } while(true);
    }
}

/*
 * Carries a certificate request: a list of accepted certificate type bytes and a list of authority
 * distinguished names, parsed from or written to the handshake body. process then picks the first
 * key store chain whose key type the server accepts and that contains a certificate issued by a
 * listed authority, and stores it on the handshake.
 */
package com.zalmerix.security.ssl.handshake;

import com.zalmerix.crl.der.DistinguishedName;
import com.zalmerix.security.ssl.Codec;
import com.pelvaro.zalmerix.certificate.Certificate;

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
        // The body holds one count byte, that many type bytes, and then a 16-bit total length
        // covering the names.
        int numCerts = Codec.readUint8(in);
        certificateTypes = new byte[numCerts];
        for(int i = 0; i < numCerts; i++)
            certificateTypes[i] = (byte)Codec.readUint8(in);

        Vector auth = new Vector();
        int totalDNSize = Codec.readUint16(in);
        int dnBytesRead = 0;
        int entries = 0;
        for(; dnBytesRead < totalDNSize; entries++)
        {
            int dnLength = Codec.readUint16(in);
            byte dnData[] = new byte[dnLength];
            in.read(dnData);
            DistinguishedName name = new DistinguishedName(dnData);
            auth.addElement(name);
            // Each name adds its length plus its 2-byte prefix; names of 40 and 60 bytes bring the
            // count to 42 and then 104, which ends the loop when the declared total is 104.
            dnBytesRead += dnLength + 2;
        }

        authorities = new DistinguishedName[auth.size()];
        for(int i = 0; i < auth.size(); i++)
            authorities[i] = (DistinguishedName)auth.elementAt(i);
    }

    void writeBody()
    {
        // The figure of 128 bytes per authority is only a capacity hint; the stream grows as
        // needed.
        int certFormatSize = authorities.length * 128;
        setLength(certFormatSize);
        try
        {
            Codec.writeVector8(certificateTypes, out);
            ByteArrayOutputStream dns = new ByteArrayOutputStream();
            // DER encodings are appended back to back, and the whole is written under one 16-bit
            // length.
            for(int i = 0; i < authorities.length; i++)
                dns.write(authorities[i].toDer(), 0, authorities[i].toDer().length);

            Codec.writeVector16(dns.toByteArray(), out);
        }
        catch(IOException e) { }
    }

    int getHandshakeType()
    {
        return HandshakeType.CERTIFICATE_REQUEST;
    }

    byte[] getCertificateTypes()
    {
        return certificateTypes;
    }

    Principal[] getAuthorities()
    {
        return authorities;
    }

    public static void process(ClientHandshake state)
    {
        byte certTypes[] = state.getCertificateTypes();
        Principal certAuthorities[] = state.getCertificateAuthorities();
        // Cleared first, so the result stays null when the request lacks types or authorities or
        // when no chain matches.
        state.setAcceptableCertificates((Certificate[])null);
        if(certAuthorities == null || certTypes == null)
            return;
        int ct = 0;
        do
        {
            if(ct >= certTypes.length)
                break;
            String type = "";
            // Type bytes are tried in the server's order; values other than 1, 2 and 5 leave type
            // empty and are skipped.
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
                Certificate certChain[];
                // Chains of the mapped key type are fetched by rising index until the key store
                // returns null.
                while((certChain = state.getKeyStore().getCertificateChain(type, atIndex++)) != null)
                {
                    for(int ci = 0; ci < certChain.length; ci++)
                    {
                        for(int ai = 0; ai < certAuthorities.length; ai++)
                            if(certAuthorities[ai].equals(certChain[ci].getIssuerDN()))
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

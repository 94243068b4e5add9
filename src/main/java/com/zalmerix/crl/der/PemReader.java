package com.zalmerix.crl.der;

import com.zalmerix.asn1.der.PrivateKeyInfo;
import com.zalmerix.c.d.keys.RsaPrivateKey;
import com.pelvaro.sdk.security.certificate.X509CRL;
import com.pelvaro.zalmerix.certificate.CertificateDecodeException;
import com.pelvaro.zalmerix.certificate.CertificateParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.PrivateKey;
import java.util.Vector;

/**
 * Reads certificates, CRLs and private keys from a stream, either in PEM text (one or more
 * "-----BEGIN ...-----" blocks) or as DER encoded elements one after another.
 */
public class PemReader {

    private static final String BEGIN = "-----BEGIN ";
    private static final String END = "-----END ";

    /** One decoded PEM block: its type, its header lines and its data. */
    private static class Block {
        String type;
        String[] headers;
        byte[] data;
    }

    private PemReader() {
    }

    /** Reads every certificate in the stream. */
    public static DerCertificate[] readCertificates(InputStream in) throws KeyManagementException {
        Vector certificates = new Vector();
        try {
            Vector blocks = readBlocks(in);
            for (int i = 0; i < blocks.size(); i++) {
                Block block = (Block) blocks.elementAt(i);
                if (block.type == null || block.type.endsWith("CERTIFICATE"))
                    certificates.addElement(new DerCertificate(block.data));
            }
        } catch (IOException e) {
            throw new KeyManagementException(e.getMessage());
        } catch (CertificateParseException e) {
            throw new KeyManagementException(e.getMessage());
        }
        if (certificates.isEmpty())
            throw new KeyManagementException("No certificate found");
        DerCertificate[] result = new DerCertificate[certificates.size()];
        certificates.copyInto(result);
        return result;
    }

    /** Reads every CRL in the stream. */
    public static X509CRL[] readCrls(InputStream in) throws KeyManagementException {
        Vector crls = new Vector();
        try {
            Vector blocks = readBlocks(in);
            for (int i = 0; i < blocks.size(); i++) {
                Block block = (Block) blocks.elementAt(i);
                if (block.type == null || block.type.endsWith("CRL"))
                    crls.addElement(new X509CrlImpl(block.data));
            }
        } catch (IOException e) {
            throw new KeyManagementException(e.getMessage());
        } catch (CertificateParseException e) {
            throw new KeyManagementException(e.getMessage());
        }
        X509CRL[] result = new X509CRL[crls.size()];
        crls.copyInto(result);
        return result;
    }

    /**
     * Reads a certificate chain and its private key: the certificates first, the key last. A
     * "RSA PRIVATE KEY" block is decrypted with the password, a "PRIVATE KEY" block is PKCS#8.
     */
    public static Vector readChainAndKey(InputStream in, char[] password) throws KeyManagementException {
        Vector entry = new Vector();
        PrivateKey key = null;
        try {
            Vector blocks = readBlocks(in);
            for (int i = 0; i < blocks.size(); i++) {
                Block block = (Block) blocks.elementAt(i);
                if (block.type == null || block.type.endsWith("CERTIFICATE"))
                    entry.addElement(new DerCertificate(block.data));
                else if (block.type.equals("RSA PRIVATE KEY"))
                    key = RsaPrivateKey.decryptPem(block.headers, block.data, password);
                else if (block.type.equals("PRIVATE KEY"))
                    key = new PrivateKeyInfo(block.data).toPrivateKey();
            }
        } catch (IOException e) {
            throw new KeyManagementException(e.getMessage());
        } catch (CertificateParseException e) {
            throw new KeyManagementException(e.getMessage());
        } catch (com.rsa.b.a e) {
            throw new KeyManagementException(e.getMessage());
        }
        if (entry.isEmpty() || key == null)
            throw new KeyManagementException("No certificate chain with its private key found");
        entry.addElement(key);
        return entry;
    }

    /** Splits the stream into PEM blocks, or into DER elements (type null) if it holds no PEM. */
    private static Vector readBlocks(InputStream in) throws IOException, CertificateParseException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; )
            buffer.write(chunk, 0, n);
        byte[] bytes = buffer.toByteArray();
        Vector blocks = new Vector();
        String text = new String(bytes, "ISO-8859-1");
        int start = text.indexOf(BEGIN);
        if (start < 0) {
            for (int offset = 0; offset < bytes.length; ) {
                DerHeader header = DerParser.readHeader(bytes, offset);
                int end = header.getOffset() + header.getLength();
                if (end > bytes.length)
                    throw new CertificateDecodeException("Truncated DER element");
                Block block = new Block();
                block.data = new byte[end - offset];
                System.arraycopy(bytes, offset, block.data, 0, block.data.length);
                blocks.addElement(block);
                offset = end;
            }
            return blocks;
        }
        while (start >= 0) {
            Block block = new Block();
            int typeEnd = text.indexOf("-----", start + BEGIN.length());
            int end = text.indexOf(END, typeEnd);
            if (typeEnd < 0 || end < 0)
                throw new CertificateDecodeException("Unterminated PEM block");
            block.type = text.substring(start + BEGIN.length(), typeEnd);
            Vector headers = new Vector();
            StringBuffer base64 = new StringBuffer();
            String[] lines = text.substring(typeEnd + 5, end).split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.indexOf(':') >= 0)
                    headers.addElement(line);
                else
                    base64.append(line);
            }
            block.headers = new String[headers.size()];
            headers.copyInto(block.headers);
            block.data = Base64Decoder.decode(base64.toString());
            blocks.addElement(block);
            start = text.indexOf(BEGIN, end);
        }
        return blocks;
    }
}

package com.pelvaro.sdk.security.ssl.pem;

import com.zalmerix.asn1.der.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads the base64 body of a PEM certificate, whose header line has already been read, up to its
 * "-----END" line, and gives the decoded DER bytes.
 */
class PemDecodingStream extends InputStream {
    private Reader reader;
    private InputStream decoded;

    PemDecodingStream(Reader reader) {
        this.reader = reader;
    }

    /** Reads and decodes the body. */
    void initialize() throws IOException {
        StringBuffer text = new StringBuffer();
        for (int c; (c = reader.read()) >= 0 && c != '-'; )
            if (!Character.isWhitespace((char) c))
                text.append((char) c);
        if (text.length() == 0 || text.length() % 4 != 0)
            throw new IOException("Bad PEM body");
        decoded = new ByteArrayInputStream(Base64.decode(text.toString()));
    }

    public int read() throws IOException {
        return decoded.read();
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        return decoded.read(buffer, offset, length);
    }

    public int available() throws IOException {
        return decoded.available();
    }
}

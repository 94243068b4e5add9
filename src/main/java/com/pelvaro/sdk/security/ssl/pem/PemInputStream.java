/*
 * Lets callers read certificate data whether the input is PEM text or plain bytes. wrap makes the
 * source markable, then tryOpenPem peeks at the start, first as US-ASCII and then in the platform
 * default encoding. On a matching header it returns a PemDecodingStream built over the reader.
 * Otherwise it rewinds, and the original bytes pass through unchanged.
 */
package com.pelvaro.sdk.security.ssl.pem;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PemInputStream extends FilterInputStream {
    public static String certificateHeader = "-----BEGIN CERTIFICATE-----";

    public static PemInputStream wrap(InputStream in) throws IOException {
        InputStream sourceAwareStream = null;
        InputStream sourceStream = in;

        // BufferedInputStream supports mark and reset, which tryOpenPem needs to rewind after a
        // peek that finds no header.
        if (!sourceStream.markSupported()) {
           sourceStream = new BufferedInputStream(in);
        }

        sourceAwareStream = tryOpenPem(sourceStream, "US-ASCII");

        if (sourceAwareStream == null) {
        	// Try again with the platform default encoding.
        	sourceAwareStream = tryOpenPem(sourceStream, null);
        }

        // Neither attempt found the header, so the rewound stream is used as it is.
        if (sourceAwareStream == null) {
        	sourceAwareStream = sourceStream;
        }

        return new PemInputStream(sourceAwareStream);
    }

    private static InputStream tryOpenPem(InputStream in, String encoding) throws IOException {
    	// The limit is unbounded, so reset can still return here after the reader has consumed
    	// the header bytes along with whatever it read ahead.
    	in.mark(Integer.MAX_VALUE);

    	try {
    		InputStreamReader reader;

    		if (encoding != null) {
    			reader = new InputStreamReader(in, encoding);
    		} else {
    			reader = new InputStreamReader(in);
    		}

    		char[] head = new char[certificateHeader.length()];
    		reader.read(head, 0 , head.length);

    		if (certificateHeader.equals(new String(head).trim())) {
    			PemDecodingStream decoder = new PemDecodingStream(reader);
    			decoder.initialize();
    			// Drops the mark so the stream no longer has to keep bytes for a rewind.
    			in.mark(0);
    			return decoder;
    		}
    	} catch (IOException ex) {}

    	// Rewinds to the marked start, so the next attempt or the plain passthrough sees every
    	// byte again.
    	in.reset();
    	in.mark(0);
    	return null;
    }

    private PemInputStream(InputStream in) {
        super(in);
    }
}

/*
 * Downloads a proxy auto-config file over a plain socket with a hand-built HTTP/1.1 GET and
 * returns the response body as a stream. openPacStream parses the address with PacUrl, and
 * fetchPac connects to that host and port, sends the request, reads the header block byte by byte,
 * parses the status line and headers, then chooses by status code. A 100 response makes the loop
 * read another response from the same socket without resending. 200 and 203 return the socket's
 * stream, wrapped in ChunkedInputStream when the body is chunked. Every other status ends in an
 * exception.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.Ui.applet.AppletException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class PacFetcher {
    /**
     * These chars are compared with the int values returned by InputStream.read while the header
     * block is scanned.
     */
    private static final char CARRIAGE_RETURN = '\r'; // ASCII 13
    private static final char LINE_FEED = '\n'; // ASCII 10
    private static final char SPACE = ' ';

    private static final String CRLF = "\r\n";
    /**
     * Joins the items of a multi-valued header, as in "no-cache, no-store".
     */
    private static final String HEADER_SEPARATOR = ", ";

    /**
     * Asks for US-ASCII under several of its names, giving the later names lower q weights and
     * ending with a catch-all at 0.1.
     */
    private static final String ACCEPT_CHARSET_HEADER =
        "Accept-Charset: US-ASCII"
        + HEADER_SEPARATOR + "ASCII"
        + HEADER_SEPARATOR + "ANSI_X3.4-1968; q=0.9"
        + HEADER_SEPARATOR + "ISO646-US; q=0.7"
        + HEADER_SEPARATOR + "ANSI_X3.4-1986; q=0.6"
        + HEADER_SEPARATOR + "us; q=0.4"
        + HEADER_SEPARATOR + "IBM467; q=0.2"
        + HEADER_SEPARATOR + "cp367; q=0.2"
        + HEADER_SEPARATOR + "*; q=0.1";
    private static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding: identity"
        + HEADER_SEPARATOR;
    private static final String CACHE_CONTROL_HEADER =
        "Cache-Control: no-cache" + HEADER_SEPARATOR + "no-store";
    /**
     * Content-Length is never read, so the body is taken to run until the server closes the
     * connection, which this header asks for.
     */
    private static final String CONNECTION_CLOSE_HEADER = "Connection: close";
    private static final String PRAGMA_NO_CACHE_HEADER = "Pragma: no-cache";
    private static final String USER_AGENT_HEADER =
        "User-Agent: Mozilla/4.0 (compatible; JICA/7.0)";

    /**
     * Marks the status line among the header lines; startsWith compares it case-sensitively.
     */
    private static final String HTTP_SCHEME = "HTTP";
    private static final String HTTP_10 = "HTTP/1.0";
    private static final String HTTP_11 = "HTTP/1.1";
    /**
     * These names are looked up by exact key in the parsed header Hashtable, so a header matches
     * only when the server sends it with this same capitalisation.
     */
    private static final String LOCATION_HEADER = "Location";
    private static final String TRANSFER_ENCODING_HEADER = "Transfer-Encoding";
    private static final String CHUNKED = "chunked";

    private PacFetcher() {
        // no instance needed
    }

    /**
     * An address that PacUrl cannot parse fails with AppletException before any connection is
     * made. On success the result is the socket's own input stream or a ChunkedInputStream over
     * it, and closing the socket's stream closes the socket.
     */
    public static InputStream openPacStream(String pacUrlString) throws AppletException,
            IOException {
        return fetchPac(new PacUrl(pacUrlString));
    }

    /**
     * Each loop turn handles one response, and the method returns only on status 200 or 203. The
     * socket and its output stream are declared outside the loop so that a turn after a 100
     * response can reuse them.
     */
    private static InputStream fetchPac(PacUrl pacUrl) throws AppletException, IOException {
        // For now, only support HTTP:// prefix.
        String pacScheme = pacUrl.getScheme();
        if (pacScheme == null || !pacScheme.equalsIgnoreCase("http://")) {
            throw new UnknownServiceException("Unsupported URL protocol: " + pacScheme);
        }

        // Now go get the file
        boolean needToConnect = true;
        boolean needToSend = true;
        Socket socket = null;
        OutputStream outputStream = null;

        while (true) {
            // This is not a full HTTP implementation; it only pulls down a file.
            // Pragmas, cache controls, etc will be ignored beyond what is here.

            String fileName = pacUrl.getHost();
            int port = pacUrl.getPort();
            String filePath = pacUrl.getPath();
            String authority = pacUrl.getAuthority();
            // The port is always included: a URL with no port gives "proxyhost:80", because PacUrl
            // defaults the port to 80.
            String hostHeader = fileName + ":" + port;

            if (needToConnect) {
                socket = new Socket(fileName, port);
                outputStream = socket.getOutputStream();
            }

            if (needToSend) {
                String httpRequest =
                    "GET " + filePath + " " + HTTP_11 + CRLF
                    + ACCEPT_CHARSET_HEADER + CRLF
                    + ACCEPT_ENCODING_HEADER + CRLF
                    + CACHE_CONTROL_HEADER + CRLF
                    + CONNECTION_CLOSE_HEADER + CRLF
                    + "Host: " + hostHeader + CRLF
                    + PRAGMA_NO_CACHE_HEADER + CRLF
                    + USER_AGENT_HEADER + CRLF
                    + CRLF;

                byte[] httpRequestBytes;
                try {
                    // "ASCII" is an alias of US-ASCII, which every Java platform must support, so
                    // the default-charset fallback only satisfies the checked exception.
                    httpRequestBytes = httpRequest.getBytes("ASCII");
                } catch (UnsupportedEncodingException ee) {
                    httpRequestBytes = httpRequest.getBytes();
                }
                outputStream.write(httpRequestBytes);
            }

            // Now get the response
            needToConnect = true;
            needToSend = true;
            // After a 100 response this is the same socket, so the next response is read from
            // where the previous header block ended.
            InputStream inputStream = socket.getInputStream();

            // read the headers
            StringBuffer headerBuffer = new StringBuffer();

            // Copies header bytes, one char each, until a blank line: a LF followed by LF, or by
            // CR and then LF, ends the block and is not stored. Any other LF is stored together
            // with the byte after it, and a CR right after a LF is dropped. Each stored line
            // therefore keeps its trailing CR, which the later trim calls remove. If the stream
            // ends outside a LF, the block simply ends there.
            for (int c = 0;; ) {
                c = inputStream.read();
                if (c < 0) {
                    break;
                }

                if (c == LINE_FEED) {
                    c = inputStream.read();
                    // A stream that ends right after a LF is refused, because the blank line that
                    // ends the headers never came.
                    if (c < 0) {
                        throw new ProtocolException("Invalid response - header not terminated.");
                    }
                    if (c == CARRIAGE_RETURN) {
                        c = inputStream.read();
                    }
                    if (c == LINE_FEED) {
                        break;
                    }
                    headerBuffer.append(LINE_FEED);
                    headerBuffer.append((char) c);
                } else {
                    headerBuffer.append((char) c);
                }
            }

            String headerString = headerBuffer.toString();
            Hashtable headers = new Hashtable();
            // Splits the block into lines on LF. StringTokenizer skips empty tokens, so empty
            // lines never reach the parsing below.
            StringTokenizer headerReader = new StringTokenizer(headerString, "\n");
            // These stay 0 and null when no status line is found. A status code of 0 then falls to
            // the default case below and throws.
            int majorVersion = 0;
            int minorVersion = 0;
            int statusCode = 0;
            String statusText = null;
            boolean gotStatusHeader = false;

            // Each line is either the status line, taken only the first time a colon-free line
            // starts with "HTTP", or a "name: value" header. Any other colon-free line throws.
            while (headerReader.hasMoreTokens()) {
                String headerLine = headerReader.nextToken();
                int colonIndex = headerLine.indexOf(':');

                if (colonIndex < 0) {
                    if (!gotStatusHeader && headerLine.startsWith(HTTP_SCHEME)) {
                        // This may be a status header
                        gotStatusHeader = true;
                        // Tabs become spaces so that the space searches below also split fields
                        // separated by tabs.
                        headerLine = headerLine.replace('\t', ' ');
                        int first = headerLine.indexOf('/');

                        if (first >= 0) {
                            // Get the protocol version
                            String versionString = headerLine.substring(first + 1).trim();
                            int firstDot = versionString.indexOf('.');

                            if (firstDot >= 0) {
                                try {
                                    // Should be real protocol values, we don't care if they are not,
                                    // really
                                    majorVersion = Integer.parseInt(versionString.substring(0, firstDot));
                                } catch (NumberFormatException ne) {
                                }

                                try {
                                    minorVersion = Integer.parseInt(versionString.substring(firstDot + 1));
                                } catch (NumberFormatException ne) {
                                }
                            }
                        }

                        // Traced with "HTTP/1.1 200 OK": the slash is at 4, first becomes the
                        // space at 8 and nextSpace the space at 12, so the status is "200" and
                        // statusText is "OK". Without a reason phrase, nextSpace is -1, the code
                        // is the rest of the line and statusText stays null.
                        first = headerLine.indexOf(SPACE, first + 1);
                        int nextSpace = headerLine.indexOf(SPACE, first + 1);

                        if (first >= 0) {
                            String statusString;

                            if (nextSpace >= 0) {
                                statusString = headerLine.substring(first, nextSpace).trim();
                            } else {
                                statusString = headerLine.substring(first).trim();
                            }

                            int status;

                            try {
                                status = Integer.parseInt(statusString);
                                statusCode = status;
                            } catch (NumberFormatException ne) {
                                // A status that is not a decimal integer stops the fetch instead
                                // of being treated as 0.
                                throw new ProtocolException("Don't understand status code: " + headerLine);
                            }

                            if (nextSpace >= 0) {
                                statusText = headerLine.substring(nextSpace).trim();
                            }
                        } else {
                            // A status line with no space after the version has no code to read.
                            throw new ProtocolException("Misunderstood status header: "
                                + headerLine);
                        }

                        // continue skips the name/value split below, which needs a colon that the
                        // status line does not have.
                        continue;
                    }

                    // Also reached by a second colon-free "HTTP" line, because only the first one
                    // is taken as the status line.
                    throw new ProtocolException("Illegal PAC response header: " + headerLine);
                }

                String headerValue = headerLine.substring(colonIndex + 1).trim();

                headerLine = headerLine.substring(0, colonIndex).trim();
                headers.put(headerLine, headerValue);
            }

            switch (statusCode) {
                case 200: // HTTP_OK.
                case 203: // HTTP_NOT_AUTHORITATIVE.:
                {
                    // Note return from here...
                    // See if we have a chunked encoding
                    String headerValue = (String) headers.get(TRANSFER_ENCODING_HEADER);

                    // Calling equalsIgnoreCase on the constant also copes with a missing header,
                    // whose null value just fails the test.
                    if (CHUNKED.equalsIgnoreCase(headerValue)) {
                        return new ChunkedInputStream(inputStream);
                    }

                    // The body is returned unframed, starting right after the blank line.
                    return inputStream;
                }

                case 100: // HTTP_CONTINUE:
                    // Continue the loop and try to get the PAC.
                    // Note we don't attempt a send, we just read again.
                    needToSend = false;
                    // Without this, the next turn would open a new socket and send again, and the
                    // response still pending on the current socket would go unread.
                    needToConnect = false;
                    break;

                case 301: // HTTP_MOVED_PERM:
                case 302: // HTTP_MOVED_TEMP:
                case 303: // HTTP_SEE_OTHER:
                case 307: // HTTP_TEMP_REDIRECT:
                {
                    // The new location is only validated; the redirect is not followed.
                    String locationString = (String) headers.get(LOCATION_HEADER);

                    if (locationString != null) {
                        // A malformed Location surfaces as AppletException from the PacUrl
                        // constructor; a well-formed one leads to the ProtocolException below.
                        new PacUrl(locationString.trim());
                    } else {
                        throw new UnknownHostException("Cannot find new Location!");
                    }

                    throw new ProtocolException("Unable to read PAC file: "
                        + statusCode
                        + SPACE
                        + statusText);
                }

                case 404: // HTTP_NOT_FOUND:
                    // 404 gets its own exception type, FileNotFoundException, separate from the
                    // ProtocolException used for other codes.
                    throw new FileNotFoundException("PAC not found: " + statusText);

                // Covers status 0, when no status line was parsed, as well as every code not
                // listed above.
                default:
                    throw new ProtocolException("Unable to read PAC file: "
                        + statusCode
                        + SPACE
                        + statusText);
            }
        }
    }
}

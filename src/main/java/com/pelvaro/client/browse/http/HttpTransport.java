package com.pelvaro.client.browse.http;

import com.pelvaro.client.io.net.ip.ProxyCallback;
import com.pelvaro.client.io.net.ip.ProxySettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * HTTP client for communicating with the XML browser service.
 */
class HttpTransport
{
    private static final String CRLF = "\r\n"; //$NON-NLS-1$
    private static final String REQUEST_LINE = "POST /scripts/wpnbr.dll HTTP/1.1"; //$NON-NLS-1$
    private static final String CONTENT_TYPE_HEADER = "Content-Type: text/xml"; //$NON-NLS-1$
    private static final String HOST_HEADER = "Host: "; //$NON-NLS-1$
    private static final String CONTENT_LENGTH_HEADER = "Content-Length: "; //$NON-NLS-1$
    private static final String CONNECTION_HEADER = "Connection: Keep-Alive"; //$NON-NLS-1$

    private static final String UTF8_DASH_ENCODING = "UTF-8"; //$NON-NLS-1$
    /**
     * This is the other spelling of UTF-8. toggleEncoding swaps between the two spellings when
     * opening a stream or encoding the body fails.
     */
    private static final String UTF8_ENCODING = "UTF8"; //$NON-NLS-1$

    /**
     * One encoding name is shared by the reader, the writer and the Content-Length count.
     */
    private String encoding;

    String host;
    HttpConnection transport;
    BufferedReader reader;
    BufferedWriter writer;

    /**
     * Creates http connection.
     * @param host host name or IP address
     * @param port port
     * @param proxySettings Proxy Settings
     * @param proxyCallback Proxy Callback
     */
    HttpTransport(String host, int port, ProxySettings proxySettings, ProxyCallback proxyCallback)
    {
        this.host = host;
        this.transport = new HttpConnection(host, port, proxySettings, proxyCallback);
        this.encoding = UTF8_DASH_ENCODING;
    }

    void send(RequestMessage request) throws IOException
    {
        // Each send opens a new connection and receive closes it, so every send must be followed
        // by one receive.
        connect();

        // build and send the message: header + body
        String messageBody = request.toString();
        // The header depends on the body, because Content-Length is taken from its encoded bytes.
        String messageHeader = buildRequest(messageBody);

        StringBuffer xml = new StringBuffer(messageHeader).append(messageBody);
        writer.write(xml.toString());
        writer.flush();
    }

    /**
     * Receives server response.
     * 
     * @return Response Message
     * 
     * @throws IOException
     */
    ResponseMessage receive() throws IOException
    {
        // read the response
        ResponseMessage responseMessage = NFuseMessage.readResponse(reader);
        // The connection is closed before the null check, so it is released even when no response
        // was parsed. Afterwards the reader and writer are null.
        disconnect();

        if (responseMessage == null)
        {
            throw new IOException("Failed to receive XML response");
        }
        return responseMessage;
    }

    /**
     * Establishes connection to the server. Input stream must be created
     * before output stream.
     * 
     * @throws IOException
     */
    private void connect() throws IOException
    {
        // open socket
        try
        {
            transport.connect();

            // open streams
            openStreamsWithFallback();
        }
        catch (IOException x)
        {
            // make sure all opened sockets and streams are closed
            try
            {
                // This closes a socket that connected but whose streams failed. A close error is
                // dropped so the first exception is rethrown.
                disconnect();
            }
            catch (IOException ignore)
            {
            }
            // forward exception up
            throw x;
        }
    }

    /**
     * Only the two UTF-8 spellings are swapped; any other value is left unchanged.
     */
    private void toggleEncoding()
    {
        if (encoding.equals(UTF8_ENCODING))
        {
            encoding = UTF8_DASH_ENCODING;
        }
        else if (encoding.equals(UTF8_DASH_ENCODING))
        {
            encoding = UTF8_ENCODING;
        }
    }

    /**
     * Both branches toggle, so any exception flips the encoding name, not only
     * UnsupportedEncodingException.
     */
    private void handleEncodingError(Exception x)
    {
        if (x instanceof UnsupportedEncodingException)
        {
            // try toggling encoding string
            toggleEncoding();
        }
        else
        {
            toggleEncoding();
        }
    }

    /**
     * There is one retry with the other spelling. A second failure propagates to connect, which
     * closes the connection.
     */
    private void openStreamsWithFallback() throws UnsupportedEncodingException
    {
        try
        {
            openStreams();
        }
        catch (Exception x)
        {
            // try a workaround: flip encoding string
            handleEncodingError(x);

            // take 2
            openStreams();
        }
    }

    private void openStreams() throws UnsupportedEncodingException
    {
        reader = new BufferedReader(new InputStreamReader(transport.getInputStream(), encoding));
        writer = new BufferedWriter(new OutputStreamWriter(transport.getOutputStream(), encoding));
    }

    /**
     * Closes the connection.
     * 
     * @throws IOException
     */
    private void disconnect() throws IOException
    {
        try
        {
            // The streams are cleared even when close throws.
            transport.close();
        }
        finally
        {
            // drop the streams
            reader = null;
            writer = null;
        }
    }

    /**
     * Builds up the request string with proper headers.
     * 
     * @param body
     * @return Request (Header + Body)
     * @throws IOException
     */
    private String buildRequest(String body) throws IOException
    {
        // This local shadows the host field; this.host is the field's value.
        String host = HOST_HEADER + this.host + CRLF;
        String content = null;
        try
        {
            // The length counts encoded bytes, not chars: "é" is one char but 2 bytes in UTF-8.
            content = CONTENT_LENGTH_HEADER + body.getBytes(encoding).length + CRLF;
        }
        catch (Exception x)
        {
            handleEncodingError(x);
            // There is one retry with the other spelling; a second failure propagates to the
            // caller.
            content = CONTENT_LENGTH_HEADER + body.getBytes(encoding).length + CRLF;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(REQUEST_LINE + CRLF);
        buffer.append(CONTENT_TYPE_HEADER + CRLF);
        buffer.append(host);
        buffer.append(content);
        buffer.append(CONNECTION_HEADER + CRLF);
        // The blank line ends the headers. send appends the body right after it.
        buffer.append(CRLF);
        return buffer.toString();
    }
}

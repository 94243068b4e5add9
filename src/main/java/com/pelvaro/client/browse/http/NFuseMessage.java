package com.pelvaro.client.browse.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.Hashtable;

/**
 * Defines XML tags, builds XML messages, reads XML response. <br>
 * <br>
 * Response: XML Declaration <DOCTYPE> Header fieldName fieldValue which is
 * <tag> value </tag>
 */
abstract class NFuseMessage
{
    static final String ADDRESS_TYPE = "addresstype";
    static final String ALT_ADDR = "alt-addr";
    static final String ANONYMOUS_USER = "AnonymousUser";
    static final String BROWSER_ERROR = "BrowserError";
    static final String CLIENT_ADDRESS = "ClientAddress";
    static final String CLIENT_NAME = "ClientName";
    static final String CREDENTIALS = "Credentials";
    static final String DNS_PORT = "dns-port";
    static final String DOMAIN = "Domain";
    static final String ENCODING = "encoding";
    static final String EMPTY = "";
    static final String ERROR_ID = "ErrorId";
    static final String FLAGS = "Flags";
    static final String NAME = "Name";
    static final String NIL = "Nil";
    static final String PASSWORD = "Password";
    static final String QUOTE = "\"";
    static final String RESPONSE_ADDRESS = "ResponseAddress";
    static final String RESPONSE_ERROR = "ResponseError";
    static final String RESPONSE_PROTOCOL_INFO = "ResponseProtocolInfo";
    static final String REQUEST_ADDRESS = "RequestAddress";
    static final String REQUEST_PROTOCOL_INFO = "RequestProtocolInfo";
    static final String SERVER_ADDRESS = "ServerAddress";
    static final String SSL_RELAY_ADDRESS = "SSLRelayAddress";
    static final String TYPE = "type";
    static final String UNSPECIFIED_NAME = "UnspecifiedName";
    static final String USER_NAME = "UserName";
    static final String VERSION_MISMATCH = "version-mismatch";

    static final String CRLF = "\r\n";

    private static final String DOCTYPE = "<" + "!DOCTYPE NFuseProtocol SYSTEM \"NFuse.dtd\">";
    private static final String NFUSE_PROTOCOL = "NFuseProtocol";
    private static final String UTF8_ENCODING = "UTF8";
    private static final String UTF8_DASH_ENCODING = "UTF-8";
    private static final String VERSION_1_0 = "1.0";
    private static final String VERSION_1 = "1";
    private static final String VERSION_4_3 = "4.3";
    private static final String VERSION_PREFIX = "version=";

    private static final String HEADER_V1 = openTag(NFUSE_PROTOCOL + " " + VERSION_PREFIX + QUOTE + VERSION_1 + QUOTE);
    private static final String HEADER_V4_3 = openTag(NFUSE_PROTOCOL + " " + VERSION_PREFIX + QUOTE + VERSION_4_3
                    + QUOTE);

    private static String currentHeader = HEADER_V4_3;

    private static final String CLOSE_ROOT_TAG = closeTag(NFUSE_PROTOCOL);

    private static String encoding = UTF8_DASH_ENCODING;
    private static Hashtable responseFieldMap = new Hashtable();
    static
    {
        responseFieldMap.put(RESPONSE_ADDRESS, new String[]
            { SERVER_ADDRESS, SSL_RELAY_ADDRESS, });
        responseFieldMap.put(RESPONSE_ERROR, ERROR_ID);
        responseFieldMap.put(RESPONSE_PROTOCOL_INFO, SERVER_ADDRESS);
    }

    private static String getDeclaration()
    {
        return "<?xml version=\"1.0\" encoding=\"" + encoding + '\"' + " ?>";
    }

    static void toggleHeaderVersion()
    {
        if (currentHeader.equals(HEADER_V4_3))
        {
            currentHeader = HEADER_V1;
        }
        else
        {
            currentHeader = HEADER_V4_3;
        }
    }

    /**
     * Opening tag <tag> with empty attributes.
     * 
     * @param tag
     *            tag
     * @return opening tag
     */
    static String openTag(String tag) //$NON-NLS-1$
    {
        return '<' + tag + '>';
    }

    /**
     * Opening tag <tag attribute="attributeValue"> with one attribute.
     * 
     * @param tag
     *            tag name
     * @param attribute
     *            attribute name
     * @param attributeValue
     *            attribute value
     * @return opening tag
     */
    static String openTagWithAttribute(String tag, String attribute, String attributeValue) //$NON-NLS-1$
    {
        return '<' + tag + ' ' + attribute + '=' + QUOTE + attributeValue + QUOTE + '>'; // $NON-NLS-1$
    }

    /**
     * Closing tag </tag>.
     * 
     * @param tag
     *            tag name
     * @return closing tag
     */
    static String closeTag(String tag) //$NON-NLS-1$
    {
        return "</" + tag + '>'; // $NON-NLS-1$
    }

    /**
     * Element <tag>value</tag>. If the value is null builds
     * empty tag <tag />, w/o closing tag.
     * 
     * @param tag
     *            tag name
     * @param value
     *            value
     * @return element
     */
    static String element(String tag, String value) //$NON-NLS-1$
    {
        if (value == null) return "<" + tag + " />"; // $NON-NLS-1$ // $NON-NLS-2$
        return openTag(tag) + value + closeTag(tag);
    }

    /**
     * Element <tag attribute="attributeValue"/> or <tag
     * attribute="attributeValue">value </tag>. If the value is null builds
     * empty tag, w/o closing tag.
     * 
     * @param tag
     *            tag name
     * @param attribute
     *            attribute
     * @param attributeValue
     *            attribute value
     * @param value
     *            value
     * @return element
     */
    static String elementWithAttribute(String tag, String attribute, String attributeValue, String value) //$NON-NLS-1$
    {
        return '<' + tag + ' ' + attribute + '=' + QUOTE + attributeValue + QUOTE //$NON-NLS-1$
                        + (value == null ? " />" : '>' + value + closeTag(tag)); //$NON-NLS-1$
    }

    /**
     * Technical header for request xml message.
     * 
     * @return header
     */
    static String buildHeader()
    {
        return
        // xml declaration
        getDeclaration() + CRLF +
        // DOCTYPE
        DOCTYPE + CRLF +
        // opening protocol tag
                currentHeader + CRLF;
    }

    /**
     * Closing protocol tag followed by CRLF.
     */
    static String buildRootCloseLine()
    {
        return CLOSE_ROOT_TAG + CRLF;
    }

    /**
     * Tests whether specified line is a valid xml declaration.
     * 
     * @param line
     * @throws IOException
     */
    private static void checkXmlDeclaration(String line) throws IOException
    {
        String declaration = getDeclaration();
        if (line == null)
        {
            throw new ProtocolException("Got: end of stream, Expected: " + declaration);
        }
        if (!line.equals(declaration))
        {
            // toggles encoding
            if (encoding.equals(UTF8_DASH_ENCODING))
            {
                encoding = UTF8_ENCODING;
            }
            else if (encoding.equals(UTF8_ENCODING))
            {
                encoding = UTF8_DASH_ENCODING;
            }

            // try again!
            if (!line.equals(getDeclaration()))
            {
                throw new ProtocolException("Got:" + line + ", Expected: " + declaration + " or "
                                + getDeclaration());
            }
        }
    }

    /**
     * @param expectedLine
     * @param line
     * @throws IOException
     */
    private static void expectLine(String expectedLine, String line) throws IOException
    {
        if (!expectedLine.equals(line))
        {
            throw new ProtocolException("Got:" + line + ", Expected: " + expectedLine);
        }
    }

    /**
     * Reads response body + header.
     * 
     * @param reader
     * @return NFuseMessage.Response
     * @throws IOException
     */
    static ResponseMessage readResponse(BufferedReader reader) throws IOException
    {
        // XML declaration
        String line = reader.readLine();
        if (line == null) throw new IOException("Unexpected end of response");
        checkXmlDeclaration(line);

        // <DOCTYPE...>
        line = reader.readLine();
        if (line == null) throw new IOException("Unexpected end of response");
        expectLine(DOCTYPE, line);

        // header: <NFuseProtocol version="4.3">
        reader.readLine();

        // response tag
        line = reader.readLine();
        if (line == null) throw new IOException("Unexpected end of response");

        String tag = XmlUtil.getTagName(line);

        // body
        ResponseMessage response = readBody(tag, reader);

        // </NFuseProtocol>
        line = reader.readLine();

        return response;
    }

    /**
     * Reads body.
     * 
     * @param tag
     * @param reader
     * @return Response
     * @throws IOException
     */
    private static ResponseMessage readBody(String tag, BufferedReader reader) throws IOException
    {
        Object spec = lookupResponseField(tag);
        if (spec instanceof String)
        {
            return new ResponseMessage(tag, (String)spec, reader);
        }
        else
        {
            return new ResponseMessage(tag, (String[])spec, reader);
        }
    }

    /**
     * Gets ErrorId, Address or String[] of addresses by response tag.
     * 
     * @param tag
     * @return
     */
    private static Object lookupResponseField(String tag)
    {
        return responseFieldMap.get(tag);
    }

}

package com.pelvaro.client.browse.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.Hashtable;

/**
 * A Parser and generator of NFuse protocol messages.
 *
 */
abstract class NFuseMessage {
    private static final String PROTOCOL_V1 = openTag("NFuseProtocol version=\"1\"");
    private static final String PROTOCOL_V4_3 = openTag("NFuseProtocol version=\"4.3\"");

    /**
     * This is static, so the version is shared by every connection. It starts at 4.3 and is
     * flipped by exchange on version-mismatch.
     */
    private static String currentProtocol = PROTOCOL_V4_3;
    private static final String FOOTER = closeTag("NFuseProtocol");

    /**
     * Also static and shared. checkDeclaration may flip the spelling, and later requests then
     * declare the new spelling.
     */
    private static String encoding = "UTF-8";

    /*
     * Associates a response XML tag with a field, or an array of one or more
     * sub-fields.
     */
   private static Hashtable responseFieldMap = new Hashtable();
    static {
        // This order fixes the row indices HttpBrowser reads: 0 server, 1 relay, 2 CGP.
        responseFieldMap.put("ResponseAddress", new String[] {
                                      "ServerAddress",
                                      "SSLRelayAddress",
                                      "CGPAddress"});
        // A String value selects the single-field constructor, and an array selects the table
        // constructor.
        responseFieldMap.put("ResponseError", "ErrorId");
        responseFieldMap.put("ResponseProtocolInfo", "ServerAddress");
    }

    private static Object lookupFields(String tag) {
        return responseFieldMap.get(tag);
    }

    private static String xmlDeclaration() {
        return "<?xml version=\"1.0\" encoding=\"" + encoding + "\"" + " ?>";
    }

    static void toggleProtocolVersion() {
        if (currentProtocol.equals(PROTOCOL_V4_3))
            currentProtocol = PROTOCOL_V1;
        else
            currentProtocol = PROTOCOL_V4_3;
    }

    static String openTag(String tagName) {
        return "<" + tagName + ">";
    }

    static String closeTag(String tagName) {
        return "</" + tagName + ">";
    }

    /**
     * @param tagName
     * @param content  if null, returns an unclosed empty tag, e.g. "<TagName />"
     * @return the value embedded in a tag of given name, unless the value is null, in which case an unclosed tag is returned
     */
    static String element(String tagName, String content) {
        // For example, element("Flags", null) gives "<Flags />", while an empty string gives
        // "<Flags></Flags>".
        if (content == null) {
            return "<" + tagName + " />";
        } else {
            return openTag(tagName) + content +
                closeTag(tagName);
        }
    }

    /**
     * @param tagName
     * @param content if null, creates an unclosed empty attribute tag, such as <tagName attrName="attrValue"/>
     *
     * @return tag-attribute element
     */
    static String attributeElement(String tagName, String attrName,
                                   String attrValue, String content) {
        // For example, attributeElement("ServerAddress", "addresstype", "dns-port", null) gives
        // <ServerAddress addresstype="dns-port" />.
        return "<" + tagName + " " + attrName + "=\"" + attrValue + "\"" +
                ((content == null) ? " />" : (">" + content + closeTag(tagName)));
    }

    static String header() {
        return xmlDeclaration() + "\r\n" +
                "<!DOCTYPE NFuseProtocol SYSTEM \"NFuse.dtd\">" + "\r\n" +
                currentProtocol + "\r\n";
    }

    static String footer() {
        return FOOTER + "\r\n";
    }

    /**
     * Ensures that the XML declaration contains the correct encoding
     */
    private static void checkDeclaration(String declaration) throws IOException {
        String expectedDeclaration = xmlDeclaration();
        // A null line means the stream ended before any response.
        if (declaration == null)
            throw new ProtocolException("Got: end of stream, Expected: " + expectedDeclaration);
        // On a mismatch, the static spelling flips and the line is compared once more. A match
        // leaves the flipped spelling in place for later messages.
        if (!declaration.equals(expectedDeclaration)) {
            if (encoding.equals("UTF-8")) {
                encoding = "UTF8";
            }
            // check again with the expected declaration
            else if (encoding.equals("UTF8")) {
                encoding = "UTF-8";
            }
            if (!declaration.equals(xmlDeclaration())) {
                throw new ProtocolException("Got:" + declaration +
                        ", Expected: " + expectedDeclaration + " or " + xmlDeclaration());
            }
        }
    }

    /**
     * Ensures that the doctype is correct
     */
    private static void checkDoctype(String expectedDoctype, String doctype) throws IOException {
        if (!expectedDoctype.equals(doctype))
            throw new ProtocolException("Got:" + doctype +
                ", Expected: " + expectedDoctype);
    }

    static AddressResponse parseResponse(BufferedReader in) throws IOException
    {
        checkDeclaration(in.readLine()); // XML declaration
        String expectedDoctype = "<!DOCTYPE NFuseProtocol SYSTEM \"NFuse.dtd\">";

        checkDoctype(expectedDoctype, in.readLine());
        // The version line is read but not checked, so either protocol version is accepted.
        in.readLine();  // NFuseVersion
        String t = in.readLine(); // Response tag;
        if (t == null) throw new IOException("Unexpected end of response");
        // The response tag name selects the field layout used to parse the body.
        t = XmlLineParser.getTagName(t);
        AddressResponse r = parseResponseBody(t, in);
        // The footer line is consumed without being checked.
        in.readLine();  // Footer
        return r;
    }

    /**
     * Parse the response from the given input reader up to and including the
     * closing response tag. If the requested field is an error field, only
     * the contained ErrorId is returned.
     */
    private static AddressResponse parseResponseBody(String responseTag,
                                                     BufferedReader in) throws IOException {
        Object field = lookupFields(responseTag);

        return field instanceof String ?
            new AddressResponse(responseTag, (String)field, in) :
            new AddressResponse(responseTag, (String[])field, in);
    }
}

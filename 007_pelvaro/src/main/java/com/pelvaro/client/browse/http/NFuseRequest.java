/*
 * Builds the text of NFuse protocol requests. The constructor places each field line, ended by
 * CRLF, between the start and end tags of the request type, and toString adds the NFuseMessage
 * header and footer around it. The four fixed requests are created once and shared through static
 * getters. text is assigned only in the constructor, so sharing them never alters the body that is
 * sent.
 */
package com.pelvaro.client.browse.http;

/**
 * NFuseRequest represents a NFuse protocol request.
 *
 */
class NFuseRequest extends NFuseMessage {

    private String text;

    /**
     * Fixed address-type fields reused by every address request built in addressRequest.
     */
    static private final String clientAddressField = formatField("ClientAddress", "addresstype" , "dns-port", null);
    static private final String serverAddressField = formatField("ServerAddress", "addresstype" , "dns-port", null);
    static private final String altFlagsField = formatField("Flags", "alt-addr");
    static private final String flagsField = formatField("Flags", null);


    // Cached common requests
    static NFuseRequest appDataRequest = new NFuseRequest("RequestAppData",
            new String[] {
                formatField("Scope","traverse", "onelevel", null),
                formatField("ServerType","all"),
                formatField("ClientType","ica30")
            });

    static NFuseRequest protocolInfoRequest = new NFuseRequest("RequestProtocolInfo",
            new String[] {
                formatField("ServerAddress", "addresstype" , "dns-port", null),
            });

    static NFuseRequest serverDataRequest = new NFuseRequest("RequestServerData",
            new String[] {
                formatField("ServerType","all"),
                formatField("ClientType","all")
            });

    static NFuseRequest serverFarmDataRequest = new NFuseRequest("RequestServerFarmData",
            new String[] {
                formatField("Nil",null)
            });


    NFuseRequest(String type, String[] data) {
        StringBuffer request = new StringBuffer(startTag(type));
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                request.append(data[i]);
                request.append("\r\n");
            }
        }
        request.append(endTag(type));
        text = request.toString();
    }


    /**
     * The Name field nests an UnspecifiedName field between CRLFs, and the flags field carries
     * alt-addr only when useAlternate is set.
     */
    static NFuseRequest addressRequest(String address, String clientHost, boolean useAlternate) {

        return new NFuseRequest("RequestAddress",
            new String[] {
                formatField("Name", new StringBuffer("\r\n").append(formatField("UnspecifiedName",address)).append("\r\n").toString()),
                formatField("ClientName", clientHost),
                clientAddressField,
                serverAddressField,
                (useAlternate ? altFlagsField : flagsField)
            });

    }


    static NFuseRequest getAppDataRequest() {
        return appDataRequest;
    }

    static NFuseRequest getProtocolInfoRequest() {
        return protocolInfoRequest;
    }

    static NFuseRequest getServerDataRequest() {
        return serverDataRequest;
    }

    static NFuseRequest getServerFarmDataRequest() {
        return serverFarmDataRequest;
    }

    /**
     * Built on each call; the cached requests store only the body text, so the header and footer
     * are produced fresh every time.
     */
    public String toString() {
        // Build the entire request
        StringBuffer request = new StringBuffer(header());
        request.append(text);
        request.append(footer());  // The final footer
        return request.toString();
    }

    /**
     * Counts the characters of the full request, including header and footer, rather than its
     * encoded bytes.
     */
    int length2() {
        return toString().length();
    }

}

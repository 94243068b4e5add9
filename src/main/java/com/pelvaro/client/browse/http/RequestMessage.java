/*
 * Builds the XML text of NFuse requests. The constructor wraps pre-rendered elements, one per
 * line, in an opening and closing tag of the given name. toString adds NFuseMessage's declaration,
 * DOCTYPE and protocol header, plus the closing root tag. create builds an address request from a
 * client name suffix, a host, an alternate-address flag and optional BrowseTarget credentials.
 * getProtocolInfoRequest returns one shared protocol info request. The header comes from
 * NFuseMessage's static encoding and version fields, which other code toggles, so the output
 * depends on when toString is called.
 */
package com.pelvaro.client.browse.http;

/**
 * Builds request messages for browser communication.
 */
class RequestMessage extends NFuseMessage
{
    /**
     * Built once in the static block and returned by getProtocolInfoRequest.
     */
    static RequestMessage DEFAULT_PROTOCOL_INFO_REQUEST;
    /**
     * A null value makes these self-closing, e.g. <ClientAddress addresstype="dns-port" />.
     */
    private static final String CLIENT_ADDRESS_ELEMENT = elementWithAttribute(NFuseMessage.CLIENT_ADDRESS, NFuseMessage.ADDRESS_TYPE,
        NFuseMessage.DNS_PORT, null);
    private static final String SERVER_ADDRESS_ELEMENT = elementWithAttribute(NFuseMessage.SERVER_ADDRESS, NFuseMessage.ADDRESS_TYPE,
        NFuseMessage.DNS_PORT, null);
    /**
     * The Flags element carries alt-addr when an alternate address is requested; otherwise it is
     * an empty <Flags />.
     */
    private static final String FLAGS_ALT_ADDR = element(NFuseMessage.FLAGS, NFuseMessage.ALT_ADDR);
    private static final String FLAGS_DEFAULT = element(NFuseMessage.FLAGS, null);

    /**
     * Serialized request body.
     */
    private String body;

    static
    {
        // special singleton message
        String[] fields = { elementWithAttribute(NFuseMessage.SERVER_ADDRESS, NFuseMessage.ADDRESS_TYPE, NFuseMessage.DNS_PORT,
            null), };

        DEFAULT_PROTOCOL_INFO_REQUEST = new RequestMessage(NFuseMessage.REQUEST_PROTOCOL_INFO, fields);

    }

    /**
     * Each element is followed by CRLF. For example, a name "X" with one field "<A />" gives
     * "<X><A />\r\n</X>", and a null array gives "<X></X>".
     */
    RequestMessage(String name, String[] body)
    {
        StringBuffer b = new StringBuffer(openTag(name));
        if (body != null)
        {
            for (int i = 0; i < body.length; i++)
            {
                b.append(body[i]);
                b.append(CRLF);
            } // for
        }
        b.append(closeTag(name));
        this.body = b.toString();
    }

    static RequestMessage create(String clientNameSuffix, boolean isAltAddr, String matchingHost, BrowseTarget target)
    {
        return new RequestMessage(NFuseMessage.REQUEST_ADDRESS, buildAddressFields(clientNameSuffix, isAltAddr, matchingHost, target));
    }

    private static String[] buildAddressFields(String clientNameSuffix, boolean isAltAddr, String matchingHost, BrowseTarget target)
    {
        // Five fixed fields, plus a sixth Credentials element only when a target is given.
        int fieldCount = target != null ? 6 : 5;
        String[] f = new String[fieldCount];

        // name
        StringBuffer name = new StringBuffer();
        name.append(CRLF);
        // A null suffix gives <UnspecifiedName />, because escapeXml returns null for null.
        name.append(element(NFuseMessage.UNSPECIFIED_NAME, escapeXml(clientNameSuffix)));
        name.append(CRLF);
        f[0] = element(NFuseMessage.NAME, name.toString());
        f[1] = element(NFuseMessage.CLIENT_NAME, escapeXml(matchingHost));
        f[2] = CLIENT_ADDRESS_ELEMENT;
        f[3] = SERVER_ADDRESS_ELEMENT;
        f[4] = isAltAddr ? FLAGS_ALT_ADDR : FLAGS_DEFAULT;

        if (target != null)
        {
            f[5] = RequestMessage.buildCredentials(target);
        }

        return f;
    }

    private static String buildCredentials(BrowseTarget target)
    {
        // Mode 0 sends UserName, Password and Domain built from getHost, getAltHost, getContext,
        // getDomain and getOsType. Mode 1 sends an AnonymousUser element. Any other mode sends an
        // empty Credentials element.
        switch (target.getMode())
        {
            case 0:
            {
                String username = escapeXml(target.getHost());
                String password = escapeXml(target.getAltHost());
                String encoding = escapeXml(target.getContext());
                String domain = escapeXml(target.getDomain());
                String domainType = escapeXml(target.getOsType());

                // credentials body
                StringBuffer b = new StringBuffer();
                b.append(element(NFuseMessage.USER_NAME, username));
                b.append(CRLF);
                // A null password makes this element self-closing, but it keeps its encoding
                // attribute.
                b.append(elementWithAttribute(NFuseMessage.PASSWORD, NFuseMessage.ENCODING, encoding, password));
                b.append(CRLF);
                b.append(elementWithAttribute(NFuseMessage.DOMAIN, NFuseMessage.TYPE, domainType, domain));
                b.append(CRLF);
                return element(NFuseMessage.CREDENTIALS, b.toString());
            }

            case 1:
                return element(NFuseMessage.CREDENTIALS, element(NFuseMessage.ANONYMOUS_USER, null));

            default:
                // empty element
                return element(NFuseMessage.CREDENTIALS, null);
        }
    }

    private static String escapeXml(String s)
    {
        // Replaces the five XML special characters, e.g. "a<b" becomes "a&lt;b"; null passes
        // through unchanged.
        if (s == null) return null;
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static RequestMessage getProtocolInfoRequest()
    {
        return DEFAULT_PROTOCOL_INFO_REQUEST;
    }

    /**
     * toString
     */
    public String toString()
    {
        // The header is rebuilt on every call from NFuseMessage's current encoding and version.
        return buildHeader() + body + buildRootCloseLine();
    }

    /**
     * @return the length of the XML String
     */
    int xmlLength()
    {
        // Counts chars of the full message. This equals the encoded byte count only when each char
        // encodes as one byte.
        return toString().length();
    }


}

package com.pelvaro.client.browse.http;

import java.net.ProtocolException;

/**
 * Basic XML utilities.  Parsing is based on simple substring search.
 * Only single-valued tags are supported, and entities are not fully
 * supported.
 */
class XmlUtils {


    // Return the name in a XML element
    static String getTagName(String xml) throws ProtocolException {

        // Find the beginning of the <X> that wraps the element
        int start1;
        if ((start1 = xml.indexOf("<")) == -1) {
            throw new ProtocolException("Can't find beginning of <X> for: " + xml);
        }

        // Find the end of the <X> that wraps the element; a space could terminate as well as >
        int end1;
        if ((end1 = xml.indexOf(">", start1)) == -1) {
            throw new ProtocolException("Can't find end of <X> for: " + xml);
        }

        // A space might be inside <X attr1="1"> so find the sooner of a space or >
        int end2;
        int eof = end1;
        // The space search starts at the '<', so a space inside the tag name's attributes ends the
        // name early.
        end2 = xml.indexOf(" ", start1); // Take the sooner of space or >
        if (end2 != -1 && end2 < end1) {
            eof = end2;
        }

        return(xml.substring(start1+1, eof));
    }


    // Return the content in a XML element
    static String getTagContent(String xml) throws ProtocolException {

        // Find the beginning of the <X> that wraps the element
        int start1;
        // Content starts after the first '>' in the line, so the line must begin with the
        // element's own opening tag.
        if ((start1 = xml.indexOf(">")) == -1) {
            throw new ProtocolException("Can't find beginning of <X> for: " + xml);
        }

        // Find the end of the <X> that wraps the element (could be next element, <,
        // or occur after the final \r\n)

        int end1 = xml.indexOf("<", start1);
        if (end1 == -1) {
            throw new ProtocolException("Can't find end of <X> for: " + xml);
        }

        // A tag with nothing between '>' and '<' counts as having no content. getTagValue then
        // treats this as no match.
        if (end1 <= start1) {
            throw new ProtocolException("No content: " + xml);
        }

        return decodeEntities(xml.substring(start1+1, end1));
    }

    // Decodes numeric character references (&#NNN;); other entities are dropped
    static String decodeEntities(String source) {

        if (source.indexOf("&#") == -1) {
            return source;
        }

        StringBuffer target = new StringBuffer(source.length());

        int sourceIndex = 0;
        boolean done = false;

        while (!done) {
            // The loop assumes every "&#" has a closing ';'. Otherwise charAt throws
            // StringIndexOutOfBoundsException. An '&' not followed by '#' is dropped together with
            // the character after it.
            char c = source.charAt(sourceIndex++);

            if (c == '&') {
                if (source.charAt(sourceIndex++) == '#') {

                    // Pick up all of number; read up to, but not including, ;
                    StringBuffer num = new StringBuffer(4);
                    while ((c = source.charAt(sourceIndex++)) != ';') {
                        num.append(c);
                    }
                    // Only decimal references are parsed. For example, "&#65;" becomes 'A', while
                    // a hex form such as "&#x41;" throws NumberFormatException.
                    target.append((char)Integer.parseInt(num.toString(), 10));

                }

            } else {
                target.append(c);
            }

            if (sourceIndex == source.length()) {
                done = true;
            }
        }

        return target.toString();
    }


    /**
     * Escape a single character.
     */
    static String escapeChar(char c) {
        if (c == '&') {
            return "&amp;";
        } else if (c == '\'') {
            return "&apos;";
        } else if (c == '\"') {
            return "&quot;";
        } else if (c == '<') {
            return "&lt;";
        } else if (c == '>') {
            return "&gt;";
        } else {
            return new Character(c).toString();
        }
    }

    static boolean needsEscape(String source) {

        if (source.indexOf('&') != -1) return true;
        if (source.indexOf('\'') != -1) return true;
        if (source.indexOf('\"') != -1) return true;
        if (source.indexOf('<') != -1) return true;
        if (source.indexOf('>') != -1) return true;

        return false;
    }

    static String escape(String source) {
        String target = source;

        // The string is returned unchanged when no escaping is needed, which avoids building a new
        // one.
        if (needsEscape(source)) {
            target = escapeAll(source);
        }

        return target;
    }

    /**
     * Escape the source string.
     */
    static String escapeAll(String source) {

        StringBuffer target = new StringBuffer(source.length());

        for (int i = 0; i < source.length(); i++) {
            target.append(escapeChar(source.charAt(i)));
        }

        return target.toString();
    }

    // Return the content of a XML element whose tag name starts with tag
    static String getTagValue(String xml, String tag) {

        String value = null;

        try {
            // Matching is by prefix, so the tag "Name" also matches an element named "NameX". Any
            // parse failure yields null.
            if (getTagName(xml).startsWith(tag)) {
                value = getTagContent(xml);
            }
        } catch (ProtocolException pe) {
        }

        return value;
    }

    // Return the value of an attribute on a tag
    static String getAttribute(String xml, String tagName, String attributeName) {

        String value = null;

        String key = "<" + tagName + " " + attributeName + "=\"";

        int start1 = xml.indexOf(key);
        if (start1 >= 0) {
            int start2 = start1 + key.length();
            // The search for the closing quote starts one past the value's start. An empty value
            // "" therefore picks up the next quote in the line instead.
            int end1 = xml.indexOf('"', start2+1);
            if (end1 >= 0) {
                value = xml.substring(start2, end1);
            }
        }

        return value;
    }

}

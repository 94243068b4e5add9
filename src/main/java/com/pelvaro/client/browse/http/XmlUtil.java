package com.pelvaro.client.browse.http;

import java.net.ProtocolException;

/**
 * This class provides utility functions used by the NFuse Client implementation
 * to parse XML.
 * 
 */
class XmlUtil {

    /** Return the tag name of an XML element. */
    static String getTagName(String elem) throws ProtocolException {
        // Parsing uses the first '<' and the next '>' after it, so nesting and closing tags are
        // not handled. The name stops at the first space, so "<a b='1'>" gives "a".
        int openPos = elem.indexOf("<");
        if (openPos == -1)
            throw new ProtocolException(
                    "Can't find beginning of <X> for: " + elem);

        int closePos = elem.indexOf(">", openPos);
        if (closePos == -1)
            throw new ProtocolException("Can't find end of <X> for: " + elem);

        int spacePos = elem.indexOf(" ", openPos);

        int endOfName = closePos;
        if (spacePos != -1 && spacePos < closePos) {
            endOfName = spacePos;
        }
        return elem.substring(openPos + 1, endOfName);
    }

    /** Return the text content of an XML element. */
    static String getText(String elem) throws ProtocolException {
        // The content runs from the first '>' to the next '<'. For example, "<x>hi</x>" gives
        // "hi", and a self-contained "<x/>" has no later '<' and throws.
        int openPos = elem.indexOf(">");
        if (openPos == -1)
            throw new ProtocolException(
                    "Can't find beginning of <X> for: " + elem);

        int closePos = elem.indexOf("<", openPos);
        if (closePos == -1)
            throw new ProtocolException("Can't find end of <X> for: " + elem);

        // The earlier search starts at openPos, so this check fails only when the two positions
        // are equal.
        if (closePos <= openPos)
            throw new ProtocolException("No content: " + elem);

        String text = elem.substring(openPos + 1, closePos);

        return unescape(text);
    }

    /** Parse escape sequences into text entities. */
    static String unescape(String text) {
        // assume the entity is unescaped if there's no occurrence of the
        // escape sequence "&#"
        if (text.indexOf("&#") == -1) {
            return text;
        }
        // Only numeric entities of the form "&#NN;" are decoded, in decimal. For example,
        // "a&#65;b" gives "aAb". Named entities such as "&amp;" are not decoded and lose their '&'
        // and the next character.
        StringBuffer returnString = new StringBuffer(text.length());
        int currentPos = 0;
        boolean foundEnd = false;

        while (!foundEnd) {
            char ch = text.charAt(currentPos++);
            if (ch == '&') {
                ch = text.charAt(currentPos++);
                if (ch == '#') {
                    // take chars from String until ';' is hit and paste them
                    // into StringBuffer
                    StringBuffer tempBuf = new StringBuffer(4);
                    while ((ch = text.charAt(currentPos++)) != ';') {
                        tempBuf.append(ch);
                    }

                    int decValue = Integer.parseInt(tempBuf.toString(), 10);
                    ch = (char) decValue;

                    returnString.append(ch);
                }
            } else {
                returnString.append(ch);
            }

            // if we are at the end of the string, stop the loop
            if (currentPos == text.length()) {
                foundEnd = true;
            }
        }

        return returnString.toString();
    }

    /** Escape a character as a String. */
    static String escapeChar(char ch) {
        String escapeString;

        if (ch == '&')
            escapeString = "&amp;";
        else if (ch == '\'')
            escapeString = "&apos;";
        else if (ch == '"')
            escapeString = "&quot;";
        else if (ch == '<')
            escapeString = "&lt;";
        else if (ch == '>')
            escapeString = "&gt;";
        else
            escapeString = new Character(ch).toString();

        return escapeString;
    }

    /** Return whether a string contains a character that needs escaping. */
    static boolean needsEscape(String text) {
        if (text.indexOf('&') != -1)
            return true;
        if (text.indexOf('\'') != -1)
            return true;
        if (text.indexOf('"') != -1)
            return true;
        if (text.indexOf('<') != -1)
            return true;
        if (text.indexOf('>') != -1)
            return true;
        return false;
    }

    /** Escape text entities into escape sequences. */
    static String escape(String text) {
        String s = text;

        // perform unnecessary string operation only if actually necessary
        if (needsEscape(text)) {
            s = escapeString(text);
        }
        return s;
    }

    /** Escape an entire string. */
    static String escapeString(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            sb.append(escapeChar(ch));
        }
        return sb.toString();
    }

    /** Return the text value of an XML attribute. */
    static String getAttribute(String elem, String tagName, String attrName) {
        String value = null;
        // The attribute must directly follow the tag name after one space, so only the first
        // attribute of an element can be matched.
        String match = "<" + tagName + " " + attrName + "=\"";
        int pos = elem.indexOf(match);

        // If a matching tag was found...
        if (pos >= 0) {
            int start = pos + match.length();

            // Find the end of the value
            int eov = elem.indexOf('"', start);
            if (eov >= 0) {
                value = elem.substring(start, eov);
            }
        }
        return value;
    }

    /**
     * Check if an element has the given tag name. If it does return the
     * contents else return null
     */
    static String getTextIfTag(String xml, String tagName) {
        String text = null;
        try {
            // startsWith is used, so asking for "app" also matches "application".
            if (getTagName(xml).startsWith(tagName))
                text = getText(xml);
        }
        // just return null in the case of a Protocol Exception
        catch (ProtocolException pex) {
        }

        return text;
    }
}

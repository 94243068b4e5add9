package com.pelvaro.client.browse.http;

import java.net.ProtocolException;

/**
 * Static methods for XML processing
 */
class TagParser {
  /**
   * Return tag name
   * @param tag Contains tag in form <X...>
   * @return Tag name (e.g. X)
   * @throws ProtocolException if the tag has no '<' or no closing '>'
   */
  static String getTagName(String tag) throws ProtocolException {
    int icaret = tag.indexOf("<");
    if(icaret == -1) 
        throw new ProtocolException("Can't find beginning of <X> for: " + tag);
    // The search for '>' starts at '<', so an earlier '>' is ignored.
    int iSpace = tag.indexOf(">", icaret);
    if(iSpace == -1) 
        throw new ProtocolException("Can't find end of <X> for: " + tag);
    int iEq = tag.indexOf(" ", icaret);
    // The name ends at a space inside the tag, else at '>'. For example, "<Ticket a=1>" gives
    // "Ticket".
    int iF = ((iEq != -1) && (iEq < iSpace)) ? iEq : iSpace;
    return tag.substring(icaret + 1, iF);
  }
  
  /**
   * Content could be "", or "abc", or contain numeric character references.
   * @param tag tag in form <X>...</X>
   * @return The decoded contents of the tag <X>(contents)</X>
   */
  static String getTagContent(String tag) throws ProtocolException {
    int icaret = tag.indexOf(">");
    if(icaret == -1) 
        throw new ProtocolException("Can't find beginning of <X> for: " + tag);
    // Content runs from the first '>' to the next '<'. "<A>x</A>" gives "x" and "<A></A>" gives
    // "".
    int ieret = tag.indexOf("<", icaret);
    if(ieret == -1) 
        throw new ProtocolException("Can't find end of <X> for: " + tag);
    if(ieret <= icaret) 
        throw new ProtocolException("No content: " + tag);
    return decodeEntities(tag.substring(icaret + 1, ieret));
  }
  
  /**
   * Decodes numeric character references of the form "&#NNN;".
   * 
   * @return The contents unchanged if they hold no "&#", else the decoded text.
   */
  static String decodeEntities(String tagContents) {
    // The empty string returns here, so the loop below always has at least one character.
    if(tagContents.indexOf("&#") == -1)
        return tagContents;
    StringBuffer ret = new StringBuffer(tagContents.length());
    int i = 0;
    char c;
    boolean done = false;
    while(!done) {
        c = tagContents.charAt(i++);
        if(c == '&') {
            c = tagContents.charAt(i++);
            if(c == '#') {
                StringBuffer alDigits = new StringBuffer(4);
                // Digits up to ';' are read as decimal, so "&#65;" becomes 'A'. A trailing '&' or
                // a reference without ';' throws StringIndexOutOfBoundsException, and non-digits
                // throw NumberFormatException.
                while((c = tagContents.charAt(i++)) != ';') 
                    alDigits.append(c);
                c = (char)Integer.parseInt(alDigits.toString(), 10);
                ret.append(c);
            } else {
                // The '&' and the character after it are dropped
            }
        } else {
            ret.append(c);
        }
        if(i==tagContents.length())
            done = true;
    }
    return ret.toString();
  }
  
  /**
   * @param tag Tag of type <Ticket>NNNNNNN</Ticket>
   * @param ticketName Prefix the tag name must start with
   * @return decoded content or null
   */
  static String getTagContentIfPrefixed(String tag, String ticketName) {
    String ret = null;
    try {
        String t = getTagName(tag);
        // This is a prefix test, so "TicketX" also matches "Ticket". Malformed tags give null.
        if(t.startsWith(ticketName))
            ret = getTagContent(tag);
    } catch(ProtocolException pe) {
    // It's ok to have this not happen: you'll just get null
    }
    return ret;
  }
  // class TagParser
}

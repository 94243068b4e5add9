/*
 * Loads every byte at a URL in the constructor, then hands out one token per call to next: a text
 * run, the inside of a tag without its angle brackets, a decoded entity, or, in preformatted mode,
 * runs of spaces, newlines and tabs. Comments are skipped, and outside preformatted mode
 * whitespace only sets a flag. After each call the caller reads tagSeen, entitySeen and
 * whitespaceSeen to learn what the token was. Once an encoding other than the default is set, each
 * text run is split at line-break boundaries by a BreakIterator. The remaining pieces are returned
 * by later calls before any further bytes are read.
 */
package com.pelvaro.client.help;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.BreakIterator;

/**
 * Reads an HTML document from a URL and splits its bytes into tokens:
 * text, tags, entities and whitespace.
 */
public class HtmlTokenizer {

    /**
     * data holds the whole document, length counts its valid bytes and pos is the read cursor into
     * it.
     */
    private byte[] data;
    private boolean preformatted;
    private boolean open;
    private int pos;
    private int length;
    public boolean tagSeen, entitySeen, whitespaceSeen;

    /**
     * Line-breaking state: lineText is the decoded run being split, and lineStart is the boundary
     * where the next piece begins.
     */
    boolean lineBreaking = false;
    BreakIterator lineIterator;
    int lineStart;
    String lineText;    

    private static final String DEFAULT_ENCODING = "iso-8859-1";
    private String encoding = DEFAULT_ENCODING;

    public HtmlTokenizer(URL url) {
        DataInputStream input;
        byte[] buffer;
        int read;
        InputStream stream = null;
        try {
            stream = url.openStream();
        } catch (IOException x) {
            // When the URL cannot be opened, data stays null and hasMore reports false.
            open = false;
            return;
        }
        input = new DataInputStream(stream);
        byte[] prev;
        length = 0;
        buffer = new byte[4096];
        // The inner loop retries reads that return zero bytes, and a read error counts as end of
        // stream. Each chunk grows the array by copying: chunks of 4096 and 100 bytes give length
        // 4196.
        do {
			do {
				try {
					read = input.read(buffer);
				} catch (IOException x) {
					read = -1;
				}
			} while (read == 0);
            if (read > 0) {
                prev = data;
                data = new byte[length + read];
                for (int i = 0; i < length; i++) {
                    data[i] = prev[i];
                }
                for (int i = 0; i < read; i++) {
                    data[i + length] = buffer[i];
                }
                length = length + read;
            }
        } while (read >= 0);
        try {
            input.close();
        } catch (IOException e) {
        }
        pos = 0;
        open = true;
        tagSeen = false;
        entitySeen = false;
        preformatted = false;
        whitespaceSeen = false;
    }

    public void setPreformatted(boolean p) {
        preformatted = p;
    }

    public boolean hasMore() {
        // Stays true while pos equals length, so one more call to next can be made; that call
        // returns null and clears open.
        return open && pos <= length;
    }

    public String next() {
        String t;
        byte b;
        int textpos;

        // Pieces left from a split text run are served before any new bytes are read.
        if (lineIterator != null) {
            t = nextLine();
            if (t != null) {
                return t;
            }
        }
        // whitespaceSeen is not reset here; once set it stays true until the caller clears it.
        tagSeen = false;
        entitySeen = false;
        while (true) {
            if (pos >= length) {
                open = false;
                return null;
            }
            textpos = pos;
            pos = skipSpaces(pos);
            if (pos > textpos) {
                if (preformatted) {
                    // In preformatted mode a run of spaces is a token of its own, and newlines and
                    // tabs come back one per call just below.
                    return textBetween(textpos, pos, false);
                } else {
                    whitespaceSeen = true;
                }
            }
            if (pos >= length) {
                // Trailing whitespace gives null but leaves open set; the next call then closes
                // the tokenizer.
                return null;
            }
            b = data[pos];
            if (preformatted) {
                if (b == (byte) '\n') {
                    pos = pos + 1;
                    return "\n";
                } else if (b == (byte) '\t') {
                    pos = pos + 1;
                    return "\t";
                } else if (b == (byte) '\r') {
                    // Carriage returns are dropped, so a CRLF pair yields a single newline token.
                    pos = pos + 1;
                    continue;
                }
            }
            if (b == (byte) '&') {
                entitySeen = true;       
                textpos = pos + 1;
                // skipEntity stops just past a semicolon or at a delimiter. For "&amp;" the name
                // "amp" is decoded to "&". For "&x y" the last byte read is 'x', so only "&" is
                // returned and "x" comes back as text on the next call.
                pos = skipEntity(textpos);
                // pos - 1 leaves out the semicolon; an '&' with no semicolon comes back as plain
                // text.
                if (data[pos - 1] != (byte) ';') {
                    pos = textpos;
                    return "&";
                }
                return decodeEntity(textBetween(textpos, pos - 1, false));
            } else if (b == (byte) '<') {
                if (data[pos + 1] == (byte) '!' &&
                    data[pos + 2] == (byte) '-' &&
                    data[pos + 3] == (byte) '-' ) {
                    // Skips to just past the closing "-->" and loops again without returning a
                    // token.
                    pos = skipComment(pos + 4);
                } else {
                    tagSeen = true;
                    textpos = pos + 1;
                    pos = skipTag(textpos);
                    // The brackets are left out, so "<b>" yields "b".
                    return textBetween(textpos, pos - 1, false);
                }
            } else {
                textpos = pos;
                pos = skipText(pos);
                // A text run ends at whitespace, '<' or '&'. Only text runs can be split into
                // lines.
                return textBetween(textpos, pos, true);
            }
        }
    }


    /**
     * Returns the text between the previous boundary and the next one. At DONE it clears the line
     * state and returns null, so next goes back to reading bytes.
     */
    String nextLine() {
        int start;
        start = lineStart;
        lineStart = lineIterator.next();
        if (lineStart == BreakIterator.DONE) {
            lineIterator = null;
            lineText = null;
            return null;
        } else {
            return lineText.substring(start, lineStart);
        }
    }

    void setEncoding(String s) {
        encoding = s;
        // Line breaking is never switched off again, even if the default encoding is set later.
        if (!DEFAULT_ENCODING.equals(encoding)){
            lineBreaking = true;
        }
    }

    String textBetween(int start, int end, boolean lines) {
        String text = null;
        try {
            // Bytes are decoded with the current encoding, so a multi-byte run stays whole here.
            text = new String(data, start, end - start, encoding);
        } catch (UnsupportedEncodingException e) {
            System.out.println(new StringBuffer("UnsupportedEncodingException - ").append(encoding).toString());
            // On failure text stays null for this call; only later calls fall back to iso-8859-1.
            encoding = DEFAULT_ENCODING;
        }
        if (lines && lineBreaking) {
            // The first piece is returned now and the rest through nextLine on later calls.
            lineIterator = BreakIterator.getLineInstance();
            lineText = text;
            lineIterator.setText(lineText);
            lineStart = lineIterator.first();
            return nextLine();
        }
        return text;
    }

    /**
     * The first seven names match in any case; the accented letters match case-sensitively because
     * case picks the letter. "#" followed by digits is read as a decimal code, so "&#65;" yields
     * the char with code 65. Any other name becomes a single space.
     */
    String decodeEntity(String ent) {
        String ans;
        char[] c = new char[1];
        if (ent.equalsIgnoreCase("nbsp"))      { ans = " "; }
        else if (ent.equalsIgnoreCase("lt"))   { ans = "<"; }
        else if (ent.equalsIgnoreCase("gt"))   { ans = ">"; }
        else if (ent.equalsIgnoreCase("amp"))  { ans = "&"; }
        else if (ent.equalsIgnoreCase("quot")) { ans = "\""; }
        else if (ent.equalsIgnoreCase("copy")) { c[0] = (char) 169; ans = new String(c); }
        else if (ent.equalsIgnoreCase("reg"))  { c[0] = (char) 174; ans = new String(c); }
        else if (ent.equals("Auml")) { c[0] = (char) 196; ans = new String(c); }
        else if (ent.equals("auml")) { c[0] = (char) 228; ans = new String(c); }
        else if (ent.equals("Ouml")) { c[0] = (char) 214; ans = new String(c); }
        else if (ent.equals("ouml")) { c[0] = (char) 246; ans = new String(c); }
        else if (ent.equals("Uuml")) { c[0] = (char) 220; ans = new String(c); }
        else if (ent.equals("uuml")) { c[0] = (char) 252; ans = new String(c); }
        else if (ent.equals("Agrave")) { c[0] = (char) 192; ans = new String(c); }
        else if (ent.equals("agrave")) { c[0] = (char) 224; ans = new String(c); }
        else if (ent.equals("Egrave")) { c[0] = (char) 200; ans = new String(c); }
        else if (ent.equals("egrave")) { c[0] = (char) 232; ans = new String(c); }
        else if (ent.equals("Aacute")) { c[0] = (char) 193; ans = new String(c); }
        else if (ent.equals("aacute")) { c[0] = (char) 225; ans = new String(c); }
        else if (ent.equals("Eacute")) { c[0] = (char) 201; ans = new String(c); }
        else if (ent.equals("eacute")) { c[0] = (char) 233; ans = new String(c); }
        else if (ent.equals("Iacute")) { c[0] = (char) 205; ans = new String(c); }
        else if (ent.equals("iacute")) { c[0] = (char) 237; ans = new String(c); }
        else if (ent.equals("Oacute")) { c[0] = (char) 211; ans = new String(c); }
        else if (ent.equals("oacute")) { c[0] = (char) 243; ans = new String(c); }
        else if (ent.equals("Uacute")) { c[0] = (char) 218; ans = new String(c); }
        else if (ent.equals("uacute")) { c[0] = (char) 250; ans = new String(c); }
        else if (ent.equals("Otilde")) { c[0] = (char) 213; ans = new String(c); }
        else if (ent.equals("otilde")) { c[0] = (char) 245; ans = new String(c); }
        else if (ent.equals("Ntilde")) { c[0] = (char) 209; ans = new String(c); }
        else if (ent.equals("ntilde")) { c[0] = (char) 241; ans = new String(c); }
        else if (ent.charAt(0) == '#') {
            c[0] = (char) TagParser.parseDecimal(ent.substring(1));
            ans = new String(c);
        } else { ans = " "; }
        return ans;
    }

    /**
     * In preformatted mode only spaces are skipped, so newlines and tabs reach next as tokens;
     * otherwise all four whitespace bytes are skipped.
     */
    int skipSpaces(int start) {
        int i;

        i = start;
        if (preformatted) {
            while (i < length && data[i] == (byte) ' ') {
                i = i + 1;
            }
            return i;
        } else {
            while (i < length) {
                byte b;
                b = data[i];
                if (b == (byte) ' ' || b == (byte) '\n' || b == (byte) '\r' || b == (byte) '\t') {
                    i = i + 1;
                } else {
                    return i;
                }
            }
            return i;
        }
    }

    int skipText(int start) {
        int i;

        i = start;
        while (i < length) {
            byte b;
            b = data[i];
            if (b == (byte) ' ' || b == (byte) '<' || b == (byte) '&' || b == (byte) '\n' || b == (byte) '\t' || b == (byte) '\r') {
                return i;
            } else {
                i = i + 1;
            }
        }
        return i;
    }

    /**
     * Returns the index just past "-->". The search stops two bytes before the end, since the
     * marker needs three bytes.
     */
    int skipComment(int start) {
        int i;

        i = start;
        while (i < length-2) {
            if (data[i] == (byte) '-' && data[i+1] == (byte) '-' && data[i + 2] == (byte) '>') {
                i = i + 3;
                return i;
            } else {
                i = i + 1;
            }
        }
        return i;
    }

    /**
     * Returns the index just past '>', or length if there is none.
     */
    int skipTag(int start) {
        int i;

        i = start;
        while (i < length) {
            byte b;
            b = data[i];
            if (b == (byte) '>') {
                i = i + 1;
                return i;
            } else {
                i = i + 1;
            }
        }
        return i;
    }

    /**
     * Stops at the same delimiters as skipText, so an entity never runs into whitespace or markup.
     */
    int skipEntity(int start) {
        int i;

        i = start;
        while (i < length) {
            byte b;
            b = data[i];
            if (b == (byte) ';') {
                i = i + 1;
                return i;
            } else if (b == (byte) ' ' || b == (byte) '<' || b == (byte) '&' || b == (byte) '\n' || b == (byte) '\t' || b == (byte) '\r') {
                return i;
            } else {
                i = i + 1;
            }
        }
        return i;
    }
}

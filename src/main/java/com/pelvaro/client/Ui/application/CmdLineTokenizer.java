package com.pelvaro.client.Ui.application;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Tokenizes the command line.
 *
 * Tokens are separated by whitespace outside double quotes.  The quote
 * characters are removed, and quoted parts are joined to the text
 * directly before and after them.
 *
 * Example:  abc"x y"z   --- will become one element: abcx yz
 */
public class CmdLineTokenizer extends StringTokenizer
{
    private static final String DEBUG_PREFIX = "CmdLineTokenizer>   ";
    private Enumeration elements;

    private Vector tokens;

    /**
     * Creates a new CmdLineTokenizer parsing tokens from an input string.
     * @param input the input string
     */
    public CmdLineTokenizer(String input)
    {
        // The StringTokenizer base gets an empty string; every public method is overridden to read
        // from the prebuilt token list.
        super("");

        tokens = new Vector();

        tokenize(input);
    }

    /**
     * Splits the input string into tokens at spaces, tabs and line breaks
     * that are not inside double quotes.
     */
    private void tokenize(String input)
    {
        StringBuffer token = new StringBuffer();
        int pos = 0;
        boolean tag = false;
        for (int i = 0; i < input.length(); ++i) {
            char ch = input.charAt(i);

            // Text before the quote is added to the current token and not emitted, which joins
            // quoted and unquoted parts.
            if (ch == '"') {
                tag = !tag;
                if (pos == i) {
                    // Nothing pending before the quote.
                    ++pos;
                } else {
                    String str = input.substring(pos, i);
                    pos = i + 1;
                    token.append(str);
                }
            } else if ((ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r')
                    && tag == false) {
                if (pos == i) {
                    ++pos;
                    // After a quote or a run of blanks the pending text is already in the token;
                    // it is emitted only if not empty, so repeated blanks give no empty tokens.
                    if (token.length() != 0) {
                        tokens.addElement(token.toString());
                        token = new StringBuffer();
                    }
                } else {
                    String str = input.substring(pos, i);
                    pos = i + 1;
                    token.append(str);
                    tokens.addElement(token.toString());
                    token = new StringBuffer();
                }
            }
        }

        // Any tail text after the last separator or quote is emitted, as is text left in the
        // buffer after a closing quote.
        if (pos < input.length()) {
            token.append(input.substring(pos));
            tokens.addElement(token.toString());
        } else if (token.length() != 0) {
            tokens.addElement(token.toString());
        }

        // reset the enumeration
        elements = tokens.elements();
    }

    // From StringTokenizer

    /**
     * Returns the count of the number of tokens available.
     * @return the number of elements
     */
    public int countTokens()
    {
        return tokens.size();
    }

    /**
     * Returns <code>true</code> if more tokens are available.
     * @return <code>true</code> if more tokens
     */
    public boolean hasMoreElements()
    {
        return elements.hasMoreElements();
    }

    /**
     * Like {@link #hasMoreElements}.
     * @see #hasMoreElements
     */
    public boolean hasMoreTokens()
    {
        return hasMoreElements();
    }

    /**
     * Returns the next token.
     * @return the next element
     */
    public Object nextElement()
    {
        return elements.nextElement();
    }

    /**
     * Returns the next token.
     * @return the next token
     */
    public String nextToken()
    {
        return (String) nextElement();
    }

    /**
     * Returns the next token.
     * @return the next token
     */
    public String nextToken(String delims)
    {
        // Separators are fixed when the tokenizer is built, so the delimiters passed in are
        // ignored.
        return nextToken();
    }
}

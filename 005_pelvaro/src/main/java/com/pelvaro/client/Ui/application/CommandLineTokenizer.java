package com.pelvaro.client.Ui.application;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/** 
 * Command line tokenizer based on a StringTokenizer.
 */
public
class CommandLineTokenizer
extends
StringTokenizer
{
    private static final String logPrefix =
        "CmdLineTokenizer>   ";

    private Enumeration tokenEnumeration; 
    private Vector tokens;

    /** 
     * CommandLineTokenizer constructor.
     * @param str string to tokenize.
     */
    public
    CommandLineTokenizer(
        String str
        )
    {
        // Constructs a string tokenizer for the specified string.
        // String must not be null.
        super("");

        // The superclass gets an empty string, so its own token state stays empty and every public
        // method here reads from this list instead. The list must exist before tokenize runs.
        tokens = new Vector();
        tokenize(str);
    }

    /** 
     * Splits the string into tokens.
     * @param str string to tokenize.
     */
    private void 
    tokenize(String str) {
        StringBuffer        cmd = new StringBuffer();
        boolean             evenQuotes = true;
        int                 lptr = 0;
        String              tmpStr = null;

        // Quoted text joins whatever is next to it. For a"b c"d e the tokens are "ab cd" and "e",
        // with the quotes dropped.
        for (int i = 0; i < str.length(); i++) {
            
            // Parsing the command line into tokens manually. Split on 
            // spaces unless in a quoted string. 

            // Separators:    ' ' '\t' '\r' '\n' 

            if (str.charAt(i) == '"') {
                // Toggle start/stop of quote 
                evenQuotes = (evenQuotes) ? false : true;
                // A quote right at the token start is only skipped. Text before a later quote
                // stays in cmd, so it is not emitted yet.
                if (lptr == i) {
                    lptr++;
                } else {
                    // Capture the token
                    tmpStr = str.substring(lptr, i);
                    lptr = i + 1;
                    cmd.append(tmpStr);
                }
            } else if ((str.charAt(i) == ' ')  ||
                       (str.charAt(i) == '\t') ||
                       (str.charAt(i) == '\n') ||
                       (str.charAt(i) == '\r')) {

                if (evenQuotes) {

                    // Not within a quote string.
                    if (lptr == i) {
                        // Ignore a space if at the begining of the string 
                        // to the left of the pointer
                        lptr++;
                        // A separator just after a closing quote emits the quoted text. For "x y"
                        // z the tokens are "x y" and "z".
                        if (cmd.length() != 0) {
                            tokens.addElement(cmd.toString());
                            cmd = new StringBuffer();
                        }
                    } else {
                        // Capture the token
                        tmpStr = str.substring(lptr, i);
                        lptr = i + 1;
                        cmd.append(tmpStr);
                        tokens.addElement(cmd.toString());
                        cmd = new StringBuffer();
                    }  
                }
            }
        }

        // Capture the last token on the command line
        if (lptr < str.length()) {
            // With an unbalanced quote, everything to the end, separators included, becomes one
            // token. An empty pair "" gives no token.
            tmpStr = str.substring(lptr);
            cmd.append(tmpStr);
            tokens.addElement(cmd.toString());
        } else {
            if (cmd.length() != 0) {
                tokens.addElement(cmd.toString());
            }
        }
        
        // There is a single enumeration, so the tokens can be read only once.
        tokenEnumeration = tokens.elements();
    }

    /** 
     * The official StringTokenizer.countTokens().
     * @return number of tokens in command line.
     */
    public 
    int countTokens() {
        // This is the total count, not the number still left to read.
        return tokens.size();
    } 

    /** 
     * The official StringTokenizer.hasMoreElements().
     * @return true if more elements.
     */
    public 
    boolean hasMoreElements() {
        return(tokenEnumeration.hasMoreElements());
    } 

    /** 
     * The official StringTokenizer.hasMoreTokens().
     * @return true if more tokens.
     */
    public 
    boolean hasMoreTokens()  {
        return hasMoreElements();
    }

    /** 
     * The official StringTokenizer.nextElement().
     * @return next element.
     */
    public 
    Object nextElement() {
        return tokenEnumeration.nextElement();
    } 

    /** 
     * The official StringTokenizer.nextToken().
     * @return next token.
     */
    public 
    String nextToken() {
        return (String)nextElement();
    }

    /** 
     * The official StringTokenizer.nextToken().
     * @param delim is a delimiter. 
     * This method ignores whatever delimiters are passed 
     * in and that used in the tokenize method.
     * @return next token.
     */
    public 
    String nextToken(String delim) {
        // The delimiter argument has no effect on splitting.
        return nextToken();
    }
}

/*
 * Splits a command line into arguments, breaking on whitespace outside double quotes, and stores
 * every token in a Vector up front. The base tokenizer is built on an empty string, so each public
 * method is overridden to read from that list instead.
 */
package com.pelvaro.client.Ui.application;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class CommandLineTokenizer extends StringTokenizer{

    private final static String LOG_PREFIX = "CmdLineTokenizer>   ";
    private Enumeration eTokens;
    private Vector v;

    public CommandLineTokenizer(String s){
        super("");
        v = new Vector();
        tokenize(s);
    }

    // splits on whitespace outside double quotes; the quotes themselves are dropped
    private void tokenize(String s){
        StringBuffer temp=new StringBuffer();
        boolean outsideQuotes=true;
        // Start of the next run of text not yet copied; at each quote or separator the span from
        // here to i is added to temp in one substring.
        int quotingLimit=0;
        // For a "b c" d the loop yields a, b c and d. A quote inside a word joins the parts, so
        // x"y z" gives xy z.
        for(int i=0; i < s.length();){
            if(s.charAt(i)=='"'){
                outsideQuotes = outsideQuotes? false : true;

                // An empty span copies nothing, so an empty quoted argument "" produces no token.
                if(quotingLimit==i){
                    quotingLimit=i+1;

                }else{
                    String temp2=s.substring(quotingLimit, i);
                    quotingLimit=i+1;
                    temp.append(temp2);

                }
                i = i + 1;
            }else if(
                (s.charAt(i)==' ' ||
                s.charAt(i)=='\t' ||
                s.charAt(i)=='\n'||
                s.charAt(i)=='\r') && outsideQuotes)
            {
                // Repeated separators give no empty tokens: the first one flushes temp, and later
                // ones find an empty span and an empty temp.
                if(i==quotingLimit){
                    quotingLimit=i+1;
                    if(temp.length()!=0){
                        v.addElement(temp.toString());
                        temp=new StringBuffer();
                    }
                }else{
                    String temp2=s.substring(quotingLimit, i);
                    quotingLimit=i+1;
                    temp.append(temp2);
                    v.addElement(temp.toString());
                    temp=new StringBuffer();
                }

                i = i + 1;
            }else{
                i=i + 1;
            }
        }
        // Flushes the trailing text; an unclosed quote simply runs to the end of the string.
        if(quotingLimit < s.length()){
            String t = s.substring(quotingLimit);
            temp.append(t);
            v.addElement(temp.toString());
        }else if(temp.length()!=0){
            v.addElement(temp.toString());
        }

        eTokens=v.elements();
    }

    public int countTokens(){
        return v.size();
    }

    public boolean hasMoreElements(){
        return eTokens.hasMoreElements();
    }

    public boolean hasMoreTokens(){
        return hasMoreElements();
    }

    public Object nextElement(){
        return eTokens.nextElement();
    }

    public String nextToken(){
        return (String)nextElement();
    }

    /**
     * The delimiter is ignored, because tokens are fixed at construction.
     */
    public String nextToken(String s){
        return nextToken();
    }

}

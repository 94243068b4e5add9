package com.pelvaro.client.Ui.application;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/** Tokenizer for command lines that extends java.util.StringTokenizer.
  * Tokens are separated by whitespace outside of double quotes; the
  * quote marks themselves are removed from the tokens.
  */

public class CmdLineTokenizer extends StringTokenizer
{	
	/******************** Private Constants ********************/
	private static final String
		PREFIX_TAG			= "CmdLineTokenizer>   ";
		
	private Enumeration tokenEnumerator;
	private Vector tokens = new Vector();
		
	/**
	 * Constructor for the CmdLineTokenizer from a string
	 *
	 * @param	cmdLine -	the raw command line to be tokenized
	 */		
	public CmdLineTokenizer(String cmdLine)
    {
 	   // The parent tokenizer is given an empty string, and every token method is overridden to
 	   // use the precomputed list instead.
 	   super ("");	// seed super 
 	   tokenize(cmdLine);
 	}


	/**
	 * Create the list of all the tokens in the string. This is precomputed
     * during construction.
	 */
	private void tokenize(String commandLine)
	{   
 		
		StringBuffer current = new StringBuffer();      // keeps track of our 'buffered' string
        int previousIndex = 0;                          // keep track of parsing state
        boolean inQuotes = false;                       // keep track of whether or not we're inside quotes
  
        // sequence through all characters in the string
        for (int ich = 0; ich < commandLine.length(); ich++) {
            // keep track of the character we're currently looking at
            char current_character = commandLine.charAt(ich);
  
            // first see if we're at a quote mark
            if (current_character == '\"') {
	               // A quote mark only toggles quoting and is never added to a token. Quoted and
	               // unquoted text next to each other join into one token, so a"b c"d gives "ab
	               // cd".
	               inQuotes = !inQuotes;
  
     	           // This handles a quote mark that comes right after a delimiter or another
     	           // quote: the position moves past it with nothing to copy.
     	           if (previousIndex == ich) {
	                      // nothing pending before this quote mark; just skip it
	                      previousIndex++;
	              }

	              else {
    	                  // Append the text before the quote mark to the buffer.
     	                 String sub = commandLine.substring(previousIndex, ich);
      	                   previousIndex = ich + 1;  // skip the quote mark
	                         current.append(sub);
	              }
            }
      		// not a quote mark - whitespace outside of quotes ends a token:
      		//		space, horizontal tab, newline, or carriage return
			else if (((current_character == ' ') || (current_character == '\t') || (current_character == '\n') || (current_character == '\r'))
      					&& (inQuotes == false)) {
			
  	              if (previousIndex == ich) {
      		      	// nothing pending before this delimiter; skip it
     	                 previousIndex++;
     	             // Text collected before a quote is emitted when the next delimiter arrives.
     	             // Runs of whitespace do not create empty tokens.
     	             if (current.length() != 0) {   
     	              		// we have elements that are already in here - they
     	              		// make up the token
    			          	tokens.addElement(current.toString());
	                         current = new StringBuffer();
             	     }
	                 }

 	                else {
     	              // otherwise we're parsing - grab out the string
      	             String sub = commandLine.substring(previousIndex, ich);
      	                 // advance our index to the next location so we don't pick
      	                 // up the delimiter
      	                 previousIndex = ich + 1;
      	                 current.append(sub);

      		          	// A token is emitted at the delimiter that ends it. For example, "a b"
      		          	// gives "a", then "b" at the end of the input.
      		          	tokens.addElement(current.toString());
	                     current = new StringBuffer();
      	           }
      		}
	}

	// now see if we need to place any leftover values in our buffer
        if (previousIndex < commandLine.length()) {
			 // still there are some characters left after the last delimiter
           	String sub = commandLine.substring(previousIndex);

            // Leftover text at the end is always emitted, even if a quote was never closed.
            current.append(sub);
            tokens.addElement(current.toString());
       }
       else {
			// This emits text that ended with a closing quote at the very end of the input, such
			// as "x".
			if (current.length() != 0) {
				// well at least add in the buffer
				tokens.addElement(current.toString());
          	}
        }         

        // The enumeration is created once, so the tokens can only be read through a single time.
        tokenEnumerator = tokens.elements();	// set up the enumeration thing
     }


    /**
     * returns the number of tokens in the string.
     */
    public int countTokens()
    {	return tokens.size();
    }


    /**
     * Returns true if the string has more tokens.
     */
    public boolean hasMoreElements()
    {return tokenEnumerator.hasMoreElements();
    }


    /**
     * hasMoreTokens();
     *
     *           Returns true if the string has more tokens.
     */
    public boolean hasMoreTokens()
	{
	   return hasMoreElements();
    }


     /**
     * nextElement();
     * 
     *          Returns the next token in the string.
     */
    public Object nextElement()
    {  return tokenEnumerator.nextElement();
   }

    /**
     * 
     *          Returns the next token in the string.
     */
    public String nextToken()
   {return (String) nextElement();
   }
 
   /**
    * nextToken(String delim)
    *           Returns the next token in the string. The argument
     *          is ignored.
    */
   public String nextToken(String delim)
   {  return nextToken(); 
   }
}

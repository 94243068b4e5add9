package com.pelvaro.client.browse;

import java.io.IOException;

/** Exception thrown when all browser resolvers fail.
 */
public final class AllBrowsersFailedException extends IOException
{
    /** Collection of browser addresses the user tried to use */
    public final String[] browserAddresses;    
    
    /** Collection of exceptions/causes that correspond with the browser addresses */
    public final Throwable[] causes;
    
    /** Construct new exception indicating that all browsers have failed
     * 
     * @param browserAddresses collection of browser addresses
     * @param causes corresponding exceptions
     */
    public AllBrowsersFailedException(String[] browserAddresses, Throwable[] causes)
    {
        super("All browsers failed - cannot do ICA browsing");
        
        // The arrays are parallel: causes[i] belongs to browserAddresses[i]. A length mismatch is
        // rejected, and a null array throws NullPointerException here.
        if(browserAddresses.length != causes.length)
        {
            throw new IllegalArgumentException();
        }
        
        // The arrays are stored as given, not copied, so later changes made by the caller show
        // through.
        this.browserAddresses = browserAddresses; 
        this.causes = causes;
    }
}

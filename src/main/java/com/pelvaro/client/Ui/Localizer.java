package com.pelvaro.client.Ui;

import java.util.Locale;

/**
   Static wrapper for the locale string handling functionality.
 */
public class Localizer
{
    /**
     * Shared by all callers, and replaced by setListener.
     */
    private static StringLocalizer listener;

    /**
       Unconstructable class, due to lack of non-private constructor.
     */
    private Localizer()
    {}//end Localizer(...)


    /**
       Setter method for the listener reference.  Anyone may alter which
       entity handles the localization requests.
     */
    public static void setListener(StringLocalizer newListener)
    {
	listener = newListener;
    }//end setListener(...)


    /**
       This method forwards requests to the listener.
     */
    public static void localize(String value, Locale locale)
    {
	// The listener must be set first; a null listener throws NullPointerException.
	listener.localize(value, locale);
    }//end localize(...)
}//end class Localizer

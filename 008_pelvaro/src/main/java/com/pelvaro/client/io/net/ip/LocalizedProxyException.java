/*
 * Exception whose localized message combines an optional extra resource text with the superclass's
 * keyed text, then fills in the arguments with MessageFormat. The extra key is held here, while
 * the first argument and the arguments array go to the superclass.
 */
package com.pelvaro.client.io.net.ip;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class LocalizedProxyException extends com.pelvaro.client.util.LocalizedException
{

    String resourceKey;

    public LocalizedProxyException(String s, Throwable throwable, String s1)
    {
        super(s, throwable, null);
        resourceKey = s1;
    }

    public LocalizedProxyException(String s, Throwable throwable, String s1, Object aobj[])
    {
        super(s, throwable, aobj);
        resourceKey = s1;
    }

    public LocalizedProxyException(String s, String s1)
    {
        super(s, null, null);
        resourceKey = s1;
    }

    public LocalizedProxyException(String s, String s1, Object aobj[])
    {
        super(s, null, aobj);
        resourceKey = s1;
    }

    public LocalizedProxyException(String s, Throwable throwable, Object aobj[])
    {
        super(s, throwable, aobj);
        resourceKey = null;
    }

    public LocalizedProxyException(String s, Object aobj[])
    {
        super(s, null, aobj);
        resourceKey = null;
    }

    public String getLocalizedMessage()
    {
        ResourceBundle resourcebundle = com.pelvaro.client.LocaleStrings.engineStrings;
        String s = null;
        // ResourceBundle.getString throws MissingResourceException for an absent key, so both keys
        // must exist in the engine strings.
        if(resourceKey != null)
            s = resourcebundle.getString(resourceKey);
        String s1 = resourcebundle.getString(super.getKey());
        if(s != null)
            s1 = (new StringBuffer()).append(s).append("\n\n").append(s1).toString();
        Object aobj[] = getArguments();
        // Formatting runs on the joined text, so placeholders and quotes in the extra text are
        // interpreted too.
        if(aobj != null)
            s1 = MessageFormat.format(s1, aobj);
        return s1;
    }
}

package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.util.NameConverter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Simple filename filter helper for directory listings
 * 
 * <p>
 * This is optimized for an exact name match; i.e. no wild cards present. If wildcards are present,
 * a lookup prefix string is used.
 */
public class WildcardFilter implements FilenameFilter
{
    String prefix;
    String exactName;

    WildcardFilter(File nameToExpand)
    {
        this(nameToExpand.getName());
    }

    private WildcardFilter(String nameToExpand)
    {
        // Entry names get the same conversion in accept, but only for exact-name matching.
        if (ClientConfig.useNameConversion()) {
            nameToExpand = NameConverter.convert(nameToExpand);
        }

        // If no wildcard characters, accept only exact name
        if (nameToExpand.indexOf('?') < 0 && nameToExpand.indexOf('*') < 0) {
            exactName = nameToExpand;
        }
        // Or else have prefix for matching
        else {
            // Place cursor at the first meta-character
            int cursor = nameToExpand.indexOf('?');
            int star = nameToExpand.indexOf('*');
            // The prefix ends at whichever of '?' or '*' comes first. For example, "AB?C*.TXT"
            // gives "AB", and "*.TXT" gives "", which accepts every name.
            if (cursor < 0 || (star >= 0 && star < cursor)) {
                cursor = star;
            }
            prefix = nameToExpand.substring(0, cursor);
        }
    }

    public boolean accept(
        File dir,
        String entryName)
    {
        boolean answer;

        // If exact match sought, do a case-insensitive 'equals()' comparison, converting the entry
        // name first when name conversion is in use
        if (exactName != null) {
            if (ClientConfig.useNameConversion()) {
                // Compare the converted name
                entryName = NameConverter.convert(entryName);
                answer = exactName.equalsIgnoreCase(entryName);
            }
            else {
                // Use Java-supplied string
                answer = exactName.equalsIgnoreCase(entryName);
            }
        }
        // If this is a wildcard, check that it starts with the prefix, ignoring case
        else if (prefix != null) {
            // Only the prefix is compared. For example, "AB*.TXT" accepts "ABC.DOC".
            answer = entryName.regionMatches(true, 0, prefix, 0, prefix.length());
        }
        // Or else accept anything
        else {
            answer = true;
        }

        return answer;
    }

    boolean isWildcard()
    {
        return prefix != null;
    }
}

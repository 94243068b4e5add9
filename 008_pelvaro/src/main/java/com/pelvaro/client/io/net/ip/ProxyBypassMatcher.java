/*
 * Decides whether a "host:port" destination is covered by a bypass pattern. The pattern may be a
 * single entry or a list split on ";" or, when no ";" follows the first character, on ",". Each
 * entry is compared against the host alone, or against host:port when the entry contains a colon.
 * Exact, prefix, wildcard and suffix matches are tried in turn, and the first success wins.
 */
package com.pelvaro.client.io.net.ip;

import java.util.StringTokenizer;

public class ProxyBypassMatcher
{

    private String pattern;

    public ProxyBypassMatcher(String s)
    {
        pattern = s;
    }

    public boolean matches(String s)
    {
        // The argument must contain a colon; without one, substring(0, -1) throws. Both parts are
        // lowercased and trimmed.
        String s1 = s.substring(0, s.indexOf(":")).toLowerCase().trim();
        String s2 = s.substring(s.indexOf(":") + 1).toLowerCase().trim();
        StringTokenizer stringtokenizer = null;
        boolean flag = false;
        if(pattern == null || pattern.length() == 0)
            return false;
        // A ">" anywhere after the first character matches any host without a dot, such as a plain
        // machine name, before entries are examined.
        if(pattern.indexOf(">") > 0 && s1.indexOf(".") == -1)
            return true;
        // When both separators appear, only ";" splits, so commas stay inside entries.
        if(pattern.indexOf(";") > 0 || pattern.indexOf(",") > 0)
        {
            if(pattern.indexOf(";") > 0)
                stringtokenizer = new StringTokenizer(pattern, ";");
            else
                stringtokenizer = new StringTokenizer(pattern, ",");
            String as[] = new String[stringtokenizer.countTokens()];
            for(int i = 0; stringtokenizer.hasMoreTokens(); as[i++] = stringtokenizer.nextToken());
            int k = 0;
            for(k = 0; k < as.length; k++)
            {
                String s3 = as[k];
                // List entries are lowercased and trimmed, but a single pattern below is compared
                // as given.
                String s5 = s3.toLowerCase().trim();
                String s6 = s5.indexOf(":") == -1 ? ((String) (s1)) : s1 + ":" + s2;
                boolean flag1 = false;
                flag1 = exactMatch(s5, s6);
                if(!flag1)
                    flag1 = prefixMatch(s5, s6);
                if(!flag1 && s5.indexOf("*") >= 0)
                    flag1 = wildcardMatch(s5, s6);
                if(!flag1)
                    flag1 = suffixMatch(s5, s6);
                if(flag1)
                    return true;
            }

            return false;
        }
        String s4 = pattern.indexOf(":") == -1 ? ((String) (s1)) : s1 + ":" + s2;
        flag = exactMatch(pattern, s4);
        if(!flag)
            flag = prefixMatch(pattern, s4);
        if(!flag && pattern.indexOf("*") >= 0)
            flag = wildcardMatch(pattern, s4);
        if(!flag)
            flag = suffixMatch(pattern, s4);
        return flag;
    }

    private boolean exactMatch(String s, String s1)
    {
        return s1.equals(s);
    }

    private boolean prefixMatch(String s, String s1)
    {
        return s1.startsWith(s);
    }

    private boolean wildcardMatch(String s, String s1)
    {
        boolean flag = false;
        boolean flag1 = true;
        // A single leading star matches by suffix: "*.corp" matches "db.corp".
        if(s.lastIndexOf("*") == 0)
            return s1.endsWith(s.substring(1));
        // A trailing star after another star is dropped and recorded in flag, which lifts the rule
        // that the last piece must end the string.
        if(s.lastIndexOf("*") != s.indexOf("*") && s.lastIndexOf("*") == s.trim().length() - 1)
        {
            s = s.substring(0, s.length() - 1);
            flag = true;
        }
        if(s.indexOf("*") == s.trim().length() - 1)
            return s1.startsWith(s.substring(0, s.indexOf("*")));
        StringTokenizer stringtokenizer = new StringTokenizer(s, "*");
        int i = stringtokenizer.countTokens();
        int j = 0;
        while(stringtokenizer.hasMoreTokens()) 
        {
            j++;
            String s2 = stringtokenizer.nextToken();
            if(s1.indexOf(s2) != -1)
            {
                if(!flag && i > 1 && j == i && !s1.endsWith(s2))
                {
                    flag1 = false;
                    break;
                }
            } else
            {
                flag1 = false;
                break;
            }
        }
        return flag1;
    }

    private boolean suffixMatch(String s, String s1)
    {
        return s1.endsWith(s);
    }
}

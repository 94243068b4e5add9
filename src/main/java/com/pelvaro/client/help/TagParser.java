/*
 * Reads the text inside one HTML tag: its name and its attribute values. Attribute names are found
 * by plain substring search, first in upper case and then in lower case. So mixed-case names are
 * missed, and a name can match inside a longer word. Values come back as strings, link parts,
 * colors via parseHex or integers via parseDecimal.
 */
package com.pelvaro.client.help;

import java.awt.Color;

public class TagParser
{
	private String text;

	public TagParser(String s)
	{
		text = s;
		text = text.trim();
	}

	public String getTagName()
	{
		int i;
		for (i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c != ' ' && c != '\t' && c != '\n' && c != '\r')
				continue;
			break;
		}

		// "a href=x" gives "A"; text with no whitespace is the whole name.
		return text.substring(0, i).toUpperCase();
	}

	public boolean containsText(String word)
	{
		word = word.toUpperCase();
		if (text.indexOf(word) >= 0)
			return true;
		word = word.toLowerCase();
		if (text.indexOf(word) >= 0)
			return true;
		return false;
	}

	public String getLinkBase(String name)
	{
		String value = findValue(name, false);
		if (value == null)
			return null;
		// Anything up to the first ':' before any '#' is dropped as a scheme. A value that is only "#frag" (with
		// no scheme) gives null.
		int j = value.indexOf(":");
		if (j < 0 || (value.indexOf("#") >= 0 && j > value.indexOf("#")))
			j = 0;
		else
			j++;
		// "help:intro.htm#top" gives "intro.htm", as does "intro.htm#top"; "intro.htm" alone is
		// returned whole.
		int i = value.indexOf("#");
		if (i == j)
			return null;
		else
			return i != -1 ? value.substring(j, i) : value.substring(j, value.length());
	}

	public String getFragment(String name)
	{
		String value = findValue(name, false);
		if (value == null)
			return null;
		int i = value.indexOf("#");
		if (i == -1)
			return null;
		else
			return value.substring(i + 1);
	}

	public Color getColor(String name)
	{
		String value = findValue(name);
		if (value == null)
			return null;
		// Needs '#' followed by six hex digits: "#FF0000" gives red 255, green 0, blue 0; any pair
		// that is not hex gives null.
		if (value.charAt(0) != '#')
			return null;
		int i = parseHex(value.substring(1, 3));
		int j = parseHex(value.substring(3, 5));
		int k = parseHex(value.substring(5, 7));
		if (i == -1 || j == -1 || k == -1)
			return null;
		else
			return new Color(i, j, k);
	}

	public int getInt(String name)
	{
		String value = findValue(name);
		// Returns -1 when the attribute is absent or not all digits, e.g. "40px".
		if (value == null)
			return -1;
		else
			return parseDecimal(value);
	}

	public String findValue(String name)
	{
		return findValue(name, true);
	}

	public String findValue(String name, boolean upperCase)
	{
		String key = name.toUpperCase();
		int j = text.indexOf(key);
		if (j == -1)
		{
			key = key.toLowerCase();
			j = text.indexOf(key);
			if (j == -1)
				return null;
		}
		int i = j + key.length();
		boolean quoted = false;
		boolean hasEquals = false;
		// Skips spaces, '=' and at most one opening quote, and the first other character starts
		// the value, so WIDTH=40 gives "40". With SRC="a.gif" the quote ends the scan on 'a', and
		// the value runs up to the closing quote.
		for (; i < text.length() && !quoted; i++)
		{
			char c = text.charAt(i);
			if (c != ' ' && c != '\t' && c != '\n' && c != '\r' && c != '=' && c != '"')
				break;
			if (c == '=')
				hasEquals = true;
			if (c == '"')
				quoted = true;
		}

		// A name with no '=' after it, or with nothing after the '=', gives null.
		if (i >= text.length() || !hasEquals)
			return null;
		j = i;
		if (quoted)
		{
			for (; i < text.length() && text.charAt(i) != '"'; i++) ;
		}
		else
		{
			for (; i < text.length(); i++)
			{
				char c = text.charAt(i);
				if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '"')
					break;
			}
		}
		if (i > text.length())
			return null;
		String value = text.substring(j, i);
		// Unquoted values are upper-cased when upperCase is true. Quoted values keep their case.
		if (!quoted && upperCase)
			value = value.toUpperCase();
		return value;
	}

	/**
	 * Builds the value right to left by place value: "40" is 0×1 + 4×10 = 40. Any non-digit gives
	 * -1, and an empty string gives 0.
	 */
	public static int parseDecimal(String digits)
	{
		int i = digits.length() - 1;
		int j = 1;
		int l = 0;
		for (; i >= 0; j *= 10)
		{
			char c = digits.charAt(i);
			if (c < '0' || c > '9')
				return -1;
			int k = c - 48;
			l += k * j;
			i--;
		}

		return l;
	}

	/**
	 * Uses the same scheme in base 16 and accepts both letter cases: "FF" is 15 + 15×16 = 255.
	 */
	public static int parseHex(String digits)
	{
		int i = digits.length() - 1;
		int j = 1;
		int l = 0;
		for (; i >= 0; j *= 16)
		{
			char c = digits.charAt(i);
			if (c >= '0' && c <= '9')
			{
				int digit = c - 48;
				l += digit * j;
			}
			else if (c >= 'a' && c <= 'f')
			{
				int digit = c - 97 + 10;
				l += digit * j;
			}
			else if (c >= 'A' && c <= 'F')
			{
				int digit = c - 65 + 10;
				l += digit * j;
			}
			else
			{
				return -1;
			}
			i--;
		}

		return l;
	}
}

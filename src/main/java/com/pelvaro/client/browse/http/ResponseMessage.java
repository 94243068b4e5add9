package com.pelvaro.client.browse.http;

import com.pelvaro.client.browse.BrowseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Represents browser response to a request.
 */
class ResponseMessage extends NFuseMessage
{
    private String[][] values;

    private String errorId;

    private String browserError;

    /**
     * Reads one-valued response.
     * 
     * @param tag -
     *            response tag
     * @param valueTag -
     *            expected value tag
     * @param reader -
     *            reader
     */
    ResponseMessage(String tag, String valueTag, BufferedReader reader) throws IOException
    {
        String closeTag = closeTag(tag);
        String[] result = readValues(reader, closeTag, valueTag);
        this.values = new String[][]
            { result };
    }

    /**
     * Reads multiple-valued response.
     * 
     * @param tag -
     *            response tag
     * @param valueTags -
     *            collection of expected value tags
     * @param reader -
     *            reader
     */
    ResponseMessage(String tag, String[] valueTags, BufferedReader reader) throws IOException
    {
        String closeTag = closeTag(tag);
        this.values = readValuesArray(reader, closeTag, valueTags);
    }

    /**
     * Reads one-valued, named response.
     * 
     * @param reader -
     *            reader
     * @param closeTag -
     *            closing response tag
     * @param valueTag -
     *            expected value tag
     */
    String[] readValues(BufferedReader reader, String closeTag, String valueTag) throws IOException
    {
        Vector response = new Vector();
        for (boolean closed = false; !closed;)
        {
            // read line
            String line = reader.readLine();
            if (line == null)
            {
                throw new IOException("Unexpected end of response before " + closeTag);
            }// if

            // test for </tag>
            closed = line.indexOf(closeTag) != -1;

            if (!closed)
            {
                // look for BrowserError and ErrorId
                String lineError = XmlUtil.getTextIfTag(line, NFuseMessage.BROWSER_ERROR);
                browserError = lineError != null ? lineError : browserError;
                String lineErrorId = XmlUtil.getTextIfTag(line, NFuseMessage.ERROR_ID);
                errorId = lineErrorId != null ? lineErrorId : errorId;

                boolean isErrorField = NFuseMessage.ERROR_ID.equals(valueTag) || NFuseMessage.BROWSER_ERROR.equals(valueTag);

                if (lineErrorId != null)
                {
                    if (isErrorField)
                    {
                        response.addElement(lineErrorId);
                    }// if
                }// if

                if (!isErrorField)
                {
                    // look for the value tag
                    String v = XmlUtil.getTextIfTag(line, valueTag);
                    if (v != null)
                    {
                        response.addElement(v);
                    }// if
                }// if
            }// if
        }// for
        return toStringArray(response);
    }

    /**
     * Reads multiple-valued response.
     * 
     * @param reader -
     *            reader
     * @param closeTag -
     *            closing response tag
     * @param valueTags -
     *            collection of expected value tags
     */
    String[][] readValuesArray(BufferedReader reader, String closeTag, String[] valueTags) throws IOException
    {
        Vector[] response = new Vector[valueTags.length];
        for (int i = 0; i < valueTags.length; i++)
        {
            response[i] = new Vector();
        }
        for (boolean closed = false; !closed;)
        {
            // read line
            String line = reader.readLine();
            if (line == null)
            {
                throw new IOException("Unexpected end of response before " + closeTag);
            }// if

            // test for </tag>
            closed = line.indexOf(closeTag) != -1;

            if (!closed)
            {
                // look for BrowserError and ErrorId
                String lineError = XmlUtil.getTextIfTag(line, NFuseMessage.BROWSER_ERROR);
                browserError = lineError != null ? lineError : browserError;
                String lineErrorId = XmlUtil.getTextIfTag(line, NFuseMessage.ERROR_ID);
                errorId = lineErrorId != null ? lineErrorId : errorId;

                // look for one of the value tags
                for (int i = 0; i < valueTags.length; i++)
                {
                    String v = XmlUtil.getTextIfTag(line, valueTags[i]);
                    if (v != null)
                    {
                        response[i].addElement(v);
                    }// if
                }// for
            }// if
        }// for
        return toStringArrays(response);
    }

    /**
     * Converts a Vector to a String array
     * 
     * @param v
     *            as vector
     * @return the strings, or null if the vector is empty
     */
    private static String[] toStringArray(Vector v)
    {
        String[] s;
        int size = v.size();
        if (size == 0)
        {
            s = null;
        }
        else
        {
            s = new String[size];
            v.copyInto(s);
        }// if
        return s;
    }

    /**
     * Converts an array of vectors to an array of string
     * 
     * @param v
     *            as array of vectors
     * @return
     */
    private static String[][] toStringArrays(Vector[] v)
    {
        String[][] result = new String[v.length][];
        for (int i = 0; i < v.length; i++)
        {
            result[i] = toStringArray(v[i]);
        }// for
        return result;
    }

    /**
     * Selects the names from name-value pairs whose value equals the given one.
     * 
     * @param pairs
     * @param value
     * @return
     */
    static String[] selectPairs(String[] pairs, String value)
    {
        String[] array;
        if (pairs == null)
        {
            array = null;
        }
        else
        {
            Vector names = new Vector();
            for (int i = 0; i < pairs.length; i += 2)
            {
                String name = pairs[i];
                String pairValue = pairs[i + 1];
                if (pairValue.equals(value))
                {
                    names.addElement(name);
                }// if
            }// for
            array = toStringArray(names);
        }// if
        return array;
    }

    /**
     * Text of the ErrorId element, if any.
     * 
     * @return errorId
     */
    String getErrorId()
    {
        return errorId;
    }

    /**
     * throws BrowseException if response was erroneous
     */
    void throwIfError() throws BrowseException
    {
        if (browserError == null && errorId == null) return;
        throw BrowseException.fromErrorCode(browserError != null ? browserError : errorId);
    }

    /**
     * First collection of values for a single-collection response.
     * 
     * @return first collection of values
     */
    String[] getValues()
    {
        return values[0];
    }

    /**
     * All values for a multiple-collection response.
     * 
     * @return array of value collections
     */
    String[][] getAllValues()
    {
        return values;
    }
}

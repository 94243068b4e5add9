package com.pelvaro.client.browse.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

/**
 * NFuseResponse represents a server response.
 *
 */
class NFuseResponse extends NFuseMessage {

    // values[i] holds every value found for the i'th requested field;
    // a single-field request stores its values in values[0]
    private String[][] values;

    // Convenience arrays for errors so they don't have to be searched for
    private String[] errors;


    NFuseResponse(String propertyName, String fieldName, BufferedReader in) throws IOException {
        String[] vector = readFields(in, endTag(propertyName), fieldName);
        // A single-field response is stored as a one-row matrix, so getValues works for both
        // constructors.
        values = new String[][] { vector };
    }


    NFuseResponse(String propertyName, String[] fieldNames, BufferedReader in) throws IOException {
        values = readFields(in, endTag(propertyName), fieldNames);
    }

    String[] readFields(BufferedReader in, String endFlag, String fieldName) throws IOException {

        Vector values = new Vector();
        Vector errors = new Vector();

        String line;
        boolean foundEnd = false;

        while (!foundEnd) {

            // The loop runs until a line contains the end tag. If the stream ends first, readLine
            // returns null and this throws IOException.
            line = in.readLine();
            if (line == null) {
                throw new IOException("Stream ended before end tag " + endFlag);
            }
            foundEnd = (line.indexOf(endFlag) != -1);

            if (!foundEnd) {
                String error = XmlUtils.getTagValue(line, "ErrorId");

                if (error != null) {
                    errors.addElement(error);
                    // When the requested field is ErrorId itself, errors are also returned as
                    // values. The general tag match is skipped so each error is not added twice.
                    if ("ErrorId".equals(fieldName)) {
                        values.addElement(error);
                    }

                }

                if (!"ErrorId".equals(fieldName)) {
                    String value = XmlUtils.getTagValue(line, fieldName);

                    if (value != null) {
                        values.addElement(value);
                    }
                }
            }
        }

        // Both arrays are null rather than empty when nothing matched.
        this.errors = toArray(errors);
        return toArray(values);
    }

    // Populate a matrix where values[i] holds every value found for fieldNames[i]
    String[][] readFields(BufferedReader in, String endFlag, String[] fieldNames) throws IOException {

        Vector[] values = new Vector[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            values[i] = new Vector();
        }
        Vector errors = new Vector();

        String line;
        boolean foundEnd = false;

        while (!foundEnd) {

            line = in.readLine();
            if (line == null) {
                throw new IOException("Stream ended before end tag " + endFlag);
            }
            foundEnd = (line.indexOf(endFlag) != -1);

            if (!foundEnd) {
                String error = XmlUtils.getTagValue(line, "ErrorId");
                if (error != null) {
                    errors.addElement(error);
                }

                // One line can add a value to several fields, because getTagValue matches tag
                // names by prefix.
                for (int i = 0; i < fieldNames.length; i++) {
                    String value = XmlUtils.getTagValue(line, fieldNames[i]);
                    if (value != null) {
                        values[i].addElement(value);
                    }
                }
            }
        }

        this.errors = toArray(errors);
        return toArray2D(values);
    }

    private static String[] toArray(Vector source) {

        int length = source.size();

        if (length == 0) {
            // An empty vector becomes null. Callers check for null, not for length zero.
            return null;
        }

        String[] t = new String[length];

        for (int i = 0; i < length; i++) {
            t[i] = (String)source.elementAt(i);
        }

        return t;
    }

    private static String[][] toArray2D(Vector[] source) {
        String[][] t = new String[source.length][];
        for (int i = 0; i < source.length; i++) {
            t[i] = toArray(source[i]);
        }
        return t;
    }

    // Given an array of the form ["CPU0","0","CPU1","0","CPU2","5","CPU3","0","CPU4","0"],
    // ("CPU0" is a host name)...will return an array containing names of only those hosts
    // whose value equals key
    static String[] filterValues(String[] source, String key) {

        if (source == null) {
            return null;
        }

        Vector result = new Vector();
        String name;
        String value;

        // Pairs are read two at a time, so an odd-length array throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < source.length; i += 2) {
            name = source[i];
            value = source[i+1];

            if (value.equals(key)) {
                result.addElement(name);
            }
        }

        return toArray(result);
    }


    String getError() {

        if (errors != null) {
            // Only the first error is reported.
            return errors[0];
        }

        return null;
    }

    String[] getValues() {
        return values[0];
    }

    String[][] getValueMatrix() {
        return values;
    }

}

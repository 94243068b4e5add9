package com.pelvaro.client.browse.http;

import com.pelvaro.client.Bundles;
import com.pelvaro.client.module.td.tcp.IcaBrowserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.Vector;

/**
 * A container for the fields in an NFuse "ResponseAddress" message (returned in response to an AddressRequest): either a
 * server or relay address.
 * 
 */
class AddressResponse extends NFuseMessage {
	/**
	 * Values for all the items of the AddressResponse XML corresponding to the field names
	 * with which this AddressResponse was constructed. The value of the ith element in the Address Response will be the value
	 * associated with the ith field name or all the occurrences of the ith field name in the XML.
	 */
	private String[][] values;

	/**
	 * The value of the ErrorId field in the address response, if present.
	 */
	private String errorId;

	/**
	 * The value of the BrowserError field in the address response, if present.
	 */
	private String browserError;

	/**
	 * Construct an AddressResponse using the given tag and fields.
	 * 
	 * @param responseTag
	 *            the outermost tag around the response fields.
	 * @param field
	 *            a field name which is a sub-field of the response tag
	 */
	AddressResponse(String responseTag, String field, BufferedReader in)
			throws IOException {
		// A single-field response is still stored as a one-row table, so getValues has the same
		// shape for both constructors.
		String[] oneResult = readValues(in, closeTag(responseTag), field);
		values = new String[][] { oneResult };
	}

	/**
	 * Construct an AddressResponse using the given fields.
	 * 
	 * @param responseTag
	 *            outermost body tag of the response
	 * @param fields
	 *            straight sequence of sub-fields
	 * 
	 *            The values corresponding to the each sub-field are stored to
	 *            allow later retrieval by field name.
	 */
	AddressResponse(String responseTag, String[] fields, BufferedReader in)
			throws IOException {
		values = readValueTable(in, closeTag(responseTag), fields);
	}

	/**
	 * Reads values for a particular field from the given input stream up to a
	 * given footer string, and returns them in a String array
	 * 
	 * @param in
	 *            NFuse response
	 * @param footer
	 *            footer
	 * @param fieldName
	 *            field name within response
	 * @return Array of values for the given field preceding the given footer.
	 */
	String[] readValues(BufferedReader in, String footer, String fieldName)
			throws IOException {
		Vector result = new Vector();
		boolean eof = false;
		// Lines are read until one contains the footer. That footer line is consumed but not
		// parsed, and running out of input first raises IOException.
		while (!eof) {
			String line = in.readLine();
			if (line == null)
				throw new IOException("Unexpected end of response before " + footer);
			eof = (line.indexOf(footer) != (-1));
			if (!eof) {
				// Error fields are captured on every line whatever field was asked for, so
				// throwIfError works for any response. The last occurrence wins.
				String browserErr = XmlLineParser.getFieldValue(line, "BrowserError");
				if (browserErr != null)
					browserError = browserErr;
				String errId = XmlLineParser.getFieldValue(line, "ErrorId");
				if (errId != null)
					errorId = errId;

				// When an error field is requested, only ErrorId values are collected, even if the
				// field asked for is BrowserError.
				boolean inErrorSection = "ErrorId".equals(fieldName)
						|| "BrowserError".equals(fieldName);

				if (errId != null && inErrorSection) {
					result.addElement(errId);
				}

				if (!inErrorSection) {
					String value = XmlLineParser.getFieldValue(line, fieldName);
					if (value != null)
						result.addElement(value);
				}
			}
		}
		// Returns null, not an empty array, when no line matched.
		return toStringArray(result);
	}

	/**
	 * Reads value table for a particular field set from the given input stream
	 * up to a given footer string, and returns them in a String[][] array such
	 * that the ith element returned contains all the values associated with the
	 * ith field.
	 * 
	 * @param in
	 *            NFuse response
	 * @param footer
	 *            footer
	 * @param fields
	 *            field names within response
	 * @return A table of values such that the ith entry in the table contains
	 *         all values for the ith field in the given field list.
	 */
	String[][] readValueTable(BufferedReader in, String footer, String[] fields)
			throws IOException {
		// Create storage for all the fields
		Vector[] allValues = new Vector[fields.length];
		for (int i = 0; i < fields.length; i++)
			allValues[i] = new Vector();

		// Read all the fields
		boolean eof = false;
		while (!eof) {
			String line = in.readLine();
			if (line == null)
				throw new IOException("Unexpected end of response before " + footer);
			eof = (line.indexOf(footer) != (-1));
			if (!eof) {
				// Store browser error
				String browserErr = XmlLineParser.getFieldValue(line, "BrowserError");
				if (browserErr != null)
					browserError = browserErr;

				// Store error id
				String errId = XmlLineParser.getFieldValue(line, "ErrorId");
				if (errId != null)
					errorId = errId;

				for (int i = 0; i < fields.length; i++) {
					String value = XmlLineParser.getFieldValue(line, fields[i]);
					if (value != null)
						allValues[i].addElement(value);
				}
			}
		}
		// A row is null when its field never appeared. HttpBrowser relies on this for the optional
		// relay and CGP addresses.
		return toStringTable(allValues);
	}

	private static String[] toStringArray(Vector v) {
		String[] r = null;
		int n = v.size();
		// Callers test rows for null, so an empty result must be null rather than a zero-length
		// array.
		if (n == 0)
			return null;
		r = new String[n];
		v.copyInto(r);
		return r;
	}

	private static String[][] toStringTable(Vector[] v) {
		String[][] r = new String[v.length][];
		for (int i = 0; i < v.length; i++) {
			r[i] = toStringArray(v[i]);
		}
		return r;
	}

	String getErrorId() {
		return errorId;
	}

	void throwIfError() throws IcaBrowserException {
		// Return immediately if no error detected
		if (browserError == null && errorId == null)
			return;

		// BrowserError takes precedence over ErrorId when both are present.
		String code = (browserError != null) ? browserError : errorId;

		// A code with a message key "BR_ERROR_" + code uses that template unformatted. Only a
		// missing key reaches the fallback, which formats BR_UNKNOWN_ERROR with the code as {0}.
		try {
			// Get the correct message for an ICA browser error if we have one
			String errorMsgTemplate = Bundles.messages.getString("BR_ERROR_"
					+ code);
			throw new IcaBrowserException(code, errorMsgTemplate);
		} catch (MissingResourceException ex) {
			// Otherwise return a generic message
			String errorMsgTemplate = Bundles.messages.getString("BR_UNKNOWN_ERROR");

			String errorMsg = MessageFormat
					.format(errorMsgTemplate, new Object[] { code });

			throw new IcaBrowserException(
					code, errorMsg);
		}
	}

	String[][] getValues() {
		return values;
	}
}

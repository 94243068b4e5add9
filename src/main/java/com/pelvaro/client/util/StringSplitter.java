/*
 * Lower-cases the input and delimiter, then collects the pieces between matches into a growable
 * array that toArray trims to size.
 */
package com.pelvaro.client.util;

/**
 * A growable list of strings, used to split a string on a delimiter.
 * Matching is case-insensitive and the pieces are returned in lower case.
 */
public class StringSplitter {
	private static final int DEFAULT_CAPACITY = 20;
	private static final float LOAD_FACTOR = 0.75F;
	private int growth;
	private String[] items;
	private int size;

	public StringSplitter() {
		this(DEFAULT_CAPACITY);
	}

	private StringSplitter(int capacity) {
		items = new String[capacity];
		// Growth is fixed at 15 for the default capacity of 20, so each resize adds 15 slots.
		growth = (int) (capacity * LOAD_FACTOR);
		size = 0;
	}

	public void add(String item) {
		if (size >= items.length) {
			String[] newItems = new String[items.length + growth];
			System.arraycopy(items, 0, newItems, 0, items.length);
			items = newItems;
		}
		items[size] = item;
		size++;
	}

	public String[] toArray() {
		String[] newItems = new String[size];
		System.arraycopy(items, 0, newItems, 0, newItems.length);
		return newItems;
	}

	public static String[] split(String input, String delimiter) {
		StringSplitter splitter = new StringSplitter();

		input = input.toLowerCase();
		delimiter = delimiter.toLowerCase();

		int startOffset = 0;
		int delimiterIndex = input.indexOf(delimiter, startOffset);

		// Input with no delimiter returns an empty array, not the whole input.
		if (delimiterIndex != -1) {
			for (;;) {
				// A leading or doubled delimiter adds no empty piece, e.g. "a,,b" gives a and b.
				if (delimiterIndex != startOffset) {
					splitter.add(input.substring(startOffset, delimiterIndex));
				}
				startOffset = delimiterIndex + delimiter.length();
				delimiterIndex = input.indexOf(delimiter, startOffset);
				if (delimiterIndex == -1 || startOffset >= input.length())
					break;
			}
			// The remainder is added even when empty, so "a,b," gives a, b and "".
			splitter.add(input.substring(startOffset));

		}

		return splitter.toArray();
	}
}

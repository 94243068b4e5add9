package com.pelvaro.client.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is a specialized implementation of a Hashtable requiring int
 * keys, which are wrapped in IntKey objects.
 */
public class IntHashtable implements Cloneable {
	/**
	 * The underlying Hashtable
	 */
	private Hashtable table;
	/**
	 * A single key that is used to lookup objects.
	 */
	private transient IntKey keyHolder = new IntKey(-1);

	/**
	 * Constructs a new, empty IntHashtable with default initial capacity (11) and load factor, which is 0.75.
	 */
	public IntHashtable() {
		this.table = new Hashtable();
	}

	/**
	 * Constructs a new, empty IntHashtable with the specified initial capacity
	 * and default load factor, which is 0.75.
	 */
	public IntHashtable(int intialCapacity) {
		this.table = new Hashtable(intialCapacity);
	}

	/**
	 * Constructs a new, empty IntHashtable with the specified initial capacity
	 * and the specified load factor.
	 */
	public IntHashtable(int initialCapacity, float loadFactor) {
		this.table = new Hashtable(initialCapacity, loadFactor);
	}

	/**
	 * Clears this IntHashtable so that it contains no keys.
	 */
	public synchronized void clear() {
		table.clear();
	}

	/**
	 * Creates a shallow copy of this IntHashtable. 
	 * The keys and values themselves are not cloned. 
	 */
	public synchronized Object clone() {
		IntHashtable t = new IntHashtable();
		// The clone gets its own lookup key; sharing one would let lookups on the two tables
		// overwrite each other's key value.
		t.keyHolder = new IntKey(keyHolder.getValue());
		t.table = (Hashtable)table.clone();
		return t;
	}

	/**
	 * Tests if some key maps into the specified value in 
	 * this IntHashtable.
	 */
	public synchronized boolean containsValue(Object value) {
		// Hashtable.contains tests values, not keys, so this matches containsValue.
		return table.contains(value);
	}

	/**
	 * Tests if the specified object is a key in this IntHashtable.
	 */
	public synchronized boolean containsKey(int key) {
		// The shared keyHolder is reused for lookups to avoid allocating a key per call, so every
		// method that touches it must stay synchronized.
		keyHolder.setValue(key);
		return table.containsKey(keyHolder);
	}

	/**
	 * Returns an enumeration of the values in this IntHashtable.
	 * You can use the returned values to step through the values.
	 * Use the Enumeration methods on the returned object to fetch the elements sequentially.
	 */
	public synchronized Enumeration elements() {
		return table.elements();
	}

	/**
	 * Returns the value to which the specified key is mapped in
	 * this map. If value is not a key in the hashtable, returns null.
	 */
	public synchronized Object get(int key) {
		keyHolder.setValue(key);
		return table.get(keyHolder);
	}

	/**
	 *  Returns true if there are no elements in the IntHashtable.
	 */
	public boolean isEmpty() {
		// Not synchronized, so it reads the Hashtable without this object's lock; the Hashtable's
		// own synchronization still applies.
		return table.isEmpty();
	}

	/**
	 * Returns an enumeration of the keys in this IntHashtable.
	 */
	public synchronized Enumeration keys() {
		// Returns the stored IntKey objects, not Integers.
		return table.keys();
	}

	/**
	 * Returns the number of elements contained in this IntHashtable.
	 */
	public int size() {
		return table.size();
	}

	/**
	 * Inserts a new key/value pair, overwriting the old value associated with the key if the key is already in use.
	 * The key wrapper object IntKey will be used as the key.
	 */
	public synchronized Object put(int key, Object value) {
		// A fresh key is required here because the stored key must never be the shared keyHolder,
		// whose value changes on each lookup.
		IntKey newKey = new IntKey(key);
		return table.put(newKey, value);
	}

	/**
	 * Removes the key and its corresponding value from this IntHashTable.  
	 * This method does nothing if the key is not in the IntHashTable.
	 */
	public synchronized Object remove(int key) {
		keyHolder.setValue(key);
		return table.remove(keyHolder);
	}

	/**
	 * Returns a string representation of this IntHashtable object in the form of a set of entries, 
	 * enclosed in braces and separated by the ASCII characters "," (comma and space). 
	 * Each entry is rendered as the key, an equals sign =, and the associated element, 
	 * where the toString method is used to convert the key and element to strings.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("IntHashtable - ");
		buf.append(table.toString());
		return buf.toString();
	}
}

package com.pelvaro.client.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Hashtable based mapping class that uses ints as the key type. It uses int
 * based lookups and avoids reconstruction of the MutableInt key used internally
 * in the Hashtable.
 */
public
class IntKeyMap implements Cloneable
{
	// reusable key for lookups
	private transient MutableInt lookupKey = new MutableInt(-1);
	
	// table that holds the actual mappings.
	private Hashtable table;
		
	/**
	 *	Constructs a mapping with default capacity and load factor
	 */
	public IntKeyMap()
	{
		table = new Hashtable();
	}
	
	/**
	 * Constructs a mapping with specified capacity and default load factor
	 */
	public IntKeyMap(int initialCapacity)
	{
		table = new Hashtable(initialCapacity);
	}
	
	/**
	 * Constructs a mapping with specified capacity and load factor
	 */
	public IntKeyMap(int initialCapacity, float loadFactor)
	{
		table = new Hashtable(initialCapacity, loadFactor);
	}
	
	public synchronized void clear()
	{
		table.clear();
	}
	
	public synchronized Object clone()
	{
		IntKeyMap t = new IntKeyMap();
		// The clone gets its own lookup key. A shared one would let lookups on the two maps
		// overwrite each other's key.
		t.lookupKey = new MutableInt(this.lookupKey.getValue());
		t.table = (Hashtable) table.clone();
		return t;
	}

	public synchronized boolean containsValue(Object value)
	{
		return table.contains(value);
	}

	public synchronized boolean containsKey(int key)
	{
		// set the internal lookup key.
		lookupKey.setValue(key);
		
		// lookupKey is shared, so it is only set and read inside synchronized methods. A lookup
		// outside the lock could see another thread's value.
		return table.containsKey(lookupKey);
	}

	public synchronized Enumeration elements()
	{
		return table.elements();
	}
	
	public synchronized Object get(int key)
	{
		// set the internal lookup key.
		lookupKey.setValue(key);
		
		return table.get(lookupKey);
	}
	
	/**
	 * isEmpty and size skip this map's lock; they do not touch lookupKey.
	 */
	public boolean isEmpty()
	{
		return table.isEmpty();
	}

	public synchronized Enumeration keys()
	{
		// Keys enumerate as the stored MutableInt objects, not as ints.
		return table.keys();
	}

	public synchronized Object put(int key, Object value)
	{
		// create a new key because we need to store this object
		MutableInt newKey = new MutableInt(key);
		
		// Each stored key gets its own MutableInt. Storing lookupKey would let the next lookup
		// change a key already in the table.
		return table.put(newKey, value);
	}

	public synchronized Object remove(int key)
	{
		// set the internal lookup key.
		lookupKey.setValue(key);
		
		return table.remove(lookupKey);
	}

	public int size()
	{
		return table.size();
	}

	public String toString()
	{
		return new StringBuffer().append("IntHashtable - ").append(table.toString()).toString();
	}

}

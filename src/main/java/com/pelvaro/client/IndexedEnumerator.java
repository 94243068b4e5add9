package com.pelvaro.client;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
* Enumeration of an indexed source. 
*/
class IndexedEnumerator implements Enumeration
{
    private int      index;
    private IndexedSource source;

	/**
	* Construct IndexedEnumerator from source.
	*
	* @param source indexed source
	*/
    IndexedEnumerator(IndexedSource source) {
        this.source = source;
    }

	/**
	* {@inheritDoc}
	*/
    public boolean hasMoreElements() {
        // index starts at 0, and lastIndex is inclusive.
        if (index > source.lastIndex) {
            return (false);
        }
        return (true);
    }

	/**
	* {@inheritDoc}
	*/
    public Object nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        // Null slots are skipped and index moves past them, so the next call resumes after the
        // returned element.
        Object value;
        // skip empty slots
        while ((value = source.get(index++)) == null)
            ;
        return (value);
    }
}

package com.pelvaro.client;

/**
* A three object comparison function.
*/
public interface TriComparator
{
	/**
	* Compare two key objects in the context of a third object.
	*
	* @param t key A
	* @param u key B
	* @param v comparison context
	* 
	* @return comparison result, negative if A is less than B, zero if
	* equal, and positive if A is greater than B
	*/
	public int compare(Object t, Object u, Object v);
}

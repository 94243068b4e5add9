/*
 * Comparison with an extra note argument, which ArraySorter passes unchanged to every call.
 */
package com.pelvaro.client.Ui.j2settings;

public interface TripleComparator
{
   int compare2(Object o1, Object o2, Object note);
}

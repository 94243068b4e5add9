/*
 * Three-argument comparison; QuickSort only checks for a negative result.
 */
package com.pelvaro.client.Ui.settings;

public interface TripleComparator {
    public int compare2(Object a, Object b, Object param);
};

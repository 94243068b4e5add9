package com.pelvaro.client.Ui.settings;

/**
 * In-place recursive quicksort, not stable; a sorted input is handled well because the middle
 * element is the pivot.
 */
public final class QuickSort {
    public static void sort(Object[] array,
                            TripleComparator c,
                            Object param) {
        // Holding the array's monitor keeps other code that synchronizes on the same array out
        // during the sort.
        synchronized (array) {
            QuickSort.sortWhole(array, c, param);
        }
    }

    private static void swap(Object[] array, int i, int j) {
        Object thingy;

        thingy = array[i];
        array[i] = array[j];
        array[j] = thingy;
    }

    private static void quickSort(Object[] array,
                                  int from,
                                  int to,
                                  TripleComparator c,
                                  Object param) {
        if (from >= to)
            return;

        // Use the middle element as the pivot
        swap(array, from, (from + to) / 2);

        int p = from;

        // Partition the middle part of the array such that
        // from <= p <= to
        // array[i] < array[from] for from < i <= p
        // array[j] >= array[from] for p < j <= to
        for (int j = from + 1; j <= to; j++) {
            if (c.compare2(array[j], array[from], param) < 0) {
                p++;
                swap(array, p, j);
            }
        }

        // Put the pivot where it belongs
        swap(array, from, p);

        // Sort the two halves
        quickSort(array, from, p - 1, c, param);
        // Recursion depth can reach the array length on bad splits, such as many equal keys.
        quickSort(array, p + 1, to, c, param);
    }

    private static void sortWhole(Object[] array,
                                  TripleComparator c,
                                  Object param) {
        // An empty array gives to = -1, which quickSort returns from at once.
        quickSort(array, 0, array.length - 1, c, param);
    }
};

package com.pelvaro.client.Ui.j2settings;

/**
 * Static sort utility for object arrays.
 */
public final class ArraySorter
{
   /** public interface:Sort
    *
    *  Performs a sort on the objects of the the specified array.
    *
    *  @param array Object [] : The array of objects to be sorted
    *
    * @param comparator TripleComparator : An implementation of the TripleComparator
    *        interface, which returns a negative, zero or positive value
    *        depending on which object is less than, equal to or greater
    *        than the other one. The arguments are the two objects to
    *        compare and the note passed to this method.
    *
    * @param note Object : A note passed to the comparator on every
    *        comparison as an additional argument.
    */
   public static void sort(Object [] array, TripleComparator comparator, Object note)
   {

      // The sort holds the array's monitor, so other code that synchronizes on the same array
      // waits until the sort is done.
      synchronized (array)
      {
         sortAll(array, comparator, note);
      }
   }

   /** implementation:swap
    *
    *  Swaps the objects kept at the specified entries of the given objects
    *  array.
    *
    *  @param array Object [] : The array of objects in which the entries are
    *         kept.
    *
    *  @param entry1 int : One entry to be swapped
    *
    *  @param entry2 int : The other entry to be swapped
    *
    */
   private static void swap(Object [] array, int entry1, int entry2)
   {
      Object isBig = array[entry1];
      array[entry1] = array[entry2];
      array[entry2] = isBig;
   }

   /** implementation:quickSort
    *
    *  Performs a quick sort on the objects of the specified array within
    *  the given limits.
    *
    *  @param array Object [] : The array of objects to be sorted
    *
    *  @param entry1 int : Start of the range to be sorted
    *
    *  @param entry2 int : End of the range to be sorted (inclusive)
    *
    *  @param comparator TripleComparator : The comparator used to order
    *        the objects.
    *
    *  @param note Object : A note passed to the comparator on every
    *        comparison as an additional argument.
    */
   private static void quickSort(Object [] array, int entry1, int entry2,
                                 TripleComparator comparator, Object note)
   {
      int s, k;

      // Ranges with fewer than two elements are already sorted. An empty array gives the range 0
      // to -1 and returns at once.
      if (entry1 >= entry2)
         return;

   /* Choose the middle element as the pivot;
    *  place the pivot at the head (lowest) position
    */
      swap(array, entry1, (entry1 + entry2) / 2);

   /* k is the last position holding an element smaller than the pivot.
    * Every element smaller than the pivot is moved to just after it.
    */
      k = entry1;
      // This is a Lomuto-style partition with the pivot kept at entry1. Only strictly smaller
      // elements are moved, so the sort is not stable.
      for (s = entry1 + 1; s <= entry2; s++)
      {
         if (comparator.compare2(array[s], array[entry1],
                               note) < 0)
         {
            k++;
            swap(array, k, s);
         }
      }

   // Swap pivot with last small element, pivot is now placed in its proper pos
      swap(array, entry1, k);

   // Elements left of k are less than the pivot, those right of k are greater
   // or equal; sort both parts
      quickSort(array, entry1, k-1, comparator, note);
      // The recursion depth can grow with the array length for some orderings, which may overflow
      // the stack on large inputs.
      quickSort(array, k+1, entry2, comparator, note);
   }

   /** implementation:sortAll
    *
    *  Performs a quick sort on the objects of the specified array.
    *
    *  @param array Object [] : The array of objects to be sorted
    *
    *  @param comparator TripleComparator: The comparator used to order
    *        the objects.
    *
    *  @param note Object : A note passed to the comparator on every
    *        comparison as an additional argument.
    *
    */
   private static void sortAll(Object [] array, TripleComparator comparator,
                               Object note)
   {
      quickSort(array, 0, array.length - 1, comparator, note);
   }
}

package com.pelvaro.client;

/**
 * A store of objects by index that {@link IndexedEnumerator} walks: its slots run from 0 to
 * lastIndex, and an empty slot holds null.
 */
abstract class IndexedSource {
    /** The highest index in use. */
    int lastIndex = -1;

    /**
     * @return the object at index, or null for an empty slot
     */
    abstract Object get(int index);
}

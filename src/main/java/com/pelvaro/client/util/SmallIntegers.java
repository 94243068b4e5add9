/*
 * Declares named int constants one through five, which are implicitly public static final.
 */
package com.pelvaro.client.util;

public interface SmallIntegers {
    final static int ONE = 1;
    final static int TWO = 2;
    final static int THREE = 3;
    final static int FOUR = 4;
    final static int FIVE = 5;
}

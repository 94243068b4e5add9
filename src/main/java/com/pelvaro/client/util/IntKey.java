package com.pelvaro.client.util;

/**
 * <p/>
 * Wraps an primitive <code>int</code> as a <code>java.util.Hashtable</code> hashcode key.  
 * <p/>
 * <p/>
 * This object is hashcode "compatible" with <code>java.lang.Integer</code>.
 */
public class IntKey {

    private static final String EMPTY = "";
    private static final char NUL = 0;
    private static final char[] DIGITS = new char[]{
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
                'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
                'u', 'v', 'w', 'x', 'y', 'z'};
    /**
     * Fits the longest digit string, 32 binary digits for Integer.MIN_VALUE, plus a sign, with
     * room to spare.
     */
    private static final int BUFFER_SIZE = 34;

    /**
     * The value this object wraps
     */
    private int value;

    /**
     * Prevent use of the default constructor
     */
    private IntKey(){}

    public IntKey(int value){
      this.value = value;
    }

    /**
     * Get the int value from this object.
     */
    public int getValue(){
      return this.value;
    }

    /**
     * Reset the value held by this object.
     */
    public void setValue(int value){
      // A key must not be changed while it is stored in a hash table, or it can no longer be found
      // under its new hash.
      this.value = value;
    }

    /**
     * Return a hash code value for this object. 
     */
    public int hashCode() {
      // Matches Integer.hashCode for the same value, but equals still only accepts IntKey, so an
      // Integer never equals an IntKey.
      return value;
    } 

    /**
     * Compares this Object with the specified Object for equality.
     * Only <code>IntKey<code> objects (and subclasses) have a chance
     * of being considered equal.
     */
    public boolean equals(Object that){
      if( that instanceof IntKey){
        return ((IntKey)that).getValue() == value;
      }
      return false;
    }

    /**
     * Return a string representation of this IntKey object.
     * <p/>
     * The string is the contained integer in hex, prefixed with "0x" and
     * padded with zeros to at least four digits.
     */
    public String toString(){
      // For example 26 gives "0x001a", and -26 gives "-0x001a" because the sign goes before the
      // prefix.
      return formatRadix( value, 16, "0x", '0', 4 );
    }
  
  /**
   * Return a hex string representation of the contained value.
   * Negative values are written with a leading '-'.
   *
   * @return a hex string representation of the value
  **/
  public String toHexString() {
        return toHexString( value );
  }

  /**
   * Formats a string representation of the contained value.
   *
   * @param radix   the radix to use when formatting this value.
   * @param prefix  a String to prefix the formatted value with, e.g. "0X".
   * @param padding a char to pad with to the left of the value (if not 0)
   *
   * @return the prefixed string representation of this IntKey.
  **/
  public String formatRadix( final int radix, 
                             final String prefix, final char padding ) {
        return formatRadix( value, radix, prefix, padding, 0 );
  }

  /**
   * Return a hex string representation of an <code>int</code>.
   * Negative values are written with a leading '-'.
   *
   * @param value   the value to format as a string.
   * @return a hex string representation of <code>value</code>.
   */
  public static String toHexString(final int value) {

    return formatRadix( value, 16, EMPTY, NUL, 0 );
  }

  /**
   * Format a string representation of an <code>int</code> for the 
   * octal radix.
   *
   * @param value the value to format as a string.
   * @return the value formatted as an octal string.
   */
  public static String toOctalString( final int value ) {

          return formatRadix( value, 8, EMPTY, NUL, 0 );
  }

  /**
   * Formats a string representation of an <code>int</code>.
   *
   * <p>
   * This is intended as an efficiently implementated replacement for 
   * <code>Integer.toString(int value, int radix)</code>.
   * </p>
   * @param value   the value to format as a string.
   * @param radix   the radix to use when formatting this value.
   * @param prefix  a String to prefix the formatted value with, e.g. "0X".
   * @param padding a char to pad with to the left of the value (if not 0)
   * @param minCharacters the minimum number of digits to output,
   *				zero implies that no padding will occur.
   *
   * @return the padded, prefixed, string representation of this value.
  **/
  public static String formatRadix( int value, 
                                    int radix, 
                                    String prefix, 
                                    char padding, 
                                    int minCharacters ) 
                                                    
  {
          //
          // If we are given a radix value that cannot be handled we default
          // to the decimal representation of the value.
          //
          if( radix < 2 || radix > 36 ){
                 // An out-of-range radix silently falls back to decimal instead of failing.
                 radix = 10;
          }
          // Padding is limited to the buffer space left for digits.
          if (minCharacters > BUFFER_SIZE) {
                 minCharacters = BUFFER_SIZE;
          }
          if (minCharacters < 0) {
                 minCharacters = 0;
          }
          //
          // BUFFER_SIZE characters hold the digits and sign of any value,
          // the rest of the buffer holds the prefix.
          // 
    char[] buf = new char[BUFFER_SIZE + (prefix == null ? 0 : prefix.length())];

          // 
          // Build the result in reverse so that we calculate right to left.
          // This allows for easier padding and avoids the need for an
          // expensive StringBuffer and its overhead.
          // Digits are computed on the negated value so that
          // Integer.MIN_VALUE is handled too.
          // 
          int p = BUFFER_SIZE;

          boolean  negative = value < 0;
          // Digits are produced from a non-positive number, since Integer.MIN_VALUE has no
          // positive counterpart; n % radix is then zero or negative, so its negation indexes
          // DIGITS.
          int n = ( negative ? value : -value );
          
    // The loop runs at least once, so zero yields the single digit "0".
    do {
                 buf[--p] = DIGITS[-(n % radix)];
                 n /= radix;
    } while( n < 0 );
          //
          // Dont bother padding when the NUL padding character was passed.
          //
    if( NUL != padding ){
                 // Pads until at least minCharacters digits are present; for example 0x1a with a
                 // minimum of 4 gets two leading pad characters.
                 while( p > BUFFER_SIZE  - minCharacters )
                        buf[--p] = padding;
          }

    if( null != prefix && !EMPTY.equals( prefix )){
            int pch = prefix.length();
                 // The prefix is copied just to the left of the digits and padding; the extra
                 // buffer space sized from its length keeps this in bounds.
                 prefix.getChars( 0, pch, buf, p - pch );
                 p -= pch;
          }
          if (negative) {
                 // The sign goes before the prefix, as in "-0x1a".
                 buf[--p] = '-';
          }

          // The result runs from the leftmost written character to the end of the digit area.
          return( new String( buf, p, (BUFFER_SIZE - p)) );
  }

}

package com.pelvaro.client.util;

/**
 * A simple mutable pair class.
 */
public final class IntObjectPair {
  /**
   * The associated object.
   */
  public Object value;

  /**
   * The key.
   */
  public int key;

  /**
   * Initializing constructor.
   */
  public IntObjectPair(final int key, final Object value) {
    // Both fields are public and mutable, so holders of the pair may change key and value at any
    // time.
    this.value = value;
    this.key = key;
  }
}

/*
 * Declares an interface with no members and no behavior.
 */
package com.pelvaro.client.module.vd.twi.impl;

public interface TwiObserver {
}

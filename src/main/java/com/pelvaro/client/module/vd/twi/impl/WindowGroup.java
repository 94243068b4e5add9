/*
 * Marker interface that declares no members.
 */
package com.pelvaro.client.module.vd.twi.impl;

public interface WindowGroup {
}

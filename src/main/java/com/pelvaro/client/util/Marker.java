/*
 * Declares an interface with no members, so implementing it only adds a type.
 */
package com.pelvaro.client.util;

public interface Marker {
}

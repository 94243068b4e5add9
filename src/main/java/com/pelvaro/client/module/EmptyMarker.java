/*
 * Declares a package-private class with no fields or methods.
 */
package com.pelvaro.client.module;

class EmptyMarker {}

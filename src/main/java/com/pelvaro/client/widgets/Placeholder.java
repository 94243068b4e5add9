/*
 * Declares an empty package-private class with no members.
 */
package com.pelvaro.client.widgets;

class Placeholder
{
}

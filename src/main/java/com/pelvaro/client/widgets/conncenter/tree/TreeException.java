/*
 * Checked exception type for tree operations, with no fields of its own.
 */
package com.pelvaro.client.widgets.conncenter.tree;

class TreeException extends Exception
{
}

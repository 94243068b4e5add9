/*
 * Single-method test that accepts or rejects a string.
 */
package com.pelvaro.client.Ui.j2settings;

interface StringPredicate
{
   boolean accepts(String s);
}

/*
 * An empty marker type required by the listener constructors; the shown callers pass null for it.
 */
package com.pelvaro.client.session;

class AccessTag
{
}

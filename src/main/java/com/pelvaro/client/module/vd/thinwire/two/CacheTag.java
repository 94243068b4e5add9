/*
 * Empty type; BucketIterator's constructor takes one and ignores it.
 */
package com.pelvaro.client.module.vd.thinwire.two;

class CacheTag // package
{
}

package com.pelvaro.client.module.vd.thinwire;

/**
 * Marks the two parts of the thinwire 1 persistent cache that keep its file header:
 * {@link PersistentCache} and {@link PersistentCacheFile}.
 */
interface HeaderStore {
}

/*
 * Immutable pair of an int index and a name, both public final.
 */
package com.pelvaro.client.module.vd.cdm;

final class IndexedName
{
    public final int index;
    public final String name;

    public IndexedName(
        int index,
        String name)
    {
        this.index = index;
        this.name = name;
    }
}

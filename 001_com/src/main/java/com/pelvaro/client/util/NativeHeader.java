/*
 * Plain record of int, String, short and byte fields; structSize is set on construction from
 * DllLib.sizeOf(this).
 */
package com.pelvaro.client.util;

import com.ms.dll.DllLib;

class NativeHeader
{
    public int  structSize = DllLib.sizeOf(this);
    public int  flags;
    public int  count;
    public int  reserved;

    public int  id;
    public String  name;
    public short    type;
    public short    style;
    public short    level;
    public byte  mode;
    public byte  kind;
}

/*
 * An alert record holding a level and a description; getData encodes them as two bytes, and
 * getType returns 21.
 */
package com.zalmerix.c.e.alert;

import com.zalmerix.security.ssl.ProtocolRecord;

public class Alert
    implements ProtocolRecord
{

    /**
     * The handshake code builds its alerts with level 2, LEVEL_FATAL.
     */
    public static final int LEVEL_WARNING = 1;
	public static final int LEVEL_FATAL = 2;
	private int level;
    private int description;

    public int getLevel() {
        return level;
    }

    public int getDescription() {
        return description;
    }

    public int getType() {
        return 21;
    }

    public Alert(int level, int description)
    {
        this.level = level;
        this.description = description;
    }
    public int getVersion() {
        return 2;
    }

    public byte[] getData() {
        return (new byte[] {
            (byte)level, (byte)description
        });
    }
}

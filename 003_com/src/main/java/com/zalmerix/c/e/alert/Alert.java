package com.zalmerix.c.e.alert;

import com.zalmerix.tls.record.RecordMessage;

public class Alert
    implements RecordMessage
{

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

    public byte[] getPayload() {
        return (new byte[] {
            (byte)level, (byte)description
        });
    }
}

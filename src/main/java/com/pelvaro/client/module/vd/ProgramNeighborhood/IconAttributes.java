package com.pelvaro.client.module.vd.ProgramNeighborhood;

import com.pelvaro.client.util.PacketWriter;


import java.io.Serializable;

/**
 * Icon attribute record of an application entry.
 */
public class IconAttributes implements AttributeRecord, Serializable
{
    /**
     * Tag naming this record type
     */
    private static final String ICON_ATTR_TAG = "IconAttr     >";

    /**
     * Size of the icon bits in bytes
     */
    public static final int ICON_SIZE = 640;

    /**
     * The index
     */
    private int index;

    /**
     * The id
     */
    private int id;

    /**
     * The reserved
     */
    private int reserved1;

    /**
     * The reserved
     */
    private int reserved2;

    /**
     * The icon bits
     */
    private byte[] iconBits;

    /**
     * Constructor for the IconAttributes object
     */
    public IconAttributes()
    {
        id = AttributeRecord.ATTR_KIND_2;
    }

    /**
     * Constructor for the IconAttributes object
     * 
     * @param data record data
     * @param position start of this record
     * @param offset base that the icon offset is relative to
     */
    public IconAttributes(byte[] data, int position, int offset)
    {
        index = PacketWriter.readUnsignedShort(data, position);
        id = AttributeRecord.ATTR_KIND_2;
        reserved1 = PacketWriter.readInt(data, position + 4);
        reserved2 = PacketWriter.readInt(data, position + 8);
        int iconOffset = PacketWriter.readUnsignedShort(data, position + 12);
        iconBits = new byte[640];
        System.arraycopy(data, offset + iconOffset, iconBits, 0, 640);
    }

    /**
     * Gets the index attribute of the IconAttributes object
     * 
     * @return the index
     */
    public int getIndex()
    {
        return (index);
    }

    /**
     * Gets the record kind, always 2 for this record.
     * 
     * @return the record kind
     */
    public int getId()
    {
        return (id);
    }

    /**
     * Gets the iconBits attribute of the IconAttributes object
     * 
     * @return the icon bits
     */
    public byte[] getIconBits()
    {
        return (iconBits);
    }

    /**
     * Gets the number of arguments this record appends
     * 
     * @return always 0
     */
    public int getSize()
    {
        return (0);
    }

    /**
     * Appends no arguments
     * 
     * @param args argument array
     * @param i index of the first free slot
     * @return always 0
     */
    public int appendArgs(String[] args, int i)
    {
        return (0);
    }

}

package com.pelvaro.client.module.vd.ProgramNeighborhood;

/**
 * Attribute record of an application entry.
 */
public interface AttributeRecord
{
    /**
     * Kind of the common attribute record
     */
    public static final int ATTR_KIND_1 = 0x01;

    /**
     * Kind of the icon attribute record
     */
    public static final int ATTR_KIND_2 = 0x02;

    /**
     * Gets the number of arguments this record appends
     * 
     * @return the argument count
     */
    public int getSize();

    /**
     * Gets the kind of this record.
     * 
     * @return the record kind
     */
    public int getId();

    /**
     * Appends the arguments of this record
     * 
     * @param args argument array
     * @param i index of the first free slot
     * @return index of the next free slot
     */
    public int appendArgs(String[] args, int i);

}

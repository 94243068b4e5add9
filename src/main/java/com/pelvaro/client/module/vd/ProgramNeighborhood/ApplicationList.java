package com.pelvaro.client.module.vd.ProgramNeighborhood;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Application entries keyed by folder and name.
 */
public class ApplicationList extends Hashtable implements Serializable
{
    /**
     * Tag naming this list
     */
    private final static String APP_LIST_TAG = "ApplicationList     >";

    /**
     * The string length
     */
    private static int stringLength = 2;

    /**
     * The other limit
     */
    private static int otherLimit = 0;

    /**
     * Constructor for the ApplicationList object
     */
    public ApplicationList()
    {
    }

    /**
     * Constructor for the ApplicationList object
     * 
     * @param data entry data
     * @param offset start of the first entry
     * @param count number of entries
     * @param driver the virtual driver
     * @exception Exception
     */
    public ApplicationList(byte[] data, int offset, int count, PNVirtualDriver driver) throws Exception
    {
        for (int k = 0; k < count; k++)
        {
            ServerEntry record = new ServerEntry(data, offset);
            if (record == null)
                throw new Exception();
            addEntry(record);
            offset += record.getLength();
        }
    }

    /**
     * Reads entries and adds them to this list
     * 
     * @param data entry data
     * @param offset start of the first entry
     * @param count number of entries
     * @param fFlagged flag set on every entry
     * @param driver the virtual driver
     * @exception Exception
     */
    public void loadEntries(byte[] data, int offset, int count, boolean fFlagged, PNVirtualDriver driver) throws Exception
    {
        for (int k = 0; k < count; k++)
        {
            ServerEntry record = new ServerEntry(data, offset);
            record.setFlagged(fFlagged);
            if (record == null)
                throw new Exception();
            addEntry(record);
            offset += record.getLength();
        }
    }

    /**
     * Adds an entry under its folder and name
     * 
     * @param record the entry
     */
    public void addEntry(ServerEntry record)
    {
        put(record.getServerSettings().getFolder() + "\\" + record.getName(), record);
    }

    /**
     * Walks over all entries
     */
    public void scanEntries()
    {
        Enumeration e = elements();
        while (e.hasMoreElements())
        {
            ServerEntry record = (ServerEntry) e.nextElement();
        }
    }

    /**
     * Sets the Limits attribute of the ApplicationList class
     * 
     * @param i the string length
     * @param j the other limit
     */
    public final void setLimits(int i, int j)
    {
        stringLength = i;
        otherLimit = j;
    }

    /**
     * Gets the StringLength attribute of the ApplicationList class
     * 
     * @return the string length
     */
    public final static int getStringLength()
    {
        return (stringLength);
    }

    /**
     * Gets the OtherLimit attribute of the ApplicationList class
     * 
     * @return the other limit
     */
    public final static int getOtherLimit()
    {
        return (otherLimit);
    }
}

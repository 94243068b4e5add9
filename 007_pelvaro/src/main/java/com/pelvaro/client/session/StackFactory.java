package com.pelvaro.client.session;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.ResourceLocator;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.DefaultModuleContainer;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.Ui.ModuleContainer;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds the Virtual Driver Stack
 * 
 */
public class StackFactory implements ConfigurableItem {  

    /**
     * prevents direct instantiation
     */
    protected StackFactory() { }
  
  
    /**
     * This method takes the parameters needed to create a VirtualDriverStacks.
     * @param profile configuration for the given session
     * @param display the session used to report errors
     * @return virtual driver stack corresponding to the session parameters
     * @throws ModuleException thrown if it encounters localized errors
     * @throws FatalStackException exception wrapping fatal stack errors
     */
    public static VdFactory createStack(IcaProfile profile,
        Session display) throws ModuleException, FatalStackException {
        // The server address is required. A missing or empty value is shown to the user and then
        // thrown.
        String address = profile.getString("Address", null);
        
        if (address == null || address.length() == 0) {
            FatalStackException e = new FatalStackException(
                ResourceLocator.engineStrings.getString("ENG_ADDRESS_NOT_SPECIFIED"), null);
            display.showException(e);
            throw e;
        }
        
        // Defaults to "ICA 3.0", which lets VdFactory fall back to its default virtual drivers
        // when the profile lists none.
        String wdDriver = profile.getString("WinStationDriver", "ICA 3.0");
        // Null when the profile has no VirtualDriver entry for this winstation. VdFactory reads
        // null as "use the defaults".
        String[] vds = getVirtualDrivers(profile, wdDriver);
        
        return buildStack(profile, wdDriver, vds, display);
    }   

    /**
     * This is the conveniance method for building a virtual Driver
     * Stacks only given the ICAObject
     * 
     * @param profile has the configuration settings
     * @param wdDriver that will be inserted into the initial stack
     * @param vds designates connected virtual drivers and data consumers
     * @throws ModuleException thrown if it encounters localized errors
     * @throws FatalStackException exception wrapping fatal stack errors
     */
    protected final static VdFactory buildStack(IcaProfile profile, String wdDriver,
            String[] vds, Session display)
        throws ModuleException, FatalStackException {

        return buildStack(profile, wdDriver, vds, new DefaultModuleContainer(profile), display);
    }
    
    /**
     * This method is used for building the virtual driver stack
     * 
     * @param profile has the configuration settings
     * @param wdDriver that will be inserted into the initial stack
     * @param vds designates connected virtual drivers and data consumers
     * @param clientData container of data supplied by the local computer and
     *                     sent to the server as a result of specific connection actions
     * @throws ModuleException thrown if it encounters localized errors
     * @throws FatalStackException exception wrapping fatal stack errors
     */
    protected final static VdFactory buildStack(IcaProfile profile, String wdDriver,
            String[] vds, ModuleContainer clientData, Session display) 
        throws ModuleException, FatalStackException {
        
        String td = profile.getString("TransportDriver", "TCP/IP");
        // Only protocols supported by both the transport and the winstation are kept. If only one
        // list exists it is used as is. If neither exists, null lets VdFactory apply the TCP/IP
        // defaults.
        String[] pds = intersectLists(getProtocolSupport(profile, td),
                getProtocolSupport(profile, wdDriver));

        // Both lists exist but share nothing. This unchecked exception is not shown to the user,
        // unlike the failures below.
        if (pds != null && pds.length == 0) {
            throw new IllegalArgumentException(
                    "Invalid profile given to StackFactory.makeStack()");
        }
        
        try {
            // VdFactory has already dismissed the progress dialog. The error is shown here and
            // then rethrown unchanged.
            return new VdFactory(td, wdDriver, pds, vds, clientData, profile, display);
        }
        catch (ModuleException e) {
            display.showException(e);
            throw e;
        }
        catch (FatalStackException e) {
            display.showException(e);
            throw e;
        }
    }
    
    private static String[] getProtocolSupport(IcaProfile file, String driver) {
        return readDriverList(file, "global", driver, "ProtocolSupport");
    }
    
    private static String[] getVirtualDrivers(IcaProfile file, String driver) {
        return readDriverList(file, "global", driver, "VirtualDriver");
    }
    
    /**
     * Reads a comma-separated list of driver names from the profile
     * 
     * @param file has the configuration settings
     * @return list of driver names, or null if the entry is missing
     */
    private static String[] readDriverList(IcaProfile file, String section,
            String driverName, String field) {
        
        // Reads the field from the named section under the driver's name. Null when absent.
        String listString = file.getStringIn(section, driverName, field, null);
        
        if (listString == null) {
            return null;
        }
        
        // Empty tokens are skipped, so "RFrame,,Encrypt" gives two names. Tokens are not trimmed
        // here. An empty entry gives a zero-length array.
        StringTokenizer tokenizer = new StringTokenizer(listString, ",");
        
        int size = tokenizer.countTokens();
        String[] protocolDriverNames = new String[size];
        
        for (int i = 0; i < size; ++i) {
            protocolDriverNames[i] = tokenizer.nextToken();
        }
        
        return protocolDriverNames;
    }

    /**
     * Gets a list of elements which are common to both lists, with the 
     * same ordering as the first list.
     * 
     * @param list1 the first array, any size
     * @param list2 the second array, any size
     * @return a new array containing the values that are common to both
     *         lists
     */
    private static String[] intersectLists(String[] list1, String[] list2) {
        // When one list is missing the other is returned as is, not intersected or copied.
        if (list1 == null) {
            return list2;
        }

        else if (list2 == null) {
            return list1;
        }


        int count1 = list1.length;
        int count2 = list2.length;

        // The argument is only an initial capacity.
        Vector matches = new Vector(Math.max(count1, count2));

        for (int i = 0; i < count1; ++i) {
            String name1 = list1[i];

            for (int j = 0; j < count2; ++j) {
                // Matching ignores case but not spaces: "Encrypt" matches "encrypt" but not "
                // Encrypt". The first list's spelling is kept. A name repeated in list2 is added
                // once per repeat.
                if (name1.equalsIgnoreCase(list2[j])) {
                    matches.addElement(name1);
                }
            }
        }

        String[] common = new String[matches.size()];

        matches.copyInto(common);

        return common;
    }

}

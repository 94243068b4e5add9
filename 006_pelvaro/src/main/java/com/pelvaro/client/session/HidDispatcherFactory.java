package com.pelvaro.client.session;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.io.hid.HidDispatcher;

public class HidDispatcherFactory {
    private static final String PRIMARY_HID_CLASS   = "com.pelvaro.client.io.hid.m";
    private static final String ALTERNATE_HID_CLASS = "com.pelvaro.client.io.hid.l";
    
    /**
     * Returns null if the class cannot be loaded, created or initialized; failures are printed,
     * not thrown.
     */
    public static HidDispatcher createHidDispatcher(IcaProfile profile) {
        HidDispatcher hidDispatcher = null;
        Class hidClass = null;
        
        try {
            // ClientFlags decides at call time which implementation gets loaded.
            hidClass = ClientFlags.usePrimaryHid() ?
                    Class.forName(PRIMARY_HID_CLASS) :
                    Class.forName(ALTERNATE_HID_CLASS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        try {
            if (null != hidClass) {
                hidDispatcher = (HidDispatcher) hidClass.newInstance();
                // If initialize throws, the partly built dispatcher is still returned.
                hidDispatcher.initialize(profile);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return hidDispatcher;
    }
}

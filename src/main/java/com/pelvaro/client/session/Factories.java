package com.pelvaro.client.session;

import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.io.hid.HidController;

public class Factories {
    private static final String HID_CLASS = "com.pelvaro.client.io.hid.HidController";
    
    /**
     * Returns null if the class cannot be loaded or created; failures are printed,
     * not thrown.
     */
    public static HidController create(IcaProfileReader profile) {
        HidController hidDispatcher = null;
        Class hidClass = null;
        
        try {
            hidClass = Class.forName(HID_CLASS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        try {
            if (null != hidClass) {
                hidDispatcher = (HidController) hidClass.newInstance();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return hidDispatcher;
    }
}

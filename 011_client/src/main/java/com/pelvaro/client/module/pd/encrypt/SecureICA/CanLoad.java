/*
 * Probes by reflection whether the classes this encryption driver needs can be loaded, then asks
 * the generator class for an MD5Random instance and reports the outcome as a boolean. An error
 * code is stored only when the SecureRandom lookup fails; every other failure returns false and
 * leaves errorMessage as it was.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.module.LoadCheck;

import java.lang.reflect.Method;

public class CanLoad extends LoadCheck {

    private String errorMessage = null;

    /**
     * Checks that SecureRandom, this driver and the JSAFE MD5Random generator
     * can all be loaded.
     */
    public boolean isAvailable() {
        try {
            try {
                Class.forName("java.security.SecureRandom");
            } catch (ClassNotFoundException e) {
                errorMessage = "EXC_SECURITY_CLASS_NOT_FOUND";
                return false;
            } catch (NoClassDefFoundError e) {
                errorMessage = "EXC_SECURITY_CLASS_NOT_FOUND";
                return false;
            } catch (RuntimeException e) {
                errorMessage = "EXC_SECURITY_CLASS_NOT_FOUND";
                return false;
            } catch (Exception e) {
                errorMessage = "EXC_SECURITY_CLASS_NOT_FOUND";
                return false;
            }            
            // Loading these two classes is the real probe: a ClassNotFoundException or
            // ClassFormatError from either one reaches the outer catch blocks and yields false.
            Class.forName("com.pelvaro.client.module.pd.encrypt.SecureICA.SecureICAProtocolDriver");
            Class jsafeSecureRandomClass = Class.forName("com.rsa.jsafe.ee");
            try {
                Method method = jsafeSecureRandomClass.getMethod("getInstance", new Class[]{String.class, String.class});
                // The returned instance is discarded; only whether the call throws decides the
                // result.
                method.invoke(null, "MD5Random", "Java");
                return true;
            } catch (Exception e) {
                return false;
            }

        } catch (ClassNotFoundException e) {
            return false;
        } catch (ClassFormatError e) {
            return false;
        }
    }
    public String getError() {
        return errorMessage;
    }
}

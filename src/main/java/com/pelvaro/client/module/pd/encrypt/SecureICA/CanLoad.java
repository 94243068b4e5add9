package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.module.ModuleFeature;
import com.pelvaro.client.module.ModuleWithMessage;

import java.lang.reflect.Method;

/**
 * Checks at runtime whether the classes needed by the
 * SecureICAProtocolDriver implementation can be loaded and whether an
 * MD5Random generator can be created from the RSA classes.
 * <code>isAvailable()</code> returns <em>true</em> if both succeed and
 * <em>false</em> otherwise.
 */
public class CanLoad extends ModuleFeature implements ModuleWithMessage {

    private final static String classPrefix= "com.pelvaro.client.module." +
        "pd.encrypt.SecureICA.";
    private static final String driverClassName = classPrefix +
        "SecureICAProtocolDriver";
    private static final String randomClassName = "com.rsa.b.hk";
    private String loadError = null;

    /**
     * Returns false and leaves loadError null when the driver or RSA class is missing or
     * malformed; only a missing SecureRandom sets loadError.
     */
    public boolean isAvailable() {

        try {
            try {
                // SecureRandom is probed first so a platform without java.security reports its own
                // error code instead of the generic failure.
                Class.forName("java.security.SecureRandom");
            } catch (ClassNotFoundException c) {

                loadError = "EXC_SECURITY_CLASS_NOT_FOUND";
                return false;

            } catch (NoClassDefFoundError ncd) {

                loadError = "EXC_SECURITY_CLASS_NOT_FOUND";
                return false;

            } catch (RuntimeException re) {

                loadError = "EXC_SECURITY_CLASS_NOT_FOUND";
                return false;

            } catch (Exception e) {

                loadError = "EXC_SECURITY_CLASS_NOT_FOUND";
                return false;
            }

            // if we get here then classes loads where successful
            Class randomClass = null;
            Class.forName(driverClassName);
            // The driver class is loaded before the RSA class, so a missing driver fails here with
            // ClassNotFoundException before the generator is tried.
            randomClass = Class.forName(randomClassName);

            // if we get here then that means the RSA classes are all present

            // now check that an MD5Random generator can actually be created.
            try {
                // Reflection keeps this class free of any compile-time link to the RSA classes, so
                // checking does not itself fail to load.
                Method getInstance = randomClass.getMethod("getInstance",
                                                           new Class[] {
                    classForName("java.lang.String"),
                    classForName("java.lang.String") });
                getInstance.invoke(null,
                                   new Object[] { "MD5Random",
                                   "Java" });
            } catch (Exception e) { // could be runtime exception
                // Any failure to build the generator, including exceptions thrown inside
                // getInstance, means the driver cannot run.
                return false;
            }
            return true;

        } catch (ClassNotFoundException c) {
            return false;

        } catch (ClassFormatError cf) {
            return false;

        }
    }

    public String getMessage() {
        return loadError;
    }

    /**
     * Turns a checked ClassNotFoundException into an Error so it can be used inline in an array
     * initializer; it escapes isAvailable uncaught.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

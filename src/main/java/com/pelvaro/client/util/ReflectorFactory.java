/*
 * Lazily builds one shared reflector and returns it on later calls. When java.vendor does not
 * start with "Microsoft" and AccessibleObject loads, it tries to construct bk reflectively;
 * otherwise it uses BasicReflector.
 */
package com.pelvaro.client.util;

public class ReflectorFactory
{
    private static EmptyArgs reflector = null;

    public static EmptyArgs getReflector()
    {
        if (reflector == null)
        {
            if (!System.getProperty("java.vendor").startsWith("Microsoft"))
            {
                try {
                    Class.forName("java.lang.reflect.AccessibleObject"); // fails on JVMs without the full reflection API
                    Class cls = Class.forName("com.pelvaro.client.util.bk");
                    reflector = (EmptyArgs)cls.getConstructor(EmptyArgs.NO_CLASSES).newInstance(EmptyArgs.NO_ARGS);
                }
                catch (Exception e) {}
            }
            // Any exception from the lookup or construction above leaves reflector null, so this
            // fallback applies.
            if (reflector == null)
            {
                reflector = new BasicReflector();
            }
        }
        return reflector;
    }
}

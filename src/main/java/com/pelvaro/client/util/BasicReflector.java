/*
 * Resolves classes, public methods and public constructors through plain reflection, with nothing
 * cached. Class names go through loadClass, which maps the one-letter primitive codes to primitive
 * classes and hands every other name to Class.forName. The find methods and hasMethod turn lookup
 * failures into null or false, while getMethod(Class, ...) and getConstructorStrict pass
 * NoSuchMethodException to the caller. The name-based lookups resolve the class and each argument
 * name with findClass, then reuse findMethod or findConstructor, so an unknown class name ends in
 * null. chainCause is empty here.
 */
package com.pelvaro.client.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/** Uncached reflection; used as the fallback when the caching reflector cannot be created */
public class BasicReflector extends EmptyArgs
{
    protected BasicReflector() { super(); }

    public Class loadClass(String name) throws ClassNotFoundException
    {
        try {
            // Codes are compared exactly, so "I" gives int.class and "V" gives void.class, while a
            // name such as "[I" falls through to Class.forName.
            if (name.equals("B"))
               return byte.class;
            if (name.equals("C"))
               return char.class;
            if (name.equals("D"))
               return double.class;
            if (name.equals("F"))
               return float.class;
            if (name.equals("I"))
               return int.class;
            if (name.equals("J"))
               return long.class;
            if (name.equals("S"))
               return short.class;
            if (name.equals("Z"))
               return boolean.class;
            if (name.equals("V"))
               return void.class;
            return Class.forName(name);
        } catch (ClassFormatError e) {
            throw new ClassNotFoundException(e.toString());
        }
    }

    /**
     * Returns null instead of throwing, for a missing class or for any LinkageError such as
     * NoClassDefFoundError.
     */
    public Class findClass(String name)
    {
       try { return loadClass(name); }
       catch (ClassNotFoundException e) { return null; }
       catch (LinkageError e) { return null; }
    }

    /**
     * Lets NoSuchMethodException reach the caller; unlike findMethod it does not accept a
     * null class.
     */
    public Method getMethod(Class cls, String name, Class[] args) throws NoSuchMethodException
    {
        // A SecurityException from the lookup is not caught here and reaches the caller.
        try { return cls.getMethod(name, args); }
        catch (NoSuchMethodException e) { throw e; }
    }

    public Method findMethod(Class cls, String name, Class[] args)
    {
        if (cls == null) return null;
        try { return cls.getMethod(name, args); }
        catch (NoSuchMethodException e) { return null; }
        catch (SecurityException e) { return null; }
    }

    /**
     * Example: ("java.lang.String", "valueOf", {"I"}) resolves "I" to int.class and looks up
     * String.valueOf(int); a null argNames means no parameters.
     */
    public Method getMethod(String className, String name, String[] argNames)
    {
        Class cls = findClass(className);
        if (argNames == null) argNames = new String[0];
        Class[] args = new Class[argNames.length];
        for (int i = 0; i < args.length; i++)
            args[i] = findClass(argNames[i]);
        return findMethod(cls, name, args);
    }

    public Constructor getConstructorStrict(Class cls, Class[] args) throws NoSuchMethodException
    {
        try { return cls.getConstructor(args); }
        catch (NoSuchMethodException e) { throw e; }
    }

    public Constructor findConstructor(Class cls, Class[] args)
    {
        if (cls == null) return null;
        try { return cls.getConstructor(args); }
        catch (NoSuchMethodException e) { return null; }
        catch (SecurityException e) { return null; }
    }

    /**
     * Same resolution rules as getMethod, applied to public constructors.
     */
    public Constructor findConstructorByName(String className, String[] argNames)
    {
        Class cls = findClass(className);
        if (argNames == null) argNames = new String[0];
        Class[] args = new Class[argNames.length];
        for (int i = 0; i < args.length; i++)
            args[i] = findClass(argNames[i]);
        return findConstructor(cls, args);
    }

    /**
     * Calls Class.forName directly rather than loadClass, so a primitive code such as "I" gives
     * false.
     */
    public boolean hasClass(String className)
    {
        try { Class.forName(className); return true; }
        catch (ClassNotFoundException e) { return false; }
        catch (NoClassDefFoundError e) { return false; }
        catch (ClassFormatError e) { return false; }
    }

    public boolean hasMethod(Class cls, String name, Class[] args)
    {
        return findMethod(cls, name, args) != null;
    }

    public boolean hasMethodByName(String className, String name, Class[] args)
    {
        return hasMethod(findClass(className), name, args);
    }

    /**
     * Does nothing here; bk overrides it to attach a cause.
     */
    public void chainCause(Throwable t, Throwable cause)
    {
    }
}

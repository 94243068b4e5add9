/*
 * Caching form of BasicReflector: loaded classes are kept by name, and methods and constructors in
 * per-class maps keyed by name plus a descriptor-style parameter signature. A lookup that ends in
 * a caught failure is cached as null, so a repeated call answers from the cache without reflecting
 * again; failures that propagate before the put leave nothing cached. getMethod and findMethod
 * share one map, as do getConstructorStrict and findConstructor, so a miss recorded by one is seen
 * by the other. chainCause attaches a cause through initCause when the exception's class has it.
 */
package com.pelvaro.client.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

/** Reflector that caches looked-up classes, methods and constructors */
public class bk extends BasicReflector
{
    private HashMap classCache, methodCache, constructorCache;

    protected bk()
    {
        super();
        classCache       = new HashMap();
        methodCache      = new HashMap();
        constructorCache = new HashMap();
    }

    /**
     * Example: (int, String[], String) gives "(I[Ljava.lang.String;Ljava.lang.String;)"; null and
     * empty arrays both give "()".
     */
    private String signatureOf(Class[] args)
    {
        int length = (args == null) ? 0 : args.length;
        if (args == null || length == 0)
            return "()"; /* disregard return type */
        StringBuffer sigBuffer = new StringBuffer("(");
        for (int i = 0; i < length; i++)
        {
            Class paramType = args[i];
            // void is the one primitive class not listed and reaches the IllegalStateException; a
            // null entry throws NullPointerException on isPrimitive.
            if (paramType.isPrimitive())
            {
                    if      (paramType == boolean.class) sigBuffer.append("Z");
                    else if (paramType == byte.class)    sigBuffer.append("B");
                    else if (paramType == short.class)   sigBuffer.append("S");
                    else if (paramType == int.class)     sigBuffer.append("I");
                    else if (paramType == long.class)    sigBuffer.append("J");
                    else if (paramType == char.class)    sigBuffer.append("C");
                    else if (paramType == float.class)   sigBuffer.append("F");
                    else if (paramType == double.class)  sigBuffer.append("D");
                    else throw new IllegalStateException("Unknown primitive type: " + paramType);
            }
            else if (paramType.isArray())
                sigBuffer.append(paramType.getName());
            else {
                sigBuffer.append("L");
                sigBuffer.append(paramType.getName());
                sigBuffer.append(";");
            }
        }
        sigBuffer.append(")");
        return sigBuffer.toString();
    }

    /**
     * Unlike BasicReflector it sends every name to Class.forName, so primitive codes such as "I"
     * are not mapped; only successful loads are cached, since a failure throws before the put.
     */
    public final Class loadClass(String name) throws ClassNotFoundException
    {
        Class cls = null;
        if (!classCache.containsKey(name))
        {
            try { cls = Class.forName(name); }
            catch (ClassFormatError e) {
                ClassNotFoundException cne = new ClassNotFoundException(e.toString());
                // chainCause is asked to attach the format error; any failure there is swallowed.
                chainCause(cne, e);
                throw cne;
            }
            classCache.put(name, cls);
        }
        else
            cls = (Class)classCache.get(name);
        if (cls != null)
            return cls;
        else
            throw new ClassNotFoundException("Could not load class " + name + " earlier");
    }

    /**
     * A NoSuchMethodException from cls.getMethod escapes before the put, so that miss is not
     * cached. A SecurityException caches null and is thrown this once; the next call finds the
     * null and throws NoSuchMethodException instead.
     */
    public final Method getMethod(Class cls, String name, Class[] args) throws NoSuchMethodException
    {
        SecurityException exc = null;
        HashMap params = null;
        if (!methodCache.containsKey(cls))
        {
            params = new HashMap();
            methodCache.put(cls, params);
        }
        else
            params = (HashMap)methodCache.get(cls);

        String methodSig = name + signatureOf(args);
        Method meth = null;
        if (!params.containsKey(methodSig))
        {
           try { meth = cls.getMethod(name, args); }
           catch (SecurityException e) { exc = e; }
           params.put(methodSig, meth);
        }
        else
            meth = (Method)params.get(methodSig);
        if (meth != null)
            return meth;
        if (exc != null)
            throw exc;
        throw new NoSuchMethodException("Could not load method " + methodSig + " earlier");
    }

    /**
     * Here NoSuchMethodException is caught and cached as null, so a later getMethod for the same
     * key throws NoSuchMethodException from the cache without looking again.
     */
    public final Method findMethod(Class cls, String name, Class[] args)
    {
        SecurityException exc = null;
        if (cls == null)
            return null;
        HashMap params = null;
        if (!methodCache.containsKey(cls))
        {
            params = new HashMap();
            methodCache.put(cls, params);
        }
        else
            params = (HashMap)methodCache.get(cls);

        String methodSig = name + signatureOf(args);
        Method meth = null;
        if (!params.containsKey(methodSig))
        {
            try { meth = cls.getMethod(name, args); }
            catch (NoSuchMethodException e) { meth = null; }
            catch (SecurityException e) { exc = e; meth = null; }
            params.put(methodSig, meth);
        }
        else
            meth = (Method)params.get(methodSig);
        // A SecurityException is rethrown only on the call that hit it; later calls return the
        // cached null.
        if (exc != null)
            throw exc;
        else
            return meth;
    }

    /**
     * A missing constructor throws from getConstructor before the put and is not cached; a
     * SecurityException is cached as null and reported as NoSuchMethodException.
     */
    public final Constructor getConstructorStrict(Class cls, Class[] args) throws NoSuchMethodException
    {
        HashMap params = null;
        if (!constructorCache.containsKey(cls))
        {
            params = new HashMap();
            constructorCache.put(cls, params);
        }
        else
            params = (HashMap)constructorCache.get(cls);

        // The "<init>" prefix marks constructor keys, which live in their own map apart from
        // methods.
        String methodSig = "<init>" + signatureOf(args);
        Constructor cons = null;
        if (!params.containsKey(methodSig))
        {
            try { cons = cls.getConstructor(args); }
            catch (SecurityException e) { cons = null; }
            params.put(methodSig, cons);
        }
        else
            cons = (Constructor)params.get(methodSig);
        if (cons != null)
            return cons;
        throw new NoSuchMethodException("Could not load constructor " + methodSig + " earlier");
    }

    /**
     * Both failure kinds are cached as null, so a missing constructor is looked up at most once
     * per signature.
     */
    public final Constructor findConstructor(Class cls, Class[] args)
    {
        if (cls == null)
            return null;
        HashMap params = null;
        if (!constructorCache.containsKey(cls))
        {
            params = new HashMap();
            constructorCache.put(cls, params);
        }
        else
            params = (HashMap)constructorCache.get(cls);

        String methodSig = "<init>" + signatureOf(args);
        Constructor cons = null;
        if (!params.containsKey(methodSig))
        {
            try { cons = cls.getConstructor(args); }
            catch (NoSuchMethodException e) { cons = null; }
            catch (SecurityException e) { cons = null; }
            params.put(methodSig, cons);
        }
        else
            cons = (Constructor)params.get(methodSig);
        return cons;
    }

    /**
     * Goes through findClass and the cached loadClass, so a LinkageError also counts as absent.
     */
    public final boolean hasClass(String className)
    {
        return findClass(className) != null;
    }

    public final boolean hasMethod(Class cls, String name, Class[] args)
    {
        return findMethod(cls, name, args) != null;
    }

    public final boolean hasMethodByName(String className, String name, Class[] args)
    {
        return hasMethod(findClass(className), name, args);
    }

    /**
     * Looks up initCause(Throwable) on the exception's class through the cached findMethod; when
     * it is absent nothing happens, and any failure of the call is ignored.
     */
    public final void chainCause(Throwable t, Throwable cause)
    {
        Class throwableClass  = t.getClass();
        Class causeClass      = findClass("java.lang.Throwable");
        Method initCauseMeth  = findMethod(throwableClass, "initCause",
                                                 new Class[] { causeClass });
        if (initCauseMeth != null)
            try { initCauseMeth.invoke(t, new Object[] { cause }); } catch (Exception e) {}
    }
}

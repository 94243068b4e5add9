package com.pelvaro.client.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflection helper: looks up classes, methods and constructors by name, so that code can use
 * what the running JVM offers. ReflectorFactory hands out the instance.
 */
public abstract class EmptyArgs
{
    /** Parameter types of a method or constructor that takes no arguments. */
    public static final Class[] NO_CLASSES = new Class[0];

    /** Arguments for a method or constructor that takes none. */
    public static final Object[] NO_ARGS = new Object[0];

    public abstract Class loadClass(String name) throws ClassNotFoundException;

    /** The class, or null if it can't be loaded. */
    public abstract Class findClass(String name);

    public abstract Method getMethod(Class cls, String name, Class[] args) throws NoSuchMethodException;

    /** The public method, or null if the class is null or has no such method. */
    public abstract Method findMethod(Class cls, String name, Class[] args);

    /** The public method named by class and parameter type names, or null. */
    public abstract Method getMethod(String className, String name, String[] argNames);

    /** The public constructor, or null if the class is null or has no such constructor. */
    public abstract Constructor findConstructor(Class cls, Class[] args);

    public abstract boolean hasClass(String className);

    public abstract boolean hasMethod(Class cls, String name, Class[] args);

    public abstract boolean hasMethodByName(String className, String name, Class[] args);
}

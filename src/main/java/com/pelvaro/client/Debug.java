/*
 * Logging, byte-dump and text-formatting calls that produce nothing: each log and dump method
 * returns at once without using its arguments, and each format method returns an empty string.
 * Callers can leave these calls in place with no side effects, and all three flags are fixed at
 * false.
 */
package com.pelvaro.client;

public final class Debug
{
    /**
     * This is a compile-time constant, so any branch guarded only by this flag never runs and the
     * compiler may drop its body.
     */
    public static final boolean traceEnabled = false;

    public static final boolean verboseEnabled = false;

    public static final boolean dumpEnabled = false;

    /**
     * Accepts any objects, null included, and ignores them, so callers need no null checks before
     * logging.
     */
    public static void logPair(Object a, Object b)
    {
    }

    public static final void logMessage(Object module)
    {
    }

    public static final void logThrowable(Object module, Throwable t)
    {
    }

    public static void logWarning(Object a, Object b)
    {
    }

    public static void logTriple(Object a, Object b, Object c)
    {
    }

    public static void logQuad(Object a, Object b, Object c, Object d)
    {
    }

    public static void logQuint(Object a, Object b, Object c, Object d, Object e)
    {
    }

    public static void logFlag(boolean e)
    {
    }

    public static void logFlagged(boolean e, Object model)
    {
    }

    /**
     * Never reads the array, so a null or empty array causes no exception here.
     */
    public static final void dumpBytes(Object model, byte bytes[])
    {
    }

    public static final void dumpBytesFrom(Object model, byte bytes[], int offset)
    {
    }

    public static final void dumpBytesRange(Object model, byte bytes[], int offset, int limit, int margin)
    {
    }

    public static final void dumpBytesSpan(Object model, byte bytes[], int offset, int span)
    {
    }

    public static final void dumpBytesHex(Object model, byte bytes[], int offset, int span, int indent)
    {
    }

    /**
     * Ignores every argument and returns an empty string, so its result can be concatenated into
     * messages with no visible effect.
     */
    public static String formatHeader(int a, char separator, int line)
    {
        return "";
    }

    public static final String toHexByte(byte b)
    {
        return "";
    }

    public static String formatRecord(int a, int b, String s, char separator, int line)
    {
        return "";
    }

    public static String formatLongRecord(long a, int b, String s, char separator, int line)
    {
        return "";
    }

    public static String formatPair(int a, int b)
    {
        return "";
    }

    public static String formatLong(long l, int padding)
    {
        return "";
    }

    public static String formatClassMember(Class c, String s, int a)
    {
        return "";
    }

    public static String formatClassMemberNamed(Class c, String s, int a, String name)
    {
        return "";
    }

    public static String formatClassMemberArgs(Class c, String s, String ext[], int a)
    {
        return "";
    }
}

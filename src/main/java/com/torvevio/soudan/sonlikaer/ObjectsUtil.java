/*
 * Compares two references for equality without failing on null; two nulls count as equal.
 */
package com.torvevio.soudan.sonlikaer;

public final class ObjectsUtil
{
    private ObjectsUtil()
    {
    }

    static boolean equal(Object a, Object b)
    {
        return a == b || (a != null && a.equals(b));
    }
}

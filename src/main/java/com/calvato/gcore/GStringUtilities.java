/*
 * Returns the text after the last path separator ('\\' on Windows, else '/').
 */
package com.calvato.gcore;

import com.calvato.gideon.core.GLocalized;

public class GStringUtilities
{
    public static String getLastPathComponent(String srcString)
    {
        int sep = (int) '/';
        if (GLocalized.onWindows)
            sep = (int) '\\';

        int lastIndex = srcString.lastIndexOf(sep);
        // No separator gives -1, incremented to 0, returning the whole string.
        lastIndex++;

        return srcString.substring(lastIndex);
    }
}

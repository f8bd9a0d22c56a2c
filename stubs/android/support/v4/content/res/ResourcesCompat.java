/*
 * Stand-in for the support library's v4 ResourcesCompat, which no package registry here serves:
 * handed on to the framework.
 */
package android.support.v4.content.res;

import android.content.res.Resources;

public class ResourcesCompat {
    public static int getColor(Resources res, int id, Resources.Theme theme) {
        // This call needs API 23, unlike the support class.
        return res.getColor(id, theme);
    }
}

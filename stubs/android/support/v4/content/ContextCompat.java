/*
 * Stand-in for the support library's v4 ContextCompat, which no package registry here serves:
 * handed on to the framework.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        // This call needs API 23, unlike the support class.
        return context.getColor(id);
    }
}

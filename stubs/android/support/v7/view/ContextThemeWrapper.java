/*
 * Stand-in for the support library's v7 ContextThemeWrapper, which no package registry here
 * serves: the framework's class under the support name.
 */
package android.support.v7.view;

import android.content.Context;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}

/*
 * Stand-in for the support library's v4 MotionEventCompat, which no package registry here serves:
 * handed on to the framework.
 */
package android.support.v4.view;

import android.view.MotionEvent;

public class MotionEventCompat {
    public static int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }
}

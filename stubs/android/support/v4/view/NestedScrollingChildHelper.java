/*
 * Stand-in for the support library's v4 NestedScrollingChildHelper, which no package registry here
 * serves: it finds the first parent that accepts the scroll and hands each step on to the
 * framework's ViewParent nested scrolling calls.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {
    private final View view;
    private ViewParent scrollingParent;
    private boolean enabled;
    private final int[] location = new int[2];

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (this.enabled) {
            stopNestedScroll();
        }
        this.enabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return enabled;
    }

    public boolean hasNestedScrollingParent() {
        return scrollingParent != null;
    }

    public boolean startNestedScroll(int axes) {
        if (scrollingParent != null) {
            return true;
        }
        if (enabled) {
            View child = view;
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
                if (parent.onStartNestedScroll(child, view, axes)) {
                    scrollingParent = parent;
                    parent.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (parent instanceof View) {
                    child = (View) parent;
                }
            }
        }
        return false;
    }

    public void stopNestedScroll() {
        if (scrollingParent != null) {
            scrollingParent.onStopNestedScroll(view);
            scrollingParent = null;
        }
    }

    /**
     * When all four deltas are zero this returns false and leaves offsetInWindow as it was,
     * whereas the library's helper sets it to zero first.
     */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (!enabled || scrollingParent == null
                || (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0)) {
            return false;
        }
        startOffset(offsetInWindow);
        scrollingParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        endOffset(offsetInWindow);
        return true;
    }

    /**
     * A null consumed array throws here, whereas the library's helper uses an array of its own;
     * with both deltas zero offsetInWindow is left as it was instead of being zeroed.
     */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (!enabled || scrollingParent == null || (dx == 0 && dy == 0)) {
            return false;
        }
        startOffset(offsetInWindow);
        consumed[0] = 0;
        consumed[1] = 0;
        scrollingParent.onNestedPreScroll(view, dx, dy, consumed);
        endOffset(offsetInWindow);
        return consumed[0] != 0 || consumed[1] != 0;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return enabled && scrollingParent != null
                && scrollingParent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return enabled && scrollingParent != null
                && scrollingParent.onNestedPreFling(view, velocityX, velocityY);
    }

    // The offset is how far the view moved in its window while the parent handled the step
    private void startOffset(int[] offsetInWindow) {
        view.getLocationInWindow(location);
        if (offsetInWindow != null) {
            offsetInWindow[0] = location[0];
            offsetInWindow[1] = location[1];
        }
    }

    private void endOffset(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(location);
            offsetInWindow[0] = location[0] - offsetInWindow[0];
            offsetInWindow[1] = location[1] - offsetInWindow[1];
        }
    }
}

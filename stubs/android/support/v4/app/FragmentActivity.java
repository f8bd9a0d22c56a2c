/*
 * Stand-in for the support library's v4 FragmentActivity, which no package registry here serves.
 * Glide looks this class up at run time and the AppIntro stand-in extends it: the framework's
 * Activity under the support name, with nothing added.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}

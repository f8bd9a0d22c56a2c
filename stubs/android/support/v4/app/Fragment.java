/*
 * Stand-in for the support library's v4 Fragment, which no package registry here serves: the
 * framework's Fragment under the support name, with nothing added.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}

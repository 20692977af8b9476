// Stand-in for the support library's Fragment, which Maven Central does not serve: the framework's.
package android.support.v4.app;

/**
 * Unlike the support library's, this one extends the framework Fragment.
 */
public class Fragment extends android.app.Fragment {
}

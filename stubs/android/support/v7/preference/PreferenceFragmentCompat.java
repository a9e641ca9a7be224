// Stand-in for the support library's PreferenceFragmentCompat: the platform PreferenceFragment.
package android.support.v7.preference;

/**
 * Declares no abstract onCreatePreferences, unlike the library class.
 */
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
}

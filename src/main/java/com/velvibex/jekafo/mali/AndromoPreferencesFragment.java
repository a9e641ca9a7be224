/*
 * Preference fragment subclass with an empty constructor and an empty final method a.
 */
package com.velvibex.jekafo.mali;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{

    public AndromoPreferencesFragment()
    {
    }

    public final void a()
    {
    }
}

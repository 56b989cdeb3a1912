package com.mivorio.dev842139.app996796;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty body, so calling a() on this fragment does nothing.
     */
    @Override
    public final void a() {
    }
}

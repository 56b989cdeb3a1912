/*
 * Preference screen built on the support library's PreferenceFragmentCompat, overriding only its
 * required onCreatePreferences hook.
 */
package com.mivorio.dev842139.app996796;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty body, so onCreatePreferences does nothing.
     */
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
    }
}

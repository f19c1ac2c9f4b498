/*
 * Preference fragment whose onCreatePreferences does nothing, so it adds no preferences itself.
 */
package com.branodor.syubbanulmuslimin;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends
		PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}

package com.garnevan.browser2.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.garnevan.browser2.R;
import com.garnevan.browser2.constant.AppConstants;
import com.garnevan.browser2.utils.AnalyticsUtils;

public class SettingActivity extends PreferenceActivity {

    /**
     * Static, so the flag is shared by every fragment and activity instance; each new start of the
     * screen resets it to false.
     */
    static boolean changeDefaultSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so a second one is
        // only added on the first start.
        if (savedInstanceState == null) {
            changeDefaultSearch = false;
            getFragmentManager().beginTransaction().replace(android.R.id.content,
                    new PrefFragment()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // The caller reads this extra to learn whether the search engine preference changed during
        // this session.
        data.putExtra("change_default_search", changeDefaultSearch);
        setResult(RESULT_OK, data);
        finish();
        // Calling super after finish still runs the default back handling; the result was already
        // set above, so it is what the caller receives.
        super.onBackPressed();
    }

    public static class PrefFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every key looked up below must exist in this resource, or findPreference returns
            // null and the listener call throws.
            addPreferencesFromResource(R.xml.preferences);

            Preference directoryPreference = findPreference("store_directory_key");
            directoryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The cast assumes the directory preference stores a String value.
                    preference.setSummary((String) o);
                    AnalyticsUtils.send(getActivity(), "CHANGE SETTING", "change save directory");
                    // Returning true lets the new value be saved to shared preferences.
                    return true;
                }
            });

            Preference useAdBlockPref = findPreference("using_ad_block");
            useAdBlockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    AnalyticsUtils.send(getActivity(), "CHANGE SETTING", "change using adblock to " +
                            o);
                    return true;
                }
            });

            Preference showSuggestionPref = findPreference("show_suggestion_words");
            showSuggestionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Non-Boolean values are still accepted but not reported.
                    if(newValue instanceof Boolean){
                        Boolean isUse = (Boolean)newValue;
                        String value = isUse ? "use enable suggestion in setting"
                                : "use disable suggestion in setting";
                        AnalyticsUtils.send(getActivity(),"SUGGESTION",value);
                    }
                    return true;
                }
            });

            Preference defaultSearchPref = findPreference("search_engine");
            defaultSearchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AnalyticsUtils.send(getActivity(), "CHANGE SETTING",
                            "change search engine to " + newValue);
                    // Only ever set to true, so one change in a session marks the result as
                    // changed even if the original engine is picked again.
                    if(!changeDefaultSearch){
                        changeDefaultSearch = true;
                    }
                    return true;
                }
            });

            Preference newLinkPref = findPreference("new_link");
            newLinkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AnalyticsUtils.send(getActivity(), "CHANGE SETTING",
                            "change action when found link to " + newValue);
                    return true;
                }
            });

            Preference autohideToolbarPref = findPreference("hide_popup_toolbar");
            autohideToolbarPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AnalyticsUtils.send(getActivity(), "CHANGE SETTING",
                            "change auto hide popup tool bar to " + newValue);
                    return true;
                }
            });

            Preference showDownloadedFilesPref = findPreference("show_downloaded_files_thumbnail");
            showDownloadedFilesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AnalyticsUtils.send(getActivity(), "CHANGE SETTING",
                            "change show downloaded file thumbnail to " + newValue);
                    return true;
                }
            });
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Preference directoryPreference = findPreference("store_directory_key");
            // The summary is filled from the stored value because the change listener only updates
            // it on later edits.
            directoryPreference.setSummary(PreferenceManager
                    .getDefaultSharedPreferences(getActivity())
                    .getString("store_directory_key", AppConstants.DEFAULT_SAVE_DIRECTORY));
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            return false;
        }
    }

}

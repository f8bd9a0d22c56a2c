/*
 * Hosts the settings screen. On a fresh start it resets the search-change flag and shows a
 * PrefFragment, which inflates the preferences resource and attaches a listener to each of seven
 * keys. Each listener sends an analytics event and returns true, so the new value is saved. The
 * search-engine listener also raises the shared static flag. On back press the activity returns
 * that flag to its caller as a result extra, so the caller can tell whether the default search
 * engine changed during this visit.
 */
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
        // Runs only without saved state. After recreation, such as a rotation, the fragment
        // manager restores the existing fragment, and the static flag still holds any change
        // already made, so neither is redone here.
        if (savedInstanceState == null) {
            changeDefaultSearch = false;
            getFragmentManager().beginTransaction().replace(android.R.id.content,
                    new PrefFragment()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The extra is true only if the search-engine preference changed at least once since the
        // last fresh start. setResult comes before finish so the caller receives it.
        Intent data = new Intent();
        data.putExtra(AppConstants.SETTING_CHANGE_DEFAULT_SEARCH_ACTION, changeDefaultSearch);
        setResult(RESULT_OK, data);
        finish();
        super.onBackPressed();
    }

    public static class PrefFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This must run before any findPreference call. Every key looked up below must exist
            // in this resource, or findPreference returns null and the following
            // setOnPreferenceChangeListener throws.
            addPreferencesFromResource(R.xml.preferences);

            Preference directoryPreference = findPreference(AppConstants.PREF_STORE_DIRECTORY_KEY);
            directoryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The new value is cast to String, so this preference must store strings.
                    // Setting the summary here shows the chosen path at once rather than only
                    // after the screen is reopened.
                    preference.setSummary((String) o);
                    AnalyticsUtils.send(getActivity(), AnalyticsUtils.CATEGORY_CHANGE_SETTING,
                            AnalyticsUtils.ACTION_CHANGE_SAVE_DIRECTORY);
                    // Returning true lets the framework persist the new value; false would discard
                    // it. The other listeners follow the same rule.
                    return true;
                }
            });

            Preference useAdBlockPref = findPreference(AppConstants.PREF_USING_AD_BLOCK_KEY);
            useAdBlockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The new value is appended to the action name, so turning the option on sends
                    // that action text followed by "true".
                    AnalyticsUtils.send(getActivity(), AnalyticsUtils.CATEGORY_CHANGE_SETTING,
                            AnalyticsUtils.ACTION_CHANGE_USING_AD_BLOCK +
                            o);
                    return true;
                }
            });

            Preference showSuggestionPref = findPreference(AppConstants.PREF_SHOW_SUGGESTION_KEY);
            showSuggestionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A value that is not a Boolean sends no event, but the change is still
                    // accepted by the return below.
                    if(newValue instanceof Boolean){
                        Boolean isUse = (Boolean)newValue;
                        String value = isUse ? AnalyticsUtils.ACTION_ENABLE_SUGGESTION
                                : AnalyticsUtils.ACTION_DISABLE_SUGGESTION;
                        AnalyticsUtils.send(getActivity(),AnalyticsUtils.CATEGORY_SUGGESTION,value);
                    }
                    return true;
                }
            });

            Preference defaultSearchPref = findPreference(AppConstants.PREF_SEARCH_ENGINE_KEY);
            defaultSearchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AnalyticsUtils.send(getActivity(), AnalyticsUtils.CATEGORY_CHANGE_SETTING,
                            AnalyticsUtils.ACTION_CHANGE_SEARCH_ENGINE + newValue);
                    // The flag only ever goes from false to true here. A later change, even back
                    // to the first engine, leaves it true until the next fresh start.
                    if(!changeDefaultSearch){
                        changeDefaultSearch = true;
                    }
                    return true;
                }
            });

            Preference newLinkPref = findPreference(AppConstants.PREF_NEW_LINK_ACTION);
            newLinkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AnalyticsUtils.send(getActivity(), AnalyticsUtils.CATEGORY_CHANGE_SETTING,
                            AnalyticsUtils.ACTION_CHANGE_ACTION_WHEN_FOUND_LINK + newValue);
                    return true;
                }
            });

            Preference autohideToolbarPref = findPreference(AppConstants.PREF_AUTO_HIDE_POPUP_TOOLBAR);
            autohideToolbarPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AnalyticsUtils.send(getActivity(), AnalyticsUtils.CATEGORY_CHANGE_SETTING,
                            AnalyticsUtils.ACTION_CHANGE_AUTO_HIDE_POPUP_TOOLBAR + newValue);
                    return true;
                }
            });

            Preference showDownloadedFilesPref = findPreference(AppConstants.PREF_SHOW_DOWNLOADED_VIDEO_THUMBNAIL);
            showDownloadedFilesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AnalyticsUtils.send(getActivity(), AnalyticsUtils.CATEGORY_CHANGE_SETTING,
                            AnalyticsUtils.ACTION_CHANGE_SHOW_DOWNLOADS_THUMBNAIL + newValue);
                    return true;
                }
            });
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // This is set here as well as in the listener because the listener runs only on a
            // change. The summary shows the stored directory, or DEFAULT_SAVE_DIRECTORY when
            // nothing has been saved yet.
            Preference directoryPreference = findPreference(AppConstants.PREF_STORE_DIRECTORY_KEY);
            directoryPreference.setSummary(PreferenceManager
                    .getDefaultSharedPreferences(getActivity())
                    .getString(AppConstants.PREF_STORE_DIRECTORY_KEY, AppConstants.DEFAULT_SAVE_DIRECTORY));
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            return false;
        }
    }

}

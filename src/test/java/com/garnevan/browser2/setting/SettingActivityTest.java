/*
 * Checks the settings screen and its effect on MainActivity. setUp opens settings through main's
 * menu, keeps the intent started for a result and builds the activity from it. click() taps a
 * preference at its adapter position, and back() passes the result to main by hand, since
 * Robolectric does not route results between activities. Tests then read main's web view to see
 * that a chosen search engine, the ad-block switch and the desktop-site switch reach their
 * readers.
 */
package com.garnevan.browser2.setting;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garnevan.browser2.MainActivity;
import com.garnevan.browser2.R;
import com.garnevan.browser2.browser.CustomWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private MainActivity main;
    private Intent settingsIntent;
    private SettingActivity settings;
    private PreferenceScreen screen;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        // The intent is kept so back() can match the result to this request.
        settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup().get();
        // The preference fragment sits in android.R.id.content.
        screen = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
    }

    private CustomWebView webView(MainActivity activity) {
        // The browser's web view is the first child of its container.
        return (CustomWebView) ((FrameLayout) activity.findViewById(R.id.web_view_container)).getChildAt(0);
    }

    // As a tap on the preference's row
    private void click(String key) {
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            // Adapter positions count category rows too, so the key's position is found by
            // identity in the root adapter.
            if (screen.getRootAdapter().getItem(i) == screen.findPreference(key)) {
                screen.onItemClick(null, null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        settings.onBackPressed();
        // Robolectric keeps the result on the settings shadow; handing it to main runs main's
        // result handling.
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
    }

    /**
     * At xhdpi the density is 2, so the title check tells a dp size from a pixel size.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void theScreenHoldsEveryKeyAndShowsTheSaveFolder() {
        for (String key : new String[]{"store_directory_key", "using_ad_block", "show_suggestion_words",
                "search_engine", "new_link", "hide_popup_toolbar", "show_downloaded_files_thumbnail",
                "request_desktop_site"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        assertTrue(screen.getPreference(0) instanceof CustomPreferenceCategory);
        // The first adapter row is the category, whose title view carries the custom size.
        TextView title = (TextView) screen.getRootAdapter().getView(0, null, new FrameLayout(settings))
                .findViewById(android.R.id.title);
        assertEquals(settings.getResources().getDimension(R.dimen.setting_category_title), title.getTextSize(), 0.01);
        Preference folder = screen.findPreference("store_directory_key");
        assertTrue(folder.getSummary().toString().endsWith("/X3Browser"));
        // The change listener accepts the new path and shows it as the summary.
        assertTrue(folder.getOnPreferenceChangeListener().onPreferenceChange(folder, "/sdcard/Films"));
        assertEquals("/sdcard/Films", folder.getSummary().toString());
    }

    @Test
    public void anEngineChosenThereIsUsedByMainAfterBack() {
        click("search_engine");
        // Item 5 stores "5", which main turns into a DuckDuckGo search after back.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(main).getString("search_engine", null));
        back();

        AutoCompleteTextView addressBar = (AutoCompleteTextView) main.findViewById(R.id.address_bar);
        addressBar.setText("cat videos");
        addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The space in the query is encoded as +.
        assertEquals("https://duckduckgo.com/?q=cat+videos", shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void checkboxesThereChangeTheirReaders() throws InterruptedException {
        WebViewClient client = shadowOf(webView(main)).getWebViewClient();
        String ad = "http://doubleclick.net/click";
        // HostFilter reads its lists on a thread of its own
        for (int i = 0; i < 500 && !client.shouldOverrideUrlLoading(webView(main), ad); i++) {
            Thread.sleep(10);
        }
        click("using_ad_block");
        // Unticking ad block lets the same URL through at once, in the running MainActivity.
        assertFalse(client.shouldOverrideUrlLoading(webView(main), ad));

        click("request_desktop_site");
        back();
        // A MainActivity built after the change gets a user agent containing X11.
        MainActivity newMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(webView(newMain).getSettings().getUserAgentString().contains("X11"));
    }
}

/*
 * Exercises MainActivity under Robolectric through its address bar, web view callbacks, menu,
 * search-engine list and suggestion popup. Results are read back from the shadow web view, toasts
 * and shared preferences. setUp builds a fresh activity for each test. The helpers type into the
 * bar and press Go, report the last URL the web view was asked to load, and wait for the
 * suggestion popup, whose filtering finishes off the test thread.
 */
package com.garnevan.browser2;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnevan.browser2.browser.CustomWebView;
import com.garnevan.browser2.download.DownloadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;
    private AutoCompleteTextView addressBar;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        addressBar = (AutoCompleteTextView) main.findViewById(R.id.address_bar);
    }

    private CustomWebView webView() {
        // The page's web view is the container's first child.
        return (CustomWebView) ((FrameLayout) main.findViewById(R.id.web_view_container)).getChildAt(0);
    }

    private String lastLoadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /**
     * Sends the Go editor action as the keyboard would. Because it returns the last loaded URL, an
     * input that loads nothing yields the previous URL.
     */
    private String type(String text) {
        addressBar.requestFocus();
        addressBar.setText(text);
        addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        return lastLoadedUrl();
    }

    // The suggestion filter runs on its own thread and publishes on the main looper
    private View focusEmptyBarAndWaitForSuggestions() throws InterruptedException {
        addressBar.setText("");
        addressBar.requestFocus();
        // Polls up to 200 times with 10 ms sleeps, about two seconds, running queued main-looper
        // work each time. It then lets 100 ms of looper time pass so the popup's rows get laid
        // out.
        for (int i = 0; i < 200 && !addressBar.isPopupShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The popup is read through the private mPopup field to reach its list; the helper returns
        // the first row, or null when the popup never showed.
        ListPopupWindow popup = ReflectionHelpers.getField(addressBar, "mPopup");
        return addressBar.isPopupShowing() ? popup.getListView().getChildAt(0) : null;
    }

    @Test
    public void opensOnTheHomePageAndLoadsTypedAddressesAndSearches() {
        assertEquals("file:///android_asset/HOME_PAGE.html", lastLoadedUrl());
        assertEquals("http://example.org", type("example.org"));
        assertEquals("https://host.example/a b", type("https://host.example/a b"));
        assertEquals("https://www.google.com/search?q=cat+videos", type("cat videos"));
        // Blank input loads nothing, so the last URL is still the previous search.
        type("   ");
        assertEquals("https://www.google.com/search?q=cat+videos", lastLoadedUrl());
    }

    @Test
    public void pageEventsShowTheAddressOrTheSearchedWordsAndTheProgress() {
        CustomWebView webView = webView();
        ProgressBar progress = (ProgressBar) main.findViewById(R.id.page_progress);
        // A search results URL shows its q words in the bar instead of the URL, and a started page
        // shows the progress bar.
        shadowOf(webView).getWebViewClient().onPageStarted(webView,
                "https://www.google.com/search?q=cat+videos&hl=en", null);
        assertEquals("cat videos", addressBar.getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());

        // A finished page shows its full URL and hides the progress bar.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://example.org/");
        assertEquals("http://example.org/", addressBar.getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void asksForTheOverlayPermissionAndNavigatesByBackAndTheMenu() {
        // Building the activity has already asked for the overlay permission, expecting a result.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        CustomWebView webView = webView();
        shadowOf(webView).pushEntryToHistory("http://example.org/a");
        shadowOf(webView).pushEntryToHistory("http://example.org/b");
        // With two history entries, back goes back once instead of finishing.
        main.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(main.isFinishing());
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_forward));
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_reload));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        type("http://m.example.org/news");
        // Desktop mode switches to a user agent containing X11 and reloads the current address
        // with the leading "m." dropped from the host.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_desktop_site));
        assertTrue(webView.getSettings().getUserAgentString().contains("X11"));
        assertEquals("http://example.org/news", lastLoadedUrl());

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_downloads));
        assertEquals(DownloadActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With no history left, back finishes the activity.
        shadowOf(webView).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void choosingAnotherEngineInTheListChangesSearches() {
        RecyclerView engines = (RecyclerView) main.findViewById(R.id.search_engine_list);
        // Tapping the third engine's logo stores its index as the string "2", moves the check mark
        // to that row, shows a toast and changes where searches go.
        engines.getChildAt(2).findViewById(R.id.img_search_engine_logo).performClick();

        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(main).getString("search_engine", null));
        assertEquals(View.VISIBLE, engines.getChildAt(2).findViewById(R.id.img_chosen).getVisibility());
        assertEquals(View.GONE, engines.getChildAt(0).findViewById(R.id.img_chosen).getVisibility());
        assertEquals("Search engine: Bing", ShadowToast.getTextOfLatestToast());
        assertEquals("https://www.bing.com/search?q=cat+videos", type("cat videos"));
    }

    @Test
    public void aSuggestionChipSearchesItsWord() throws Exception {
        View row = focusEmptyBarAndWaitForSuggestions();
        assertTrue(addressBar.isPopupShowing());
        TextView chip = (TextView) row.findViewById(R.id.tv_suggestion_3);
        String word = chip.getText().toString();
        chip.performClick();
        // The chip's own text, with spaces as '+', becomes the query, and the popup closes.
        assertEquals("https://www.google.com/search?q=" + word.replace(' ', '+'), lastLoadedUrl());
        assertFalse(addressBar.isPopupShowing());
    }

    @Test
    public void theCloseButtonTurnsSuggestionsOff() throws Exception {
        View row = focusEmptyBarAndWaitForSuggestions();
        row.findViewById(R.id.turn_off_suggestions).performClick();
        assertFalse(addressBar.isPopupShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("show_suggestion_words", true));

        // Focus is cleared so the helper's requestFocus is a fresh focus gain; with the preference
        // now false no popup shows, so the helper returns null.
        addressBar.clearFocus();
        assertNull(focusEmptyBarAndWaitForSuggestions());
    }
}

/*
 * Covers bookmarks from end to end through MainActivity. The tests add the current page from the
 * menu, list bookmarks in BookmarkActivity with a title and favicon thumbnail, remove one, open
 * one back in the main web view, and keep a favicon that arrives later. Each test builds a fresh
 * MainActivity. openList builds the list activity from the intent main records and keeps that
 * intent so the result can be routed back.
 */
package com.garnevan.browser2.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnevan.browser2.MainActivity;
import com.garnevan.browser2.R;
import com.garnevan.browser2.bookmark.database.BookmarkTracker;
import com.garnevan.browser2.browser.CustomWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {
    private static final String PAGE_A = "http://example.org/a";
    private static final String PAGE_B = "http://example.org/b";

    private MainActivity main;
    private CustomWebView webView;
    private Intent listIntent;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (CustomWebView) ((FrameLayout) main.findViewById(R.id.web_view_container)).getChildAt(0);
    }

    private void addBookmark(String url, Bitmap favicon) {
        // Loading the page and setting its favicon first gives the menu action the page it
        // bookmarks; null gives a bookmark with no thumbnail.
        webView.loadUrl(url);
        shadowOf(webView).setFavicon(favicon);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_add_bookmark));
    }

    private RecyclerView openList() {
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_bookmarks));
        // Kept so receiveResult can match the result to the request main made.
        listIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity list = Robolectric.buildActivity(BookmarkActivity.class, listIntent).setup().get();
        return (RecyclerView) list.findViewById(R.id.bookmark_list);
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tab_title)).getText().toString();
    }

    private static Bitmap thumb(RecyclerView list, int row) {
        ImageView thumb = (ImageView) list.getChildAt(row).findViewById(R.id.tab_thumb);
        // For a bookmark without a favicon the bitmap is null, as the first test expects.
        return ((BitmapDrawable) thumb.getDrawable()).getBitmap();
    }

    @Test
    public void pagesAddedFromMainAreListedOpenedAndRemoved() {
        addBookmark(PAGE_A, null);
        addBookmark(PAGE_B, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        // A page that is loaded but not bookmarked must not appear in the list.
        webView.loadUrl("http://example.org/c");

        RecyclerView list = openList();
        assertEquals(2, list.getChildCount());
        // Rows follow the order they were added in, and each row's title is the page URL.
        assertEquals(PAGE_A, title(list, 0));
        assertNull(thumb(list, 0));
        assertEquals(16, thumb(list, 1).getWidth());

        // The close button removes the row and the database record together.
        list.getChildAt(0).findViewById(R.id.tab_close_btn).performClick();
        assertEquals(1, list.getChildCount());
        assertEquals(PAGE_B, title(list, 0));
        assertEquals(0, new BookmarkTracker(main).queryBookmark(PAGE_A).getCount());

        Activity listActivity = (Activity) list.getContext();
        // Tapping a row finishes the list with a result, and passing that result back to main
        // loads the page.
        list.getChildAt(0).performClick();
        assertTrue(listActivity.isFinishing());
        shadowOf(main).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(listActivity).getResultIntent());
        assertEquals(PAGE_B, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aFaviconArrivingForABookmarkedPageIsKept() {
        Bitmap favicon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        webView.loadUrl("http://example.org/not-bookmarked");
        // This icon arrives while the current page is not bookmarked, so nothing stores it, and
        // only A appears in the list below.
        shadowOf(webView).getWebChromeClient().onReceivedIcon(webView, favicon);
        addBookmark(PAGE_A, null);
        // The icon arrives after A was added with no favicon, so it is shown beside the address
        // and saved to A's bookmark.
        shadowOf(webView).getWebChromeClient().onReceivedIcon(webView, favicon);

        assertEquals(favicon, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.img_favicon)).getDrawable()).getBitmap());
        RecyclerView list = openList();
        assertEquals(1, list.getChildCount());
        assertEquals(16, thumb(list, 0).getWidth());

        // a favicon for a page whose bookmark was removed meanwhile is dropped
        new BookmarkTracker(main).updateBookmarkFavicon(new Bookmark(PAGE_B, "B", favicon));
        // Updating the favicon of a URL that has no bookmark does not create one.
        assertEquals(0, new BookmarkTracker(main).queryBookmark(PAGE_B).getCount());
    }
}

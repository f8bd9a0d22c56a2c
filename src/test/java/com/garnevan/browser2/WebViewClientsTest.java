/*
 * Tests the web view's client and download listener as MainActivity installs them. The tests cover
 * ad blocking of navigations and sub-requests, the hand-off of YouTube pages and found videos to
 * other apps, and the new_link preference choosing between asking, playing and downloading. They
 * also cover the file names passed to the download service and the long-press menu. Calls go
 * straight to the WebViewClient taken from the shadow web view. Effects are read back as started
 * activities and services, dialogs, toasts and the clipboard. setUp waits until ad blocking
 * answers, because the ad tests need its lists loaded.
 */
package com.garnevan.browser2;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.garnevan.browser2.browser.CustomWebView;
import com.garnevan.browser2.download.DownloadService;
import com.garnevan.browser2.download.FileServer;
import com.garnevan.browser2.utils.ListActionDialogAdapter;
import com.garnevan.browser2.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewClientsTest {
    private static final String AD_PAGE = "http://www.doubleclick.net/click?id=1";
    private static final String VIDEO = "http://127.0.0.1/films/Trailer.mp4";

    private MainActivity main;
    private CustomWebView webView;
    private WebViewClient client;

    @Before
    public void setUp() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (CustomWebView) ((FrameLayout) main.findViewById(R.id.web_view_container)).getChildAt(0);
        client = shadowOf(webView).getWebViewClient();
        // HostFilter reads its lists on a thread of its own
        for (int i = 0; i < 500 && client.shouldInterceptRequest(webView, request(AD_PAGE)) == null; i++) {
            // Up to 500 sleeps of 10 ms, about five seconds, until a known ad request gets a
            // response instead of null.
            Thread.sleep(10);
        }
    }

    private static WebResourceRequest request(final String url) {
        // A fixed sub-resource GET with no headers, no gesture and no redirect, so only the URL
        // varies between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private void setNewLink(String action) {
        // commit writes synchronously, so the very next client call already sees the choice.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("new_link", action).commit();
    }

    private static void assertViewsVideo(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertEquals("video/*", intent.getType());
    }

    @Test
    public void adBlockingCancelsAdNavigationsAndEmptiesAdRequests() throws Exception {
        // true cancels the navigation, and the toast names the blocked host.
        assertTrue(client.shouldOverrideUrlLoading(webView, AD_PAGE));
        assertEquals("Ad blocked: doubleclick.net", ShadowToast.getTextOfLatestToast());
        // A blocked sub-resource gets an empty text/plain body instead of a network fetch: the
        // first read already returns -1.
        WebResourceResponse response = client.shouldInterceptRequest(webView, request("https://doubleclick.net/ad.js"));
        assertEquals("text/plain", response.getMimeType());
        assertEquals(-1, response.getData().read());

        // Other hosts get false and null, which leave loading to the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.org/"));
        assertNull(client.shouldInterceptRequest(webView, request("http://example.org/app.js")));
    }

    @Test
    public void adBlockingOffLetsAdHostsThrough() {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("using_ad_block", false).commit();
        assertFalse(client.shouldOverrideUrlLoading(webView, AD_PAGE));
        assertNull(client.shouldInterceptRequest(webView, request(AD_PAGE)));
    }

    @Test
    public void youtubeLinksAndPagesOpenInAnotherApp() {
        String link = "https://m.youtube.com/watch?v=abcdefghijk";
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(link, intent.getDataString());
        // The toast is posted to the main looper, so it appears only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("YouTube opens in another app", ShadowToast.getTextOfLatestToast());

        // Starting a YouTube page, not only following a link to it, also hands it off.
        client.onPageStarted(webView, "https://www.youtube.com/", null);
        assertEquals("https://www.youtube.com/", shadowOf(main).getNextStartedActivity().getDataString());

        // a page's request names a video id shorter than eleven characters, then plays it
        client.shouldInterceptRequest(webView, request("https://www.youtube.com/get_video_info?video_id=abc"));
        // The id from get_video_info is held until a videoplayback request from any host, here
        // r1.example.org, turns it into a watch link.
        client.shouldInterceptRequest(webView, request("https://r1.example.org/videoplayback?id=1"));
        assertEquals("http://youtube.com/watch?v=abc", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPagesTitleKeepsItsPlusSigns() throws Exception {
        FileServer server = new FileServer("<html><title>C++ Primer</title></html>".getBytes("UTF-8"));
        try {
            // The page is served locally, so the title comes through a real HTTP fetch; the ++
            // must come back as plus signs, not spaces.
            assertEquals("C++ Primer", Utils.getPageTitle(server.url("/file.bin")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFoundVideoLinkIsAskedAboutPlayedOrDownloadedAsNewLinkSays() throws Exception {
        // ask, the default: a list dialog of play, download and cancel
        assertTrue(client.shouldOverrideUrlLoading(webView, VIDEO));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.getListView().getAdapter() instanceof ListActionDialogAdapter);
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);
        assertViewsVideo(shadowOf(main).getNextStartedActivity(), VIDEO);

        setNewLink("play");
        assertTrue(client.shouldOverrideUrlLoading(webView, VIDEO));
        assertViewsVideo(shadowOf(main).getNextStartedActivity(), VIDEO);

        // a request for a stream on a whitelisted host is reported too
        client.shouldOverrideUrlLoading(webView, "https://vimeo.com/1");
        String stream = "https://vimeo.com/video/master.m3u8";
        // The stream report arrives asynchronously, so the test polls for up to about five seconds
        // for the started activity.
        client.shouldInterceptRequest(webView, request(stream));
        Intent played = null;
        for (int i = 0; i < 500 && played == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            played = shadowOf(main).getNextStartedActivity();
        }
        assertViewsVideo(played, stream);

        setNewLink("download");
        assertTrue(client.shouldOverrideUrlLoading(webView, VIDEO));
        Intent download = shadowOf(main).getNextStartedService();
        assertEquals("action.start.download.downloadUrl", download.getAction());
        // The save name is the link's last path segment in lower case: Trailer.mp4 becomes
        // trailer.mp4.
        assertEquals("trailer.mp4", download.getStringExtra("extra.save.name"));
        assertEquals("video/*", download.getStringExtra("extra.mime.type"));
        // Starting the service with the recorded intent brings up its confirm dialog.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void thePagesDownloadsReachTheServiceWithACleanName() {
        // The name comes from the content disposition, not the URL: "My Holiday (1).mp4" becomes
        // "My-Holiday-1.mp4", with spaces turned into hyphens and brackets dropped. The size
        // passes through unchanged.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1/get?id=7", "",
                "attachment; filename=\"My Holiday (1).mp4\"", "video/mp4", 1234);
        Intent download = shadowOf(main).getNextStartedService();
        assertEquals("action.start.download.downloadUrl", download.getAction());
        assertEquals("My-Holiday-1.mp4", download.getStringExtra("extra.save.name"));
        assertEquals("http://127.0.0.1/get?id=7", download.getStringExtra("extra.download.downloadUrl"));
        assertEquals(1234, download.getLongExtra("extra.mime.size", 0));
    }

    @Test
    public void longPressOffersOpenCopyLinkAndDownload() {
        String link = "http://example.org/page.html";
        // Link menu items by index: 0 opens the link in this web view, and 1 copies it to the
        // clipboard with a toast.
        main.onLongPressOnWebView(link, WebView.HitTestResult.SRC_ANCHOR_TYPE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());

        main.onLongPressOnWebView(link, WebView.HitTestResult.SRC_ANCHOR_TYPE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());

        main.onLongPressOnWebView("http://example.org/img/Cat%20photo.jpg", WebView.HitTestResult.IMAGE_TYPE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent download = shadowOf(main).getNextStartedService();
        assertEquals("image/*", download.getStringExtra("extra.mime.type"));
        assertEquals("cat-20photo.jpg", download.getStringExtra("extra.save.name"));
    }
}

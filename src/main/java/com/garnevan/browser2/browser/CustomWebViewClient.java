/*
 * Decides how the browser's WebView handles each navigation and resource request: ad hosts are
 * blocked, YouTube is handed to an outside app, and likely video links are checked and reported to
 * the Context, which must implement Callbacks. Resource requests reach the String form of
 * shouldInterceptRequest, which finds video links and sends them to VideoLinkChecker on a thread
 * pool. onPageStarted clears the per-page state that request handling builds up.
 */
package com.garnevan.browser2.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garnevan.browser2.R;
import com.garnevan.browser2.constant.AppConstants;
import com.garnevan.browser2.player.MediaItem;
import com.garnevan.browser2.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomWebViewClient extends WebViewClient {

    private Context context;
    /**
     * Set together by a YouTube request carrying video_id. The next videoplayback request opens
     * that id outside and clears the flag.
     */
    private String pendingVideoId;
    private boolean awaitingVideoPlayback;
    private HostFilter adBlocker;
    /**
     * Domain of the last navigation that wasn't blocked; read by request handling and
     * VideoLinkChecker.
     */
    private String currentDomain;
    // Synchronized: requests add to it on other threads than the page start that clears it.
    private List<String> requestedUrls;

    CustomWebViewClient(Context context) {
        this.context = context;
        adBlocker = new HostFilter(context);
        pendingVideoId = null;
        awaitingVideoPlayback = false;
        requestedUrls = Collections.synchronizedList(new ArrayList<String>());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        pendingVideoId = null;
        awaitingVideoPlayback = false;
        requestedUrls.clear();
        ((CustomWebViewClient.Callbacks)context).startLoadPage(url);
        String urlDomain = Utils.getUrlDomain(url);

        if (AppConstants.YOUTUBE_DOMAIN.equals(urlDomain) || AppConstants.YOUTUBE_MOBILE_DOMAIN.equals(urlDomain)){
            openInExternalApp(url);

            // Returns the WebView to the previous page while the outside app opens this one.
            view.goBack();
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops WebView from loading the URL; the default lets it load.
        boolean result;
        String urlDomain = Utils.getUrlDomain(url);

        if (adBlocker.isAdHost(url)){
            // don't open ads link
            Utils.showToast(context, R.string.toast_remove_ads, urlDomain);
            result = true;
        }else {
            // Recorded before the YouTube and video checks so that later requests see the new
            // site.
            currentDomain = urlDomain;

            if (AppConstants.YOUTUBE_DOMAIN.equals(currentDomain)
                    || AppConstants.YOUTUBE_MOBILE_DOMAIN.equals(currentDomain)) {
                openInExternalApp(url);

                result = true;
            }else {
                // Direct video links are reported at once, without a check, and are not loaded.
                if (url.contains(".mp4") || url.contains(".m3u8")){
                    MediaItem mediaItem = new MediaItem(url);
                    ((Callbacks)context).onVideoLinkFound(mediaItem);

                    result = true;
                }else {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
            }

        }

        return result;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response;

        // Ad hosts get an empty plain-text body. Other requests go to WebViewClient's default,
        // which passes the URL to the String overload below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && adBlocker.isAdHost(request.getUrl().toString())){
            response = new WebResourceResponse(AppConstants.MIME_TYPE_TEXT_PLAIN, "UTF-8",
                    new ByteArrayInputStream("".getBytes()));
        }else {
            response = super.shouldInterceptRequest(view, request);
        }

        return response;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) throws NullPointerException{
        WebResourceResponse result = null;
        String videoLink;

        if (adBlocker.isAdHost(url)){
            // don't load ads
            result = new WebResourceResponse(AppConstants.MIME_TYPE_TEXT_PLAIN, "UTF-8",
                    new ByteArrayInputStream("".getBytes()));
        }else if (awaitingVideoPlayback && url.contains("videoplayback")){
            awaitingVideoPlayback = false;
            String youtubeVideoUrl = "http://youtube.com/watch?v=" + pendingVideoId;
            openInExternalApp(youtubeVideoUrl);
        }else {
            if (url.contains(AppConstants.YOUTUBE_DOMAIN) && url.contains("video_id")){
                // Example: "a?video_id=abcdefghijklm" gives the id "abcdefghijk". A URL ending at
                // "video_id" clamps both bounds to its length, giving an empty id.
                awaitingVideoPlayback = true;
                // Skips "video_id" and the character after it, then takes up to 11 characters.
                int index = Math.min(url.indexOf("video_id") + 9, url.length());
                pendingVideoId = url.substring(index, Math.min(index + 11, url.length()));
                videoLink = "";
            }else if ((url.contains("videoplayback") || url.contains("lh3.googleusercontent.com"))
                    && pendingVideoId == null){
                // Blocks this request thread: getResponseCode sends the request, following
                // redirects by default, and getURL gives the final address. Any failure leaves the
                // link empty, so nothing is checked.
                try {
                    URL formattedUrl = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection)formattedUrl.openConnection();
                    connection.getResponseCode();
                    videoLink = connection.getURL().toString();
                    connection.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    videoLink = "";
                } catch (IOException e) {
                    e.printStackTrace();
                    videoLink = "";
                }
            }else if (url.contains("vkpass.com/hop") && AppConstants.DREAMFILMHD_DOMAIN.equals(currentDomain)){
                videoLink = url;
            }else if (url.contains(".mp4") || url.contains(".m3u8")){
                videoLink = url;
            }else videoLink = "";

            // Deduplicated by the requested URL, not the resolved link, and only within a page,
            // since onPageStarted clears the list.
            if (videoLink.length() > 0 && !requestedUrls.contains(url)){
                requestedUrls.add(url);
                VideoLinkChecker videoLinkChecker = new VideoLinkChecker();
                videoLinkChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{videoLink});
            }
        }
        return result;
    }

    /**
     * doInBackground runs on the pool and onPostExecute on the main thread, so onVideoLinkFound
     * arrives on the main thread. url is set in the first step and read in the second.
     */
    private class VideoLinkChecker extends AsyncTask {
        String url;
        @Override
        protected Object doInBackground(Object[] params) {
            return checkVideoLink((String[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            notifyVideoLink((Boolean)object);
        }

        protected Boolean checkVideoLink(String... args){
            this.url = args[0];
            Boolean result;

            // A whitelisted current site skips the probe.
            if (adBlocker.isWhitelisted(currentDomain)){
                result = true;
            }else {
                try{
                    // MediaPlayer.create returns null when it can't prepare the source, so release
                    // throws and the link counts as invalid. A player that does prepare is
                    // released at once.
                    MediaPlayer player = MediaPlayer.create(context, Uri.parse(args[0]));
                    player.release();
                    result = true;
                }catch (Exception e){
                    result = false;
                }
            }
            return result;
        }

        protected void notifyVideoLink(Boolean isValid){
            if (isValid) {
                MediaItem mediaItem = new MediaItem(url);
                ((Callbacks)context).onVideoLinkFound(mediaItem);
            }
            super.onPostExecute(isValid);
        }
    }

    /**
     * Starts the activity from the stored Context; this is used at page start, on navigation and
     * from the request thread.
     */
    private void openInExternalApp(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra("com.garnevan.browser2.Origin", 1);
        context.startActivity(intent);

        // The one toast for each hand-off; it may come from a request thread.
        Utils.showToastFromBackground(context, R.string.toast_youtube_not_supported);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        ((CustomWebViewClient.Callbacks)context).finishLoadPage(url);
        view.clearFocus();
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }

    /**
     * Each call casts the Context anew. onVideoLinkFound comes straight from navigation or from
     * VideoLinkChecker after a check.
     */
    public interface Callbacks{
        void startLoadPage(String url);
        void finishLoadPage(String url);
        void onVideoLinkFound(MediaItem mediaItem);
    }
}

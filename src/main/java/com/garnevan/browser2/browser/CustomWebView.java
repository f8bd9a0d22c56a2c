/*
 * Builds the browser's WebView with its settings, user agent, page and chrome clients, download
 * handling and gesture tracking, all wired in the one-argument constructor. Taps and long presses
 * on links reach the Context through Callbacks; a long press asks WebView for the link under the
 * finger and gets the answer through a Handler. Vertical drags are shared with a nested-scrolling
 * parent. Under the desktop user agent every load drops a leading "m." from the domain.
 */
package com.garnevan.browser2.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garnevan.browser2.constant.AppConstants;
import com.garnevan.browser2.download.DownloadUtils;
import com.garnevan.browser2.utils.Utils;

public class CustomWebView extends WebView implements NestedScrollingChild {

    private GestureDetector gestureDetector;
    private Callbacks callbacks;
    private LongPressHandler longPressHandler;
    private Context context;
    private CineBrowserDownloadListener downloadListener;

    /**
     * Previous touch Y, shifted by how far the parent has moved this view, so each move's delta
     * stays in steady coordinates.
     */
    private int lastMotionY;
    private NestedScrollingChildHelper nestedScrollingHelper;
    /**
     * Out-arrays reused on every move. Index 1 gets the vertical distance the parent consumed and
     * the vertical offset it applied to this view.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private int nestedOffsetY;



    public  CustomWebView(Context context) {
        super(context);
        this.context = context;
        callbacks = (Callbacks)context;
        downloadListener = new CineBrowserDownloadListener();
        longPressHandler = new LongPressHandler(this);
        gestureDetector = new GestureDetector(this.context, new CustomGestureListener(this));
        initSettings();
    }

    public  CustomWebView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    private void initSettings() {
        // Built before setNestedScrollingEnabled, since that override and every other
        // NestedScrollingChild override delegate to this helper.
        nestedScrollingHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
        WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        //make page looks like default navigator
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDisplayZoomControls(false);

        setDrawingCacheEnabled(true);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Read once here; switchMode changes the agent later, for this view only.
        boolean isDesktopSite = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(AppConstants.PREF_REQUEST_DESKTOP_SITE, false);
        String userAgent;
        if (isDesktopSite) {
            userAgent = AppConstants.APP_DESKTOP_USER_AGENT;
        }else
            userAgent = AppConstants.APP_MOBILE_USER_AGENT;
        settings.setUserAgentString(userAgent);

        setWebViewClient(new CustomWebViewClient(this.context));
        setWebChromeClient(new CustomWebChromeClient(this.context));
        setDownloadListener(downloadListener);

        // Returns false so WebView still handles the touch; the detector only observes it.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });
    }

    /**
     * Compares the current agent with the mobile one. Mobile switches to desktop and loads the
     * page again without the "m." prefix; any other agent switches to mobile and reloads the URL
     * as it is.
     */
    public void switchMode(){
        if (AppConstants.APP_MOBILE_USER_AGENT
                .equals(getSettings().getUserAgentString())){
            getSettings().setUserAgentString(AppConstants.APP_DESKTOP_USER_AGENT);
            loadUrl(stripMobilePrefix(getUrl()));
        } else {
            getSettings().setUserAgentString(AppConstants.APP_MOBILE_USER_AGENT);
            reload();
        }

    }

    @Override
    public void loadUrl(String url) {
        if (getSettings().getUserAgentString().equals(AppConstants.APP_DESKTOP_USER_AGENT)){
            url = stripMobilePrefix(url);
        }
        super.loadUrl(url);
    }

    private String stripMobilePrefix(String url){
        String domain = Utils.getUrlDomain(url);

        if (domain != null && domain.startsWith("m.")){
            return url.replaceFirst("m.", "");
        }
        return url;
    }

    @Override
    public void goBack() {
        super.goBack();
    }

    /**
     * The parent gets the first share of each vertical move, WebView scrolls with the rest, and an
     * upward scroll past the top is handed back to the parent. Actions not listed in the switch
     * return false without reaching WebView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // This shifted copy is what WebView receives on moves. It is recycled at the end, so it
        // must not outlive this call.
        MotionEvent trackedEvent = MotionEvent.obtain(event);

        final int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        final int y = (int) event.getY();
        // Moves the event and its copy by the offset the parent has applied so far, so the
        // coordinates stay steady while the view itself shifts.
        event.offsetLocation(0, nestedOffsetY);
        trackedEvent.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                // Lets the parent take part in the following moves; pointer down, cancel and up
                // stop it again.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);

                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                int dy = lastMotionY - y;
                // dy is positive when the finger moves up. The parent may consume part of it
                // first, and the copy is shifted by how far the parent moved this view.
                if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
                    dy -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                // Stored in post-shift coordinates so the next delta doesn't count the view's own
                // movement.
                lastMotionY = y - scrollOffset[1];
                // Only scrolls toward the top are offered back, since WebView stops at 0. Example:
                // oldY 10 and dy -25 give newScrollY 0, dyConsumed -10 and dyUnconsumed -15.
                if (dy < 0) {
                    final int newScrollY = Math.max(0, oldY + dy);
                    final int dyConsumed = newScrollY - oldY;
                    final int dyUnconsumed = dy - dyConsumed;
                    if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                        lastMotionY -= scrollOffset[1];
                        trackedEvent.offsetLocation(0, scrollOffset[1]);
                        nestedOffsetY += scrollOffset[1];
                    }
                }
                result = super.onTouchEvent(trackedEvent);
                break;

        }
        trackedEvent.recycle();
        return result;
    }

    /**
     * Each NestedScrollingChild method below delegates to the helper, which tracks the parent and
     * does the dispatching.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollingHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollingHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollingHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollingHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    /**
     * Draws the view from its top left into a bitmap as wide as the view and three quarters as
     * tall, so a width of 1080 gives 1080 by 810. A zero width makes createBitmap throw; that is
     * caught and null is returned.
     */
    public Bitmap getThumbnail(){
        Bitmap bitmap;

        try {
            bitmap = Bitmap.createBitmap(getWidth(), getWidth() * 3 / 4, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            draw(canvas);
            // Frees the drawing cache turned on in initSettings once the draw is done.
            destroyDrawingCache();
        }catch (Exception e){
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * Asks WebView for the link or image at the last touched point. WebView sends the message to
     * longPressHandler when it has its answer.
     */
    public void onLongPress() {
        Message msg = longPressHandler.obtainMessage();

        if (msg != null) {
            msg.setTarget(longPressHandler);
        }
        requestFocusNodeHref(msg);
    }

    /**
     * Reports single taps and long presses through Callbacks. After a double tap, long presses are
     * ignored until the next shown press, which GestureDetector reports before a long press.
     */
    public class CustomGestureListener extends GestureDetector.SimpleOnGestureListener{
        private CustomWebView webView;
        private boolean longPressEnabled = true;

        CustomGestureListener(CustomWebView webView){
            this.webView = webView;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (longPressEnabled)
                webView.onLongPress();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            callbacks.onSingleTapOnWebView();
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            longPressEnabled = false;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            longPressEnabled = true;
        }
    }

    /**
     * Ignores the message's data and reads WebView's hit test result instead, calling back only
     * when the result has an extra.
     */
    private class LongPressHandler extends Handler{
        private CustomWebView webView;

        LongPressHandler(CustomWebView webView){
            this.webView = webView;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            HitTestResult result = webView.getHitTestResult();

            if (result != null && result.getExtra() != null) {
                String url = result.getExtra();
                int type = result.getType();

                if (url != null) {
                    callbacks.onLongPressOnWebView(url, type);
                }
            }
        }
    }

    /**
     * Implemented by the Context, which the constructor casts at once. The type passed on is a
     * WebView.HitTestResult type constant.
     */
    public interface Callbacks{
        void onSingleTapOnWebView();
        void onLongPressOnWebView(String url, int type);
    }

    /**
     * Guesses a name from the URL, Content-Disposition and MIME type, and falls back to a default
     * if the guess is null. It tidies only the part before the extension, rejoins the two by plain
     * concatenation and hands the download to DownloadUtils.
     */
    public class CineBrowserDownloadListener implements DownloadListener{
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            fileName = fileName!=null?fileName:AppConstants.DEFAULT_DOWNLOAD_FILE_NAME;
            String fileExtension = Utils.getFileExtension(fileName);
            String fileNameWithoutExtension = Utils.getFileNameExceptExtension(fileName);
            fileNameWithoutExtension = Utils.reFormatFileName(fileNameWithoutExtension);
            fileName = fileNameWithoutExtension + fileExtension;

            DownloadUtils.startDownload(context, fileName, url, mimeType, contentLength);
        }
    }
}

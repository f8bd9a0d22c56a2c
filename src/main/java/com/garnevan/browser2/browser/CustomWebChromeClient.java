/*
 * Relays favicon and load-progress events from the WebView to the Context passed in, after the
 * default WebChromeClient handling has run.
 */
package com.garnevan.browser2.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CustomWebChromeClient extends WebChromeClient{
    private Context context;

    CustomWebChromeClient(Context context){
        this.context = context;
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        ((Callbacks)context).onReceivedIcon(icon);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        ((Callbacks)context).onProgressChanged(newProgress);
    }

    /**
     * The Context must implement this. Each event casts it afresh, so a Context without it throws
     * ClassCastException on the first icon or progress event.
     */
    public interface Callbacks{
        void onReceivedIcon(Bitmap favicon);
        void onProgressChanged(int newProgress);
    }
}

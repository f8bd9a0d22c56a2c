/*
 * Stand-in for Google Analytics' tracker, an outside service that is not rebuilt here: each hit
 * is written to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> params) {
        Log.i("Analytics", params.toString());
    }
}

/*
 * Checks a URL's lower-cased host against two sets of hosts, one for ads and one for exemptions,
 * each read line by line from a bundled asset file. The first instance to find a set empty starts
 * a background thread to fill it, and the constructor returns at once, so lookups made before
 * loading ends simply miss. isAdHost also reads the ad-block preference on every call, so a change
 * to that setting applies to the next lookup.
 */
package com.garnevan.browser2.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import com.garnevan.browser2.constant.AppConstants;
import com.garnevan.browser2.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides which hosts are blocked as ads and which are exempt. The lists are held in static
 * synchronized sets shared by every instance in the process, as the loader threads fill them
 * while requests already look them up.
 */
class HostFilter {
    /**
     * Kept only so isAdHost can reach the default shared preferences.
     */
    private Context context;
    private static final Set<String> adHosts = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> whitelistHosts = Collections.synchronizedSet(new HashSet<String>());

    HostFilter(Context context){
        this.context = context;
        // An instance built while a loader has not yet added its first line starts a second
        // loader; the set drops the duplicate lines. If an asset fails to open, its set stays
        // empty and each new instance tries again.
        if (adHosts.isEmpty()){
            loadHostList(context,adHosts,"ads_host.txt");
        }
        if (whitelistHosts.isEmpty()){
            loadHostList(context,whitelistHosts,"whitelist_host.txt");
        }
    }

    // Reads one lower-cased host per line from the given asset on a background thread
    private static void loadHostList(final Context context,final Set<String> hosts,final String fileName){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AssetManager am = context.getAssets();
                BufferedReader bufferedReader = null;
                try {
                    // Opening a missing asset throws IOException, which the catch below logs,
                    // leaving the set as it was.
                    bufferedReader = new BufferedReader(new InputStreamReader(am.open(fileName)));
                    String line;
                    while ((line = bufferedReader.readLine()) != null){
                        // Lines are lower-cased but not trimmed, so an entry with stray spaces
                        // never equals a looked-up host.
                        hosts.add(line.toLowerCase(AppConstants.LOCALE));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        thread.start();
    }

    boolean isAdHost(String url){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to true, so blocking is on until the user turns it off.
        boolean enableAdBlock = sharedPreferences.getBoolean(AppConstants.PREF_USING_AD_BLOCK_KEY, true);
        String host = Utils.getUrlDomain(url);
        // The match is exact, so a listed host does not cover its subdomains. When blocking is
        // off, the set is never consulted.
        return enableAdBlock && host != null && adHosts.contains(host.toLowerCase(AppConstants.LOCALE));
    }

    /**
     * Takes a bare host rather than a URL, unlike isAdHost, and lower-cases it with the same
     * locale used when the list was loaded.
     */
    boolean isWhitelisted(String host){
        return host != null && whitelistHosts.contains(host.toLowerCase(AppConstants.LOCALE));
    }
}

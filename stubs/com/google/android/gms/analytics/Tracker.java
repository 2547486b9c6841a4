/*
 * Stand-in for the Google Analytics tracker: analytics services can't be had here.
 * Each hit it is sent is written to the log (tag "Tracker") instead of being uploaded.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    public void send(Map<String, String> params) {
        Log.i("Tracker", new TreeMap<String, String>(params).toString());
    }
}

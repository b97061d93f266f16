/*
 * Stand-in for Google Analytics' Tracker (stubs/, not the real library): send logs the hit.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
        Log.d("Tracker", "Hit: " + hit);
    }
}

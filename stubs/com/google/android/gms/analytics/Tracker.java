// Stand-in for Google Analytics' Tracker: takes hits and drops them.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> hit) {
    }
}

// Stand-in for Firebase, which cannot run here (Google's servers are not available).
// Logged events are kept in memory so a test can read them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private static final List<Pair<String, Bundle>> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (FirebaseAnalytics.class) {
            events.add(new Pair<>(name, params == null ? null : new Bundle(params)));
        }
    }

    /** Host side: names of the events logged so far, in order. */
    public static synchronized List<String> getLoggedEventNames() {
        List<String> names = new ArrayList<>();
        for (Pair<String, Bundle> event : events) {
            names.add(event.first);
        }
        return names;
    }

    /** Host side: the events logged so far, in order, as (name, copy of params). */
    public static synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** Host side: forgets the logged events. */
    public static synchronized void clearLoggedEvents() {
        events.clear();
    }
}

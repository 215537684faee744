// Stand-in for Firebase, which cannot run here (Google's servers are not available).
// Logged events are kept in memory so a test can read them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private static final List<String> events = new ArrayList<>();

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
            events.add(name);
        }
    }

    /** Host side: names of the events logged so far, in order. */
    public static synchronized List<String> getLoggedEventNames() {
        return new ArrayList<>(events);
    }

    /** Host side: forgets the logged events. */
    public static synchronized void clearLoggedEvents() {
        events.clear();
    }
}

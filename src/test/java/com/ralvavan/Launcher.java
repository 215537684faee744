package com.ralvavan;

import android.content.Intent;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, under Robolectric, and prints what the main screen shows:
 * mvn test -Dtest=Launcher (with the web service replacement running, see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.ralvavan", "com.ralvavan.MainActivity");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppTestSupport.waitFor(() -> !activity.mapFragment.activeMarkers.isEmpty());
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (Marker marker : activity.mapFragment.activeMarkers) {
            System.out.println("Marker: " + marker.getTitle());
        }
    }
}

/*
 * Lets the user pick a map position as the first step of adding a church, then hands that position
 * to ReportActivity. onCreate builds a PositionPickerFragment, seeds its camera from the launching
 * intent's latitude, longitude and zoom float extras, and places it in the mapView container. Each
 * method that touches the map first checks the fragment's mMap and returns while it is still null,
 * so they do nothing until the map exists. Once it does, the activity can turn on the my-location
 * layer and restyle the map for light or dark night mode.
 */
package com.ralvavan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

import static com.ralvavan.Constants.DEBUG_TAG;

public class AddChurchActivity extends AppCompatActivity {
    // Map fragment
    public PositionPickerFragment mapFragment;
    /**
     * Obtained when the activity object is constructed, before onCreate runs; onCreate uses it to
     * place the map fragment.
     */
    FragmentManager fragmentManager = getSupportFragmentManager();


    /**
     * Method called when the activity is created.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_church);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Display close button on action bar
        if (getSupportActionBar() != null)
        {
            // The title marks this screen as step one of two.
            getSupportActionBar().setTitle(R.string.step1of2_position);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The close icon replaces the default up arrow; tapping it goes through
            // onSupportNavigateUp.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Add map fragment
        Intent intent = getIntent();
        mapFragment = new PositionPickerFragment();
        // Gives the fragment a reference back to this activity.
        mapFragment.parentActivity = this;
        // Asks the framework to keep this fragment instance across configuration changes.
        mapFragment.setRetainInstance(true);
        // An absent extra reads as 0, so an intent without extras starts the camera at latitude 0,
        // longitude 0, zoom 0.
        mapFragment.setCameraPosition(
                intent.getFloatExtra("latitude", 0.f),
                intent.getFloatExtra("longitude", 0.f),
                intent.getFloatExtra("zoom", 0.f)
        );

        // replace removes any fragment already in mapView before adding this one.
        this.fragmentManager.beginTransaction()
                .replace(R.id.mapView, this.mapFragment)
                .commit();

    }


    /**
     * Defines the action for the navigateUp button.
     *
     * @return True
     */
    @Override
    public boolean onSupportNavigateUp() {

        // Log cancel add church
        Bundle bundle = new Bundle();
        bundle.putString("origin", "add_church");
        FirebaseAnalytics.getInstance(this).logEvent("cancel_add_church", bundle);

        // The cancel event is logged first, then the screen closes as if Back were pressed.
        onBackPressed();
        return true;
    }


    /**
     *
     * Callback for the main button.
     *
     * @param view                          Clicked view
     */
    public void confirmLocation(View view) {

        // No position has been picked until the map is ready.
        if (this.mapFragment.mMap == null)
            return;

        // Log open add church form
        Bundle bundle = new Bundle();
        bundle.putString("origin", "add_church");
        FirebaseAnalytics.getInstance(this).logEvent("open_send_report", bundle);

        // Launch suggestions form
        Intent intent = new Intent(getApplicationContext(), ReportActivity.class);
        // The picked position is the camera target, the centre of the visible map; both
        // coordinates are narrowed from double to float before being put in the intent.
        intent.putExtra("latitude", (float) this.mapFragment.mMap.getCameraPosition().target.latitude);
        intent.putExtra("longitude", (float) this.mapFragment.mMap.getCameraPosition().target.longitude);

        Log.i(DEBUG_TAG, "Opening suggestion form.");

        startActivity(intent);
    }




    /**
     * Enables the map's my-location layer and its button only when fine location permission is
     * granted and the GPS provider is on; otherwise the map is left unchanged.
     */
    public void updateLocationUI() {

        if (this.mapFragment.mMap == null)
            return;

        try {

            if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

                try {
                    // A null LocationManager makes this call throw NullPointerException, which the
                    // inner catch logs.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        this.mapFragment.mMap.setMyLocationEnabled(true);
                        this.mapFragment.mMap.getUiSettings().setMyLocationButtonEnabled(true);
                    }

                } catch (NullPointerException e) {

                    Log.e(DEBUG_TAG, Objects.requireNonNull(e.getLocalizedMessage()));

                }

            }

        } catch (SecurityException e) {

            // setMyLocationEnabled throws SecurityException when location permission is missing;
            // it is logged and nothing else changes.
            Log.e(DEBUG_TAG, "Exception: " + Objects.requireNonNull(e.getMessage()));

        }

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Log.i(DEBUG_TAG, "Configuration changed.");

        super.onConfigurationChanged(newConfig);
        // Reapplies the map style so it follows a switch between light and dark night mode.
        applyTheme();

    }

    public void applyTheme() {

        if (this.mapFragment.mMap == null)
            return;

        // Masking uiMode keeps only the night-mode bits, giving NIGHT_NO, NIGHT_YES or
        // NIGHT_UNDEFINED.
        switch(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {

            // Light mode passes an empty style string to the map.
            case Configuration.UI_MODE_NIGHT_NO:
                // Light theme

                this.mapFragment.mMap.setMapStyle(new MapStyleOptions(""));

                Log.i(DEBUG_TAG, "Light theme set.");

                break;

            // Dark mode loads its map style JSON from a string resource.
            case Configuration.UI_MODE_NIGHT_YES:
                // Dark theme

                this.mapFragment.mMap.setMapStyle(new MapStyleOptions(getResources().getString(R.string.map_dark_theme_style_json)));

                Log.i(DEBUG_TAG, "Dark theme set.");

                // With no default branch, NIGHT_UNDEFINED leaves the current map style in place.
                break;
        }

    }

}

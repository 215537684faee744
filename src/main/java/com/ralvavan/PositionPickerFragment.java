/*
 * The map used to pick a position. setCameraPosition stores a camera, which is applied once the
 * map is ready. After that the parent activity refreshes its location UI and theme.
 */
package com.ralvavan;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * The map of AddChurchActivity. It starts at the given camera; the picked position is the camera
 * target under the fixed pin.
 */
public class PositionPickerFragment extends SupportMapFragment {

    AddChurchActivity parentActivity;
    GoogleMap mMap;

    /**
     * Until setCameraPosition runs, the map opens at 0,0 with zoom 0; a call made after the map is
     * ready no longer moves it.
     */
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 0;

    void setCameraPosition(float latitude, float longitude, float zoom) {
        cameraTarget = new LatLng(latitude, longitude);
        cameraZoom = zoom;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraTarget, cameraZoom));
            // parentActivity must be set before the map is ready, since this callback calls it
            // directly.
            parentActivity.updateLocationUI();
            parentActivity.applyTheme();
        });
    }
}

/*
 * Does all its work in the constructor: it registers itself with the LocationManager for each
 * enabled provider on the main looper, and copies a last known fix into the public latitude and
 * longitude fields. Later fixes from any registered provider overwrite those fields in
 * onLocationChanged, so readers see the most recent one until stopUsingGPS unregisters the
 * listener.
 */
package com.velmenix.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

// The device's current position for the driving screens: built on the LocationManager, it takes the last
// known location of the GPS (else the network) provider and keeps listening for updates until
// stopUsingGPS(). getIsGPSTrackingEnabled() says whether a location provider is switched on.
public class GPSTracker implements LocationListener {
    /**
     * 1000 × 60 = 60000 ms, one minute, and 10 metres are the minimum time and distance passed
     * with each update request.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final Context context;
    private LocationManager locationManager;
    /**
     * Set to true as soon as either provider is on, before permission is known, so it can be true
     * while no fix has been read.
     */
    private boolean isGPSTrackingEnabled = false;

    public double latitude;
    public double longitude;

    public GPSTracker(Context context) {
        this.context = context;
        getLocation();
    }

    private void getLocation() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return;
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With both providers off the method ends early: the flag stays false, nothing is
        // registered, and latitude and longitude stay 0.0.
        if (!isGPSEnabled && !isNetworkEnabled)
            return;
        isGPSTrackingEnabled = true;
        try {
            Location location = null;
            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                // The GPS last fix is taken first, and the network's is read only when GPS had
                // none, yet updates are requested from both providers.
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                if (location == null)
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            // With no last known fix from either provider, the coordinates remain 0.0 until the
            // first onLocationChanged call.
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        } catch (SecurityException e) {
            // Missing location permission lands here, leaving the flag true and the coordinates as
            // they were.
            Log.d("GPSTracker", "no location permission: " + e);
        }
    }

    public boolean getIsGPSTrackingEnabled() {
        return isGPSTrackingEnabled;
    }

    /**
     * Unregisters this listener; until this is called, the LocationManager keeps delivering fixes
     * to this object.
     */
    public void stopUsingGPS() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                Log.d("GPSTracker", "no location permission: " + e);
            }
        }
    }

    // asks the user to switch location on in the device's settings
    public void showSettingsAlert() {
        // AlertDialog needs a context that can show windows, such as an Activity; the Settings
        // button opens the system location settings screen.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("GPS settings");
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

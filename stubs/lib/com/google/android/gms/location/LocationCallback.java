package com.google.android.gms.location;

/**
 * Stand-in for Google Play services location (absent under Robolectric): receives the fixes
 * asked for with FusedLocationProviderClient.requestLocationUpdates.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}

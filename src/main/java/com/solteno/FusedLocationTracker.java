/*
 * Tracks the device position through the Google Play fused location provider and hands each fix to
 * one listener. The constructor builds a success listener for the one-off last location and a
 * callback for periodic updates, then calls getLocation. If fine-location permission is granted,
 * getLocation asks for the last location and starts updates. Both paths go through
 * pushLocationChange, which stores the fix in the instance fields, copies it with a receive
 * timestamp into GPSCoordinates and notifies the listener. stopUsingGPS removes the periodic
 * callback.
 */
package com.solteno;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.solteno.dialogs.HapticDialog;
import com.solteno.permission.Permission;

public class FusedLocationTracker {

    private String TAG = "FusedLocationTracker";

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 5; // 5 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 10000; // 10 seconds

    /**
     * Most recent non-null fix; null until the first one arrives.
     */
    Location location;

    HapticDialog hapticDialog;

    private Permission permission;

    // Flag for location updates status
    private boolean canGetLocation = false;

    // Fused location provider client
    private FusedLocationProviderClient mFusedLocationClient;

    // Location latitude
    private double latitude;

    // Location longitude
    private double longitude;

    // The context
    private final Context mContext;

    // Success listener
    private OnSuccessListener<Location> mSuccessListener;

    // Listener for location changes
    private FusedLocationTrackerInterface listener;

    private View backgroundView;

    // Interface for FLT callbacks
    public interface FusedLocationTrackerInterface {
        void onLocationReceived(Location location);
    }

    // Location callback
    private LocationCallback mLocationCallback;

    private LocationRequest mLocationRequest;

    /**
     * The context must be an Activity because it is cast for the dialog, and the listener must be
     * non-null because every fix is pushed to it.
     */
    public FusedLocationTracker(Context context, FusedLocationTrackerInterface listener, View backgroundView) {
        Log.i(TAG, "FusedLocationTracker constructor");
        hapticDialog = new HapticDialog((Activity) context);
        mContext = context;
        permission = new Permission(mContext);
        this.backgroundView = backgroundView;
        this.listener = listener;

        // Create the success listener
        mSuccessListener = lastLocation -> pushLocationChange(lastLocation);

        // A result can carry several batched fixes; each is pushed in order, so the last one ends
        // up in the fields.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for (Location location : locationResult.getLocations()) {
                    pushLocationChange(location);
                }
            }
        };

        // Balanced accuracy, at most about one update every 10 s, batched for up to 10 s, and only
        // after moving at least 5 m.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval(MIN_TIME_BW_UPDATES);
        mLocationRequest.setFastestInterval(MIN_TIME_BW_UPDATES);
        mLocationRequest.setMaxWaitTime(10000);
        mLocationRequest.setSmallestDisplacement(MIN_DISTANCE_CHANGE_FOR_UPDATES);

        // Tracking begins as soon as the object is built; no separate start call is needed.
        getLocation();
    }

    /**
     * Returns the stored fix, not the one being requested: the last-location reply arrives
     * asynchronously, so an early call can return null. Without permission nothing is requested,
     * and any exception is only printed.
     */
    public Location getLocation() {
        try {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);

            if (permission.checkFineLocationPermission()) {
                mFusedLocationClient.getLastLocation().addOnSuccessListener(mSuccessListener);
                startLocationUpdates();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }

    /**
     * Works only after getLocation has created the client. The reply, which can be null, goes
     * straight to flti and is neither stored nor pushed to the main listener.
     */
    public void getLastKnownLocation(FusedLocationTrackerInterface flti) {
        if (permission.checkFineLocationPermission()) {
            if (mFusedLocationClient != null) {
                mFusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                    flti.onLocationReceived(location);
                });
            }
        }
    }

    /**
     * Null fixes are dropped. The stored timestamp is the time of receipt, not the time of the
     * fix.
     */
    private void pushLocationChange(Location location) {
        if (location != null) {
            this.location = location;
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();

            Log.i(TAG, "pushLocationChange: " + latitude + ", " + longitude);

            GPSCoordinates.setGpsLat(latitude);
            GPSCoordinates.setGpsLon(longitude);
            GPSCoordinates.setGpsTime(System.currentTimeMillis());

            listener.onLocationReceived(location);
        }
    }

    /**
     * Stop using GPS listener
     * Calling this function will stop the location updates
     * */
    public void stopUsingGPS(){
        // canGetLocation is reset only when a client exists.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            canGetLocation = false;
        }
    }

    private void startLocationUpdates() {
        if (mFusedLocationClient != null) {
            if (permission.checkFineLocationPermission()) {
                // Updates are delivered on the looper of the calling thread.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                        mLocationCallback,
                        Looper.myLooper());
                canGetLocation = true;
            }
        }
    }

    /**
     * Function to get latitude
     * */
    public double getLatitude(){
        // Prefers the stored fix; before any fix this returns 0.0, the field default.
        if(location != null){
            latitude = location.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     * */
    public double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }

        // return longitude
        return longitude;
    }
}

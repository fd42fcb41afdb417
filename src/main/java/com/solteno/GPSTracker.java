package com.solteno;

/**
 * Listener side of location tracking. Fixes are taken by FusedLocationTracker and stored in
 * GPSCoordinates.
 */
public class GPSTracker {

    public interface OnGPSTracker {
        /**
         * @param useGps true to take the GPS coordinates, otherwise the network coordinates may be used
         */
        void onGPSReceived(boolean useGps);
    }
}

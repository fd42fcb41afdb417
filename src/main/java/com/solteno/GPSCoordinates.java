package com.solteno;

/**
 * The last GPS fix (FusedLocationTracker stores each one here) and the time it was received.
 * Every fused fix counts as a GPS fix, so no network fix is kept: the network coordinates stay 0,
 * which readers take as none.
 */
public class GPSCoordinates {

    private static double gpsLat;
    private static double gpsLon;
    private static long gpsTime;
    private static double networkLat;
    private static double networkLon;

    public static double getGpsLat() {
        return gpsLat;
    }

    public static void setGpsLat(double lat) {
        gpsLat = lat;
    }

    public static double getGpsLon() {
        return gpsLon;
    }

    public static void setGpsLon(double lon) {
        gpsLon = lon;
    }

    public static long getGpsTime() {
        return gpsTime;
    }

    public static void setGpsTime(long time) {
        gpsTime = time;
    }

    public static double getNetworkLat() {
        return networkLat;
    }

    public static double getNetworkLon() {
        return networkLon;
    }
}

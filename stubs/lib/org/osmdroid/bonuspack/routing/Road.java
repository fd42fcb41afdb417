package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * Stand-in for the osmdroid bonuspack routing library (not served here): a road computed by a
 * RoadManager. mStatus is STATUS_OK only when a road was found.
 */
public class Road {

    public static final int STATUS_INVALID = -1;
    public static final int STATUS_OK = 0;

    public int mStatus = STATUS_INVALID;

    /**
     * The shape of the road.
     */
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();

    /**
     * Length in km.
     */
    public double mLength;

    /**
     * Duration in seconds.
     */
    public double mDuration;
}

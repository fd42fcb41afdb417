package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * Stand-in for the osmdroid bonuspack OSRM router (not served here; no routing server is
 * reachable): the road runs straight from each waypoint to the next, its duration is its length
 * at a plain city speed. Fewer than two waypoints give a road that is not STATUS_OK.
 */
public class OSRMRoadManager extends RoadManager {

    private static final double CITY_SPEED_KMH = 30;

    public OSRMRoadManager(Context context) {
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        Road road = new Road();
        if (waypoints.size() < 2)
            return road;

        road.mRouteHigh = new ArrayList<>(waypoints);
        for (int i = 1; i < waypoints.size(); i++)
            road.mLength += waypoints.get(i - 1).distanceToAsDouble(waypoints.get(i)) / 1000;
        road.mDuration = road.mLength / CITY_SPEED_KMH * 3600;
        road.mStatus = Road.STATUS_OK;
        return road;
    }
}

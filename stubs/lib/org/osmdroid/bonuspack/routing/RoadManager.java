package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

/**
 * Stand-in for the osmdroid bonuspack routing library (not served here): computes a road
 * through waypoints and turns it into a map overlay.
 */
public abstract class RoadManager {

    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    public static Polyline buildRoadOverlay(Road road) {
        Polyline roadOverlay = new Polyline();
        roadOverlay.setPoints(road.mRouteHigh);
        return roadOverlay;
    }
}

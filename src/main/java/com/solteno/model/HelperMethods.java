package com.solteno.model;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.requests.GetRouteSummaryBetweenPoints;
import com.solteno.util.AppSettings;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the requests: Ekstra credentials, route summaries and taxi arrival times.
 */
public class HelperMethods {

    private static final String mEkstraIdAppUserTag = "ekstraIdAppUser";

    /**
     * Average taxi speed in town, 30 km/h, in metres per minute.
     */
    private static final float CITY_SPEED_METRES_PER_MINUTE = 500f;

    /**
     * Seconds the caller waits for a route summary.
     */
    private static final int ROUTE_SUMMARY_TIMEOUT = 5;

    /**
     * In Ekstra mode adds the user's Ekstra id to a request body, so the company server knows the
     * user; otherwise returns the object unchanged.
     */
    public static JSONObject mangleJSONWithEkstraCredentials(JSONObject json, Context context) throws JSONException {
        if (AppSettings.getEnableEkstraMode()) {
            json.put(mEkstraIdAppUserTag, Settings.getInstance(context).getEkstraIdAppUser());
        }
        return json;
    }

    /**
     * Asks the server for the driving time between two points and waits for the answer. On a
     * failure or timeout the summary is marked 3 and holds time 0; it is never null.
     */
    public static RouteSummary getRouteSummaryBetweenPoints(String startLat, String startLon, String endLat, String endLon) {
        GetRouteSummaryBetweenPoints request = new GetRouteSummaryBetweenPoints();
        request.setStartLat(startLat);
        request.setStartLon(startLon);
        request.setEndLat(endLat);
        request.setEndLon(endLon);

        try {
            return (RouteSummary) new SendMessageTask(null, null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request)
                    .get(ROUTE_SUMMARY_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            return (RouteSummary) request.parseResponseFromJson(null);
        }
    }

    /**
     * Minutes the nearest taxi needs to reach the customer at SendMessageTask.locationLat/Lon,
     * at city speed, rounded up. Empty slots are skipped; without any taxi the time is
     * Integer.MAX_VALUE.
     */
    public static int getNearestTaxiTime(Location[] taxis) {
        Location customer = new Location("customer");
        customer.setLatitude(SendMessageTask.locationLat);
        customer.setLongitude(SendMessageTask.locationLon);

        float nearest = Float.MAX_VALUE;
        for (Location taxi : taxis) {
            if (taxi != null)
                nearest = Math.min(nearest, taxi.distanceTo(customer));
        }
        if (nearest == Float.MAX_VALUE)
            return Integer.MAX_VALUE;

        return (int) Math.ceil(nearest / CITY_SPEED_METRES_PER_MINUTE);
    }
}

/*
 * Parses a route reply that is a bare JSON array rather than an object, so it overrides
 * fromJsonArray instead of fromJson; each element becomes one GeoPoint, in array order.
 */
package com.solteno.responses;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The points of a route, in order, each with Lat and Lon in degrees.
 */
public class GetRouteBetweenPointsResponse extends TaxiMessageResponse
{
    private static final String mLatTag = "Lat";
    private static final String mLonTag = "Lon";

    /**
     * Only appended to, never cleared: a record without a numeric Lat or Lon stops the loop with
     * response 3, and the points added before it stay in the list.
     */
    private ArrayList<GeoPoint> points = new ArrayList<>();

    public GetRouteBetweenPointsResponse() {
    }

    public ArrayList<GeoPoint> getPoints()
    {
        return points;
    }

    @Override
    public void fromJsonArray(JSONArray arr) {

        super.fromJsonArray(arr);

        if (response == 0)
        {
            try {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject rec = arr.getJSONObject(i);
                    points.add(new GeoPoint(rec.getDouble(mLatTag), rec.getDouble(mLonTag)));
                }
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

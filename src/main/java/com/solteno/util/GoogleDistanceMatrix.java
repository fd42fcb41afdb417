package com.solteno.util;

import android.location.Location;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Distance from origin to destination, answered in the shape of a Google Distance Matrix reply
 * ({"rows":[{"elements":[{"distance":{"text","value"},"status"}]}],"status"}). Google's web APIs
 * are outside hosts and are off in this flavor, so the distance is the straight line between two
 * "lat,lon" points. A place that is not a "lat,lon" point (e.g. "place_id:...") gives an element
 * with status NOT_FOUND and no distance. The listener runs on the UI thread and never gets null.
 */
public class GoogleDistanceMatrix extends AsyncTask<Void, Void, String> {

    public interface OnDistanceMatrixResult {
        void onResult(String result);
    }

    private final String origin;
    private final String destination;
    private final OnDistanceMatrixResult listener;

    public GoogleDistanceMatrix(String origin, String destination, OnDistanceMatrixResult listener) {
        this.origin = origin;
        this.destination = destination;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject element = new JSONObject();
            double[] from = parsePoint(origin);
            double[] to = parsePoint(destination);
            if (from != null && to != null) {
                float[] meters = new float[1];
                Location.distanceBetween(from[0], from[1], to[0], to[1], meters);
                int value = Math.round(meters[0]);
                String text = value < 1000 ? value + " m" : String.format(Locale.UK, "%.1f km", value / 1000.0);
                element.put("distance", new JSONObject().put("text", text).put("value", value));
                element.put("status", "OK");
            } else {
                element.put("status", "NOT_FOUND");
            }
            reply.put("rows", new JSONArray().put(new JSONObject().put("elements", new JSONArray().put(element))));
            reply.put("status", "OK");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reply.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result);
    }

    /**
     * "45.123456,19.654321" gives {45.123456, 19.654321}; anything else gives null.
     */
    private static double[] parsePoint(String point) {
        if (point == null) return null;
        String[] parts = point.split(",");
        if (parts.length != 2) return null;
        try {
            return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

/*
 * Turns the server's JSON array of nearest addresses into five parallel arrays (id, latitude,
 * longitude, street, distance) and offers them as Object[] rows for the suggestion adapter. The
 * inherited response code decides whether the records are read at all, and 3 marks either an
 * earlier error or a parse failure.
 */
package com.solteno.model;

import com.solteno.responses.LoginResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNearestAddressByNameResponseArray extends LoginResponse {

    // json tags
    private final static String mIdTag = "Id";
    private final static String mLatTag = "Lat";
    private final static String mLonTag = "Lon";
    private final static String mStreetTag = "Street";
    private final static String mDistanceTag = "Distance";


    private int[] id;
    private double[] lat;
    private double[] lon;
    private String[] street;
    private int[] distance;

    public int[] getId() {
        return id;
    }

    public double[] getLat() {
        return lat;
    }

    public double[] getLon() {
        return lon;
    }



    public String[] getStreet() {
        // Returns an empty array before any parse, so callers can read its length without checking
        // for null.
        if (street==null)
            return new String[]{};

        return street;
    }

    public int[] getDistance() {
        return distance;
    }

    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        super.fromJsonArray(jsonArray);
        // The arrays get the full length even when parsing is skipped, so after an error they hold
        // zeros and nulls rather than being null themselves.
        id = new int[jsonArray.length()];
        lat = new double[jsonArray.length()];
        lon = new double[jsonArray.length()];
        street = new String[jsonArray.length()];
        distance = new int[jsonArray.length()];


        // if no error occurred parse the json, otherwise mark it as a json error (3)
        if (response == 0) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject rec = jsonArray.getJSONObject(i);
                    id[i] = rec.getInt(mIdTag);
                    lat[i]= rec.getDouble(mLatTag);
                    lon[i]= rec.getDouble(mLonTag);
                    street[i]= rec.getString(mStreetTag);
                    distance[i]= rec.getInt(mDistanceTag);
                }
            } catch (JSONException ex) {
                // Records before the failing one stay filled, and the rest keep their default
                // values.
                response = 3;
            }
        } else {
            response = 3;
        }

    }

    /**
     * Empty until fromJsonArray has run, because id is null until then.
     */
    List<Object[]> getResultList() {
        List<Object[]> results = new ArrayList<>();
        if (id!=null){
            for (int i=0;i<id.length;i++) {
                results.add(new Object[]{id[i], lat[i], lon[i], street[i], distance[i]});
            }
        }
        return results;
    }
}

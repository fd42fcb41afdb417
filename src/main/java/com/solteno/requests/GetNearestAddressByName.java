/*
 * Sends a search text with a reference position as the GetNearestAddressByName call and parses
 * object or array replies into GetNearestAddressByNameResponseArray. All three inputs are fixed by
 * the constructor, so a new request is built for each search.
 */
package com.solteno.requests;

import com.solteno.model.GetNearestAddressByNameResponseArray;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Address search: the addresses whose street contains the text, nearest to the given position
 * first.
 */
public class GetNearestAddressByName implements TaxiMessage
{
    private static final String mSearchTag = "search";
    private static final String mLatTag = "lat";
    private static final String mLonTag = "lon";

    /**
     * A null search text drops the search key from the body, since JSONObject.put with null
     * removes it.
     */
    private String search;
    private double lat;
    private double lon;

    public GetNearestAddressByName(String search, double lat, double lon)
    {
        this.search = search;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public String getType(boolean state)
    {
        return "GetNearestAddressByName";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        obj.put(mSearchTag, search);
        obj.put(mLatTag, lat);
        obj.put(mLonTag, lon);

        return obj.toString();
    }

    /**
     * Each parse returns a new response, so the request can be sent again unchanged.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        GetNearestAddressByNameResponseArray res = new GetNearestAddressByNameResponseArray();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        GetNearestAddressByNameResponseArray res = new GetNearestAddressByNameResponseArray();
        res.fromJsonArray(arr);
        return res;
    }
}

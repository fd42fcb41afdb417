/*
 * Builds the body of a route request from four coordinate strings and reads the reply into a
 * GetRouteBetweenPointsResponse. The setters fill the fields in any order and toJson copies each
 * one under its key. The reply goes to fromJson or fromJsonArray of a fresh response object,
 * depending on whether it arrived as an object or an array.
 */
package com.solteno.requests;

import com.solteno.responses.GetRouteBetweenPointsResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Route between two points; the reply is the list of points along it. Coordinates are sent as
 * the strings given to the setters.
 */
public class GetRouteBetweenPoints implements TaxiMessage
{
    /**
     * Body keys, each paired in toJson with the field of the same name.
     */
    private static final String mStartLatTag = "startLat";
    private static final String mStartLonTag = "startLon";
    private static final String mEndLatTag = "endLat";
    private static final String mEndLonTag = "endLon";

    private String startLat;
    private String startLon;
    private String endLat;
    private String endLon;

    public GetRouteBetweenPoints setStartLat(String s)
    {
        startLat = s;
        return this;
    }

    public GetRouteBetweenPoints setStartLon(String s)
    {
        startLon = s;
        return this;
    }

    public GetRouteBetweenPoints setEndLat(String s)
    {
        endLat = s;
        return this;
    }

    /**
     * Returns nothing, unlike the other setters, so it is called as its own statement after a
     * chain.
     */
    public void setEndLon(String s)
    {
        endLon = s;
    }

    @Override
    public String getType(boolean state)
    {
        return "GetRouteBetweenPoints";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        // A field left null is not written, since org.json drops a key whose value is null.
        obj.put(mStartLatTag, startLat);
        obj.put(mStartLonTag, startLon);
        obj.put(mEndLatTag, endLat);
        obj.put(mEndLonTag, endLon);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        GetRouteBetweenPointsResponse res = new GetRouteBetweenPointsResponse();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        // Both parse paths make a new response on each call, so one request object can parse
        // several replies.
        GetRouteBetweenPointsResponse res = new GetRouteBetweenPointsResponse();
        res.fromJsonArray(arr);
        return res;
    }
}

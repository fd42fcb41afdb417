/*
 * Builds a route-summary request from four coordinate strings and turns the server's object reply
 * into a GetRouteSummaryBetweenPointsResponse. Callers set the coordinates through the setters
 * before toJson, which writes them under fixed keys. Array replies are not parsed for this
 * request.
 */
package com.solteno.requests;

import com.solteno.responses.GetRouteSummaryBetweenPointsResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRouteSummaryBetweenPoints implements TaxiMessage
{
    private String mType = "GetRouteSummaryBetweenPoints";

    private String mStartLatTag = "startLat";
    private String mStartLonTag = "startLon";
    private String mEndLatTag = "endLat";
    private String mEndLonTag = "endLon";

    private String startLat;
    private String startLon;
    private String endLat;
    private String endLon;

    public void setStartLat(String s) { startLat = s; }
    public void setStartLon(String s) { startLon = s; }
    public void setEndLat(String s) { endLat = s; }
    public void setEndLon(String s) { endLon = s; }

    /**
     * Returns the same type name whatever state is passed.
     */
    @Override
    public String getType(boolean state)
    {
        return mType;
    }

    @Override
    public String toJson() throws JSONException
    {
        // Coordinates go out as the strings that were set. org.json put drops a key whose value is
        // null, so a coordinate that was never set is left out of the object.
        JSONObject obj = new JSONObject();

        obj.put(mStartLatTag, startLat);
        obj.put(mStartLonTag, startLon);
        obj.put(mEndLatTag, endLat);
        obj.put(mEndLonTag, endLon);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        GetRouteSummaryBetweenPointsResponse res = new GetRouteSummaryBetweenPointsResponse();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        return null;
    }
}

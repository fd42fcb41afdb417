/*
 * Sends a latitude and longitude as the GetNearestAddress call and parses either an object or an
 * array reply into GetNearestAddressResponseArray. Both setters must be called, or 0.0 is sent for
 * the missing coordinate.
 */
package com.solteno.requests;

import com.solteno.responses.GetNearestAddressResponseArray;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the addresses nearest to a position, nearest first.
 */
public class GetNearestAddress implements TaxiMessage
{
    private static final String mLatTag = "lat";
    private static final String mLonTag = "lon";

    /**
     * Primitive doubles, so an unset coordinate is 0.0 rather than absent.
     */
    private double lat;
    private double lon;

    public void setLat(double lat)
    {
        this.lat = lat;
    }

    public void setLon(double lon)
    {
        this.lon = lon;
    }

    @Override
    public String getType(boolean state)
    {
        return "GetNearestAddress";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        // Written as JSON numbers under the lower-case lat and lon keys.
        obj.put(mLatTag, lat);
        obj.put(mLonTag, lon);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        GetNearestAddressResponseArray res = new GetNearestAddressResponseArray();
        res.fromJson(obj);
        return res;
    }

    /**
     * An array reply is parsed by GetNearestAddressResponseArray.fromJsonArray.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        GetNearestAddressResponseArray res = new GetNearestAddressResponseArray();
        res.fromJsonArray(arr);
        return res;
    }
}

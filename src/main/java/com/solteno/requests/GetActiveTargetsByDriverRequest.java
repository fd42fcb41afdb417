/*
 * Sends a driver id as the GetActiveTargetsByDriver call. Either an object or an array reply is
 * read into a GetActiveTargetsByVehicleResponse, the same response type the vehicle request uses.
 * The id is a public field that is set directly before toJson.
 */
package com.solteno.requests;

import com.solteno.responses.GetActiveTargetsByVehicleResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Admin mode: asks for the running orders of a driver.
 */
public class GetActiveTargetsByDriverRequest implements TaxiMessage
{
    private static final String mIdDriverTag = "idDriver";

    /**
     * Public and unchecked, and 0 is sent if it is never set.
     */
    public int IdDriver;

    @Override
    public String getType(boolean state)
    {
        return "GetActiveTargetsByDriver";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        obj.put(mIdDriverTag, IdDriver);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        GetActiveTargetsByVehicleResponse res = new GetActiveTargetsByVehicleResponse();
        res.fromJson(obj);
        return res;
    }

    /**
     * An array reply goes through fromJsonArray of the same response class.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        GetActiveTargetsByVehicleResponse res = new GetActiveTargetsByVehicleResponse();
        res.fromJsonArray(arr);
        return res;
    }
}

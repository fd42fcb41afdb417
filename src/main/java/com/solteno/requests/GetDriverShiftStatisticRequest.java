/*
 * Sends a driver id as the GetDriverShiftStatistic call and reads an object reply into
 * GetVehicleShiftStatisticResponse. IdDriver is a public field set before toJson.
 */
package com.solteno.requests;

import com.solteno.responses.GetVehicleShiftStatisticResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Admin mode: asks for the statistics of a driver's current shift.
 */
public class GetDriverShiftStatisticRequest implements TaxiMessage
{
    private static final String mIdDriverTag = "idDriver";

    /**
     * 0 when unset, and that 0 is sent as is.
     */
    public int IdDriver;

    @Override
    public String getType(boolean state)
    {
        return "GetDriverShiftStatistic";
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
        GetVehicleShiftStatisticResponse res = new GetVehicleShiftStatisticResponse();
        res.fromJson(obj);
        return res;
    }

    /**
     * Array replies are not handled and yield null.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        return null;
    }
}

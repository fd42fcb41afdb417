/*
 * Sends an email and password as the GetActiveVehicles call and reads object or array replies into
 * a GetActiveVehiclesResponse. The credentials are public fields that the caller assigns before
 * toJson.
 */
package com.solteno.requests;

import com.solteno.responses.GetActiveVehiclesResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Admin mode: asks for the vehicles on shift, with their drivers.
 */
public class GetActiveVehiclesRequest implements TaxiMessage
{
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";

    /**
     * If either stays null, toJson leaves its key out, since JSONObject.put with null removes the
     * mapping.
     */
    public String Email;
    public String Password;

    @Override
    public String getType(boolean state)
    {
        return "GetActiveVehicles";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        obj.put(mEmailTag, Email);
        obj.put(mPasswordTag, Password);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        GetActiveVehiclesResponse res = new GetActiveVehiclesResponse();
        res.fromJson(obj);
        return res;
    }

    /**
     * An array reply is handled by GetActiveVehiclesResponse.fromJsonArray rather than returning
     * null, as several other requests here do.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        GetActiveVehiclesResponse res = new GetActiveVehiclesResponse();
        res.fromJsonArray(arr);
        return res;
    }
}

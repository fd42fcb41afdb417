/*
 * Builds the JSON body for the AddAnonymousAppUserLocallyForEkstra call from a device type and an
 * IMEI, and turns an object reply into an AddAnonymousAppUserLocallyForEkstraResponse. Callers set
 * both values, send toJson, then pass the reply object to parseResponseFromJson.
 */
package com.solteno.requests;

import com.solteno.responses.AddAnonymousAppUserLocallyForEkstraResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ekstra mode: registers the device as an anonymous user; the reply carries its Ekstra user id.
 */
public class AddAnonymousAppUserLocallyForEkstra implements TaxiMessage
{
    private static final String mDeviceTypeTag = "deviceType";
    private static final String mImeiTag = "imei";

    private String deviceType;
    private String imei;

    /**
     * Returns this so the call can be chained into setImei, which returns nothing and so has to
     * come last.
     */
    public AddAnonymousAppUserLocallyForEkstra setDeviceType(String deviceType)
    {
        this.deviceType = deviceType;
        return this;
    }

    public void setImei(String imei)
    {
        this.imei = imei;
    }

    @Override
    public String getType(boolean state)
    {
        return "AddAnonymousAppUserLocallyForEkstra";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        // A value left null is left out of the object, since JSONObject.put with a null value
        // removes the key.
        obj.put(mDeviceTypeTag, deviceType);
        obj.put(mImeiTag, imei);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        AddAnonymousAppUserLocallyForEkstraResponse res = new AddAnonymousAppUserLocallyForEkstraResponse();
        res.fromJson(obj);
        return res;
    }

    /**
     * Array replies are not handled, and this returns null instead of a response object.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        return null;
    }
}

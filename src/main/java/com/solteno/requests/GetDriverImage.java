/*
 * Sends a unit id as the GetDriverImage call and parses an object reply into
 * GetDriverImageResponse, while array replies give null. The caller calls setUnitId before toJson.
 */
package com.solteno.requests;

import com.solteno.responses.GetDriverImageResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the photo of the driver of a unit.
 */
public class GetDriverImage implements TaxiMessage
{
    private static final String mUnitIdTag = "unitId";

    /**
     * Null until setUnitId is called, and until then toJson produces an object without unitId.
     */
    private String unitId;

    public void setUnitId(String unitId)
    {
        this.unitId = unitId;
    }

    @Override
    public String getType(boolean state)
    {
        return "GetDriverImage";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        obj.put(mUnitIdTag, unitId);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        // A new response object is made for each reply, so this request holds no reply state.
        GetDriverImageResponse res = new GetDriverImageResponse();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        return null;
    }
}

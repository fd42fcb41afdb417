/*
 * Sends an empty object as the GetNewestAppVersion call and parses an object reply into
 * GetNewestAppVersionResponse, while array replies yield null.
 */
package com.solteno.requests;

import com.solteno.responses.GetNewestAppVersionResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Admin mode: asks for the newest published version of the app and the name of its package.
 */
public class GetNewestAppVersion implements TaxiMessage
{

    @Override
    public String getType(boolean state)
    {
        return "GetNewestAppVersion";
    }

    /**
     * The call carries no parameters, so the body is always "{}".
     */
    @Override
    public String toJson() throws JSONException
    {
        return new JSONObject().toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        GetNewestAppVersionResponse res = new GetNewestAppVersionResponse();
        res.fromJson(obj);
        return res;
    }

    /**
     * Array replies are not parsed.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        return null;
    }
}

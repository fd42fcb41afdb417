/*
 * Sends an empty body under the RequestCategories method and reads the object reply into a
 * RequestCategoriesResponse.
 */
package com.solteno.requests;

import com.solteno.responses.RequestCategoriesResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the names of the driver and vehicle categories an order can ask for.
 */
public class RequestCategories implements TaxiMessage
{

    @Override
    public String getType(boolean state)
    {
        return "RequestCategories";
    }

    @Override
    public String toJson() throws JSONException
    {
        // No input is needed, so the body is always the two characters {}.
        return new JSONObject().toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        // Each parse makes its own response, so the request can be reused.
        RequestCategoriesResponse res = new RequestCategoriesResponse();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        // An array reply yields null.
        return null;
    }
}

package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request SendMessageTask posts to the service. getType names the service method, toJson gives
 * the body, and the parse methods turn the reply (or null, before sending) into a response.
 */
public interface TaxiMessage
{
    String getType(boolean state);

    String toJson() throws JSONException;

    TaxiMessageResponse parseResponseFromJson(JSONObject obj);

    TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr);
}

/*
 * Sends one order id as the GetCanceledTargetStatus call and parses an object reply into
 * GetCanceledTargetStatusResponse. The id is fixed at construction, so each order needs its own
 * request object.
 */
package com.solteno.requests;

import com.solteno.responses.GetCanceledTargetStatusResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks how an order that ended without a ride was closed.
 */
public class GetCanceledTargetStatus implements TaxiMessage
{
    private static final String mIdTargetTag = "idTarget";

    /**
     * Set only by the constructor, since no setter exists.
     */
    private int idTarget;

    public GetCanceledTargetStatus(int idTarget)
    {
        this.idTarget = idTarget;
    }

    @Override
    public String getType(boolean state)
    {
        return "GetCanceledTargetStatus";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        // Sent as a JSON number under idTarget.
        obj.put(mIdTargetTag, idTarget);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        GetCanceledTargetStatusResponse res = new GetCanceledTargetStatusResponse();
        res.fromJson(obj);
        return res;
    }

    /**
     * Array replies are not parsed, and null is returned.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        return null;
    }
}

/*
 * Sends an order id as the GetMessagesForCurrentRide call and parses an object reply into
 * GetMessagesForCurrentRideResponse, while array replies yield null. The id is kept as a string,
 * unlike the int id of GetCanceledTargetStatus.
 */
package com.solteno.requests;

import com.solteno.responses.GetMessagesForCurrentRideResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the messages exchanged with the driver of the current order.
 */
public class GetMessagesForCurrentRide implements TaxiMessage
{
    private static final String mIdTargetTag = "idTarget";

    /**
     * Sent as a JSON string. It is null until setIdTarget is called, and until then the key is
     * omitted.
     */
    private String idTarget;

    public void setIdTarget(String idTarget)
    {
        this.idTarget = idTarget;
    }

    @Override
    public String getType(boolean state)
    {
        return "GetMessagesForCurrentRide";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        obj.put(mIdTargetTag, idTarget);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        // Each reply gets its own response object.
        GetMessagesForCurrentRideResponse res = new GetMessagesForCurrentRideResponse();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        return null;
    }
}

/*
 * Sends a text and an order id under the SendMessageToCurrentDriver method and reads the object
 * reply into a SendMessageToDriverResponse.
 */
package com.solteno.requests;

import com.solteno.responses.SendMessageToDriverResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a text to the driver of the current order.
 */
public class SendMessageToCurrentDriver implements TaxiMessage
{
    private static final String mIdTargetTag = "idTarget";
    private static final String mMessageTag = "message";

    /**
     * Stays 0 until setIdTarget is called, and 0 is then the value sent.
     */
    private int idTarget;
    private String message;

    public void setIdTarget(int idTarget)
    {
        this.idTarget = idTarget;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    @Override
    public String getType(boolean state)
    {
        return "SendMessageToCurrentDriver";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        // The id goes out as a JSON number; a null message leaves its key out.
        obj.put(mIdTargetTag, idTarget);
        obj.put(mMessageTag, message);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        SendMessageToDriverResponse res = new SendMessageToDriverResponse();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        // Array replies yield null.
        return null;
    }
}

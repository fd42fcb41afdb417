/*
 * Sends one order id, fixed at construction, and reads the object reply into a
 * MobileAppTargetHasNoTaxiResponse.
 */
package com.solteno.requests;

import com.solteno.responses.MobileAppTargetHasNoTaxiResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks whether an ended order never got a taxi.
 */
public class MobileAppTargetHasNoTaxi implements TaxiMessage
{
    private static final String mIdTargetTag = "idTarget";

    /**
     * Set only by the constructor, so each order needs its own request object.
     */
    private int idTarget;

    public MobileAppTargetHasNoTaxi(int idTarget)
    {
        this.idTarget = idTarget;
    }

    @Override
    public String getType(boolean state)
    {
        return "MobileAppTargetHasNoTaxi";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        // Written as a JSON number, not a string.
        obj.put(mIdTargetTag, idTarget);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        // A new response on each call keeps the replies to separate calls apart.
        MobileAppTargetHasNoTaxiResponse res = new MobileAppTargetHasNoTaxiResponse();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        // Array replies give null.
        return null;
    }
}

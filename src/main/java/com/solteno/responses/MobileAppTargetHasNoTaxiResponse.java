/*
 * Reads the boolean "d" once the base class has checked for a null object; hasNoTaxi stays false
 * unless that read succeeds, and a missing "d" marks the response 3.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"d": true} when the order ended without ever getting a taxi.
 */
public class MobileAppTargetHasNoTaxiResponse extends TaxiMessageResponse
{
    private boolean hasNoTaxi;

    public MobileAppTargetHasNoTaxiResponse() {
    }

    public boolean getHasNoTaxi()
    {
        return hasNoTaxi;
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0)
        {
            try {
                hasNoTaxi = obj.getBoolean("d");
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

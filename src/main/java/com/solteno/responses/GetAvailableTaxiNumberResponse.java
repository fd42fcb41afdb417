/*
 * Adds the free-taxi count to the login reply, read only when the base parse left code 0;
 * otherwise, or when Free is missing, the count stays 0.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Number of free taxis.
 */
public class GetAvailableTaxiNumberResponse extends LoginResponse
{
    private static final String mFreeTag = "Free";

    private int free;

    public GetAvailableTaxiNumberResponse() {
    }

    public int getFree()
    {
        return free;
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0)
        {
            try {
                free = obj.getInt(mFreeTag);
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a token update: {"d": true} when the server stored the token.
 */
public class UpdateFirebaseInstanceIdResponse extends TaxiMessageResponse
{
    public boolean Success;

    public UpdateFirebaseInstanceIdResponse() {
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0)
        {
            try {
                Success = obj.getBoolean("d");
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a message sent to the driver; Success is true when it was delivered.
 */
public class SendMessageToDriverResponse extends LoginResponse
{
    private static final String mSuccessTag = "Success";

    public boolean Success;

    public SendMessageToDriverResponse() {
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0)
        {
            try {
                Success = obj.getBoolean(mSuccessTag);
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

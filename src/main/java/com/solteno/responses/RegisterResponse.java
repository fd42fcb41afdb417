package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Register reply. RegisterStatus: 0 created (not yet verified), 1 validation failed, 2 user exists.
 * Stays -1 when the reply could not be read.
 */
public class RegisterResponse extends LoginResponse
{
    private static final String mRegisterStatusTag = "RegisterStatus";

    private int registerStatus = -1;

    public RegisterResponse() {
    }

    public int getRegisterStatus()
    {
        return registerStatus;
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0)
        {
            try {
                registerStatus = obj.getInt(mRegisterStatusTag);
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

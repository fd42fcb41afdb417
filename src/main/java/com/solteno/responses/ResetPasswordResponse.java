package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password reset reply. ResetStatus: 0 new password mailed, 1 unknown e-mail, 2 other failure.
 * Stays -1 when the reply could not be read.
 */
public class ResetPasswordResponse extends LoginResponse
{
    private static final String mResetStatusTag = "ResetStatus";

    private int resetStatus = -1;

    public ResetPasswordResponse() {
    }

    public int getResetStatus()
    {
        return resetStatus;
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0)
        {
            try {
                resetStatus = obj.getInt(mResetStatusTag);
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

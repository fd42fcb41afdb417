package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resend validation reply. ValidationStatus: 0 mail sent, 1 already verified, 2 unknown e-mail.
 * Stays -1 when the reply could not be read.
 */
public class ResendValidationResponse extends LoginResponse
{
    private static final String mValidationStatusTag = "ValidationStatus";

    private int validationStatus = -1;

    public ResendValidationResponse() {
    }

    public int getValidationStatus()
    {
        return validationStatus;
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0)
        {
            try {
                validationStatus = obj.getInt(mValidationStatusTag);
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

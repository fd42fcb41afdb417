package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile update reply. UserStatus: 0 updated, 1 wrong old e-mail or password, 2 new e-mail taken.
 * Stays -1 when the reply could not be read.
 */
public class UpdateUserStatusResponse extends LoginResponse
{
    private static final String mUserStatusTag = "UserStatus";

    private int userStatus = -1;

    public UpdateUserStatusResponse() {
    }

    public int getUserStatus()
    {
        return userStatus;
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0)
        {
            try {
                userStatus = obj.getInt(mUserStatusTag);
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

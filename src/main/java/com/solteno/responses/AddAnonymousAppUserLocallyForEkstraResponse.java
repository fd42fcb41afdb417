/*
 * Extends the login reply with one number. After the base parse succeeds, fromJson reads
 * EkstraIdAppUser, and a missing or non-numeric value sets the code to 3.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ekstra mode: the user id the server gave the anonymous device (0 when none was read).
 */
public class AddAnonymousAppUserLocallyForEkstraResponse extends LoginResponse
{
    private static final String mEkstraIdAppUserTag = "EkstraIdAppUser";

    private int ekstraIdAppUser;

    public AddAnonymousAppUserLocallyForEkstraResponse() {
    }

    public int getEkstraIdAppUser()
    {
        return ekstraIdAppUser;
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        // Skipped when the base parse left a nonzero code, so the id stays 0.
        if (response == 0)
        {
            try {
                ekstraIdAppUser = obj.getInt(mEkstraIdAppUserTag);
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

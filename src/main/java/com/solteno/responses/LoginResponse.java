/*
 * Parses the login reply into a status code plus an optional user name, surname, phone and id.
 * Other replies, such as cancel-order, extend it as a base. Parsing runs after the parent's,
 * continues only while the response code is 0, and otherwise forces the code to
 * LOGINSTATUS_INVALID.
 */
package com.solteno.responses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse extends TaxiMessageResponse
{

    public static final int LOGIN_STATUS_LOGED_IN = 0;
    public static final int LOGIN_STATUS_WRONG_PASSWORD = 1;
    public static final int LOGIN_STATUS_NOT_VERIFIED	= 2;
    public static final int LOGINSTATUS_INVALID = 3;

    private static final String mLoginStatusTag = "LoginStatus";
    private static final String mNameTag = "AppUserName";
    private static final String mLastnameTag = "AppUserSurname";
    private static final String mPhoneTag = "AppUserPhoneNumber";
    private static final String mIdAppUserTag = "IdAppUser";

    private int loginStatus;
    private String u_name, u_lastname, u_phone;
    private int idAppUser;

    public LoginResponse() {
    }

    public int getLoginStatus()
    {
        return loginStatus;
    }
    /**
     * Each text getter returns an empty string instead of null when its field was absent from the
     * reply.
     */
    public String getName() {
        if (u_name == null)
            return "";
        else
            return u_name;
    }
    public String getLastname() {
        if (u_lastname == null)
            return "";
        else
            return u_lastname;
    }
    public String getPhone() {
        if (u_phone == null)
            return "";
        else
            return u_phone;
    }
    public int getIdAppUser(){return idAppUser;}

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0) {
            
            // LoginStatus is the one required field. Without it the whole reply is marked invalid
            // and no user fields are read.
            if (obj.has(mLoginStatusTag)) {
                try {
                    loginStatus = obj.getInt(mLoginStatusTag);
                } catch (JSONException e) {
                    // A non-integer status marks the reply invalid, but the user fields below are
                    // still read.
                    response = LOGINSTATUS_INVALID;
                }
                // Each user field is optional. A missing or mistyped value leaves the field as it
                // was, which is null for text or 0 for the id.
                try
                {
                    u_name = obj.getString(mNameTag);
                } catch (JSONException e1) {
                }
                try
                {
                    u_lastname = obj.getString(mLastnameTag);
                } catch (JSONException e1) {
                }
                try
                {
                    u_phone = obj.getString(mPhoneTag);
                } catch (JSONException e1) {
                }
                try
                {
                    idAppUser = obj.getInt(mIdAppUserTag);
                } catch (JSONException e1) {
                }
            }
            else
            {
                response = LOGINSTATUS_INVALID;
            }

        }
        else
            response = LOGINSTATUS_INVALID;
    }

    @Override
    public void fromJsonArray(JSONArray obj) {

        super.fromJsonArray(obj);

        if (response == 0)
        {
            try
            {
                // An array reply stores 1, the same value as LOGIN_STATUS_WRONG_PASSWORD.
                loginStatus = 1;
            }
            catch (Exception e) {
                response = LOGINSTATUS_INVALID;
            }
        }
        else
            response = LOGINSTATUS_INVALID;
    }
}

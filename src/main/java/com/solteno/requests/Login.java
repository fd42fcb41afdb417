/*
 * Builds a sign-in request from four strings set through chained setters, writes them as a flat
 * object, and hands the object reply to a new LoginResponse.
 */
package com.solteno.requests;

import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a user in. The reply carries the login status and the user's profile.
 */
public class Login implements TaxiMessage
{
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    /**
     * The device identifier and device type travel with the credentials in the same body.
     */
    private static final String mImeiTag = "imei";
    private static final String mDeviceTypeTag = "deviceType";

    private String email;
    private String password;
    private String imei;
    private String deviceType;

    public Login setEmail(String email)
    {
        this.email = email;
        return this;
    }

    public Login setPassword(String password)
    {
        this.password = password;
        return this;
    }

    public Login setImei(String imei)
    {
        this.imei = imei;
        return this;
    }

    public Login setDeviceType(String deviceType)
    {
        this.deviceType = deviceType;
        return this;
    }

    @Override
    public String getType(boolean state)
    {
        // Ignores the flag and always names the Login method.
        return "Login";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        // Keys are written only for non-null fields; org.json removes a key put with null.
        obj.put(mEmailTag, email);
        obj.put(mPasswordTag, password);
        obj.put(mImeiTag, imei);
        obj.put(mDeviceTypeTag, deviceType);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        // LoginResponse.fromJson fills the reply; other responses in this document extend that
        // class and call its fromJson first.
        LoginResponse res = new LoginResponse();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        return null;
    }
}

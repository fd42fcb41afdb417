/*
 * Collects a user's profile, device details and an Ekstra user id, writes them as a flat JSON
 * object for the AddAppUserLocallyForEkstra call, and parses an object reply as a LoginResponse.
 * Every setter except setEkstraIdAppUser returns this, so a caller chains them and ends with
 * setEkstraIdAppUser. An array reply yields null.
 */
package com.solteno.requests;

import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ekstra mode: copies the user's profile to the company server under the given Ekstra user id.
 * The reply is not read.
 */
public class AddAppUserLocallyForEkstra implements TaxiMessage
{
    private static final String mNameTag = "name";
    private static final String mSurnameTag = "surname";
    private static final String mPhoneTag = "phone";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mDeviceTokenTag = "deviceToken";
    private static final String mDeviceTypeTag = "deviceType";
    private static final String mImeiTag = "imei";
    private static final String mEkstraIdAppUserTag = "ekstraIdAppUser";

    private String name;
    private String surname;
    private String phone;
    private String email;
    private String password;
    private String deviceToken;
    private String deviceType;
    private String imei;
    /**
     * Defaults to 0 and is sent as 0 when setEkstraIdAppUser is never called, because an int has
     * no null case.
     */
    private int ekstraIdAppUser;

    public AddAppUserLocallyForEkstra setName(String name)
    {
        this.name = name;
        return this;
    }

    public AddAppUserLocallyForEkstra setSurname(String surname)
    {
        this.surname = surname;
        return this;
    }

    public AddAppUserLocallyForEkstra setPhone(String phone)
    {
        this.phone = phone;
        return this;
    }

    public AddAppUserLocallyForEkstra setEmail(String email)
    {
        this.email = email;
        return this;
    }

    public AddAppUserLocallyForEkstra setPassword(String password)
    {
        this.password = password;
        return this;
    }

    public AddAppUserLocallyForEkstra setDeviceToken(String deviceToken)
    {
        this.deviceToken = deviceToken;
        return this;
    }

    public AddAppUserLocallyForEkstra setDeviceType(String deviceType)
    {
        this.deviceType = deviceType;
        return this;
    }

    public AddAppUserLocallyForEkstra setImei(String imei)
    {
        this.imei = imei;
        return this;
    }

    /**
     * Returns nothing, so it can only end a chain of the other setters, e.g. new
     * AddAppUserLocallyForEkstra().setName(n).setImei(i).setEkstraIdAppUser(id).
     */
    public void setEkstraIdAppUser(int ekstraIdAppUser)
    {
        this.ekstraIdAppUser = ekstraIdAppUser;
    }

    /**
     * The state argument is ignored, and the type name is fixed.
     */
    @Override
    public String getType(boolean state)
    {
        return "AddAppUserLocallyForEkstra";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        // A null string drops its key from the object, because JSONObject.put with a null value
        // removes it. The password goes into the body as given.
        obj.put(mNameTag, name);
        obj.put(mSurnameTag, surname);
        obj.put(mPhoneTag, phone);
        obj.put(mEmailTag, email);
        obj.put(mPasswordTag, password);
        obj.put(mDeviceTokenTag, deviceToken);
        obj.put(mDeviceTypeTag, deviceType);
        obj.put(mImeiTag, imei);
        // Written as a JSON number, not a string.
        obj.put(mEkstraIdAppUserTag, ekstraIdAppUser);

        return obj.toString();
    }

    /**
     * The reply goes through LoginResponse.fromJson. The caller gets it as a TaxiMessageResponse
     * and must cast it to read the login fields.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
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

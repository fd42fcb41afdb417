/*
 * Builds the account-creation body from nine string fields and parses the object reply into a
 * RegisterResponse. The chained setters fill the fields, and toJson writes each one under its
 * lower-camel key. The two getters let the caller read back the e-mail and password it set once
 * the reply is in. Only setIso3Language returns nothing, so it ends any chain or stands alone.
 */
package com.solteno.requests;

import com.solteno.responses.RegisterResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a new, not yet verified account. On success the caller stores the e-mail and password
 * read back from this request.
 */
public class Register implements TaxiMessage
{
    private static final String mNameTag = "name";
    private static final String mSurnameTag = "surname";
    private static final String mPhoneTag = "phone";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    /**
     * The device token, the device type and the device identifier are sent alongside the personal
     * data.
     */
    private static final String mDeviceTokenTag = "deviceToken";
    private static final String mDeviceTypeTag = "deviceType";
    private static final String mImeiTag = "imei";
    /**
     * The language goes out as a string under iso3Language; this class does not check its form.
     */
    private static final String mIso3LanguageTag = "iso3Language";

    private String name;
    private String surname;
    private String phone;
    private String email;
    private String password;
    private String deviceToken;
    private String deviceType;
    private String imei;
    private String iso3Language;

    public Register setName(String name)
    {
        this.name = name;
        return this;
    }

    public Register setSurname(String surname)
    {
        this.surname = surname;
        return this;
    }

    public Register setPhone(String phone)
    {
        this.phone = phone;
        return this;
    }

    /**
     * Returns the value last given to setEmail, or null if none was set.
     */
    public String getEmail()
    {
        return email;
    }

    public Register setEmail(String email)
    {
        this.email = email;
        return this;
    }

    /**
     * Returns the password held for this request, unchanged from setPassword.
     */
    public String getPassword()
    {
        return password;
    }

    public Register setPassword(String password)
    {
        this.password = password;
        return this;
    }

    public Register setDeviceToken(String deviceToken)
    {
        this.deviceToken = deviceToken;
        return this;
    }

    public Register setDeviceType(String deviceType)
    {
        this.deviceType = deviceType;
        return this;
    }

    public Register setImei(String imei)
    {
        this.imei = imei;
        return this;
    }

    public void setIso3Language(String iso3Language)
    {
        this.iso3Language = iso3Language;
    }

    @Override
    public String getType(boolean state)
    {
        return "Register";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        // Each null field is left out of the body because org.json drops keys put with null.
        obj.put(mNameTag, name);
        obj.put(mSurnameTag, surname);
        obj.put(mPhoneTag, phone);
        obj.put(mEmailTag, email);
        obj.put(mPasswordTag, password);
        obj.put(mDeviceTokenTag, deviceToken);
        obj.put(mDeviceTypeTag, deviceType);
        obj.put(mImeiTag, imei);
        obj.put(mIso3LanguageTag, iso3Language);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        RegisterResponse res = new RegisterResponse();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        // The array form of a reply is not handled and yields null.
        return null;
    }
}

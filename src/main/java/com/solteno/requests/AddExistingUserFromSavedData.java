/*
 * Packs the account saved on the device, with its device token and type, into the JSON body of
 * AddExistingUserFromSavedData and reads an object reply as a LoginResponse. Callers fill the
 * fields through chained setters, ending with setPhone because it returns nothing, then send
 * toJson. The fields match those of AddAppUserLocallyForEkstra, except that there is no IMEI and
 * no Ekstra id.
 */
package com.solteno.requests;

import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the account stored on the device at start, so the server knows this device for it. The
 * reply is not read.
 */
public class AddExistingUserFromSavedData implements TaxiMessage
{
    private static final String mDeviceTokenTag = "deviceToken";
    private static final String mDeviceTypeTag = "deviceType";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mNameTag = "name";
    private static final String mSurnameTag = "surname";
    private static final String mPhoneTag = "phone";

    private String deviceToken;
    private String deviceType;
    private String email;
    private String password;
    private String name;
    private String surname;
    private String phone;

    public AddExistingUserFromSavedData setDeviceToken(String deviceToken)
    {
        this.deviceToken = deviceToken;
        return this;
    }

    public AddExistingUserFromSavedData setDeviceType(String deviceType)
    {
        this.deviceType = deviceType;
        return this;
    }

    public AddExistingUserFromSavedData setEmail(String email)
    {
        this.email = email;
        return this;
    }

    public AddExistingUserFromSavedData setPassword(String password)
    {
        this.password = password;
        return this;
    }

    public AddExistingUserFromSavedData setName(String name)
    {
        this.name = name;
        return this;
    }

    public AddExistingUserFromSavedData setSurname(String surname)
    {
        this.surname = surname;
        return this;
    }

    /**
     * Returns void, unlike the other setters, so it can only be the last call of a chain.
     */
    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    /**
     * The state flag has no effect here.
     */
    @Override
    public String getType(boolean state)
    {
        return "AddExistingUserFromSavedData";
    }

    @Override
    public String toJson() throws JSONException
    {
        // Each field left null is omitted from the body, because JSONObject.put with a null value
        // removes the key. For example, with no phone set the object has six keys instead of
        // seven.
        JSONObject obj = new JSONObject();

        obj.put(mDeviceTokenTag, deviceToken);
        obj.put(mDeviceTypeTag, deviceType);
        obj.put(mEmailTag, email);
        obj.put(mPasswordTag, password);
        obj.put(mNameTag, name);
        obj.put(mSurnameTag, surname);
        obj.put(mPhoneTag, phone);

        return obj.toString();
    }

    /**
     * Parses the reply into a fresh LoginResponse, so this request object keeps no reply state.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        LoginResponse res = new LoginResponse();
        res.fromJson(obj);
        return res;
    }

    /**
     * Only object replies are parsed, and an array reply gives null.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        return null;
    }
}

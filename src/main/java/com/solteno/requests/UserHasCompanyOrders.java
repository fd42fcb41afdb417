package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks whether the user may order on the company's account. The reply ({"d": true/false}) is
 * not read by the app, so only its outcome code is kept.
 */
public class UserHasCompanyOrders implements TaxiMessage
{
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";

    private String email;
    private String password;

    public UserHasCompanyOrders(String email, String password)
    {
        this.email = email;
        this.password = password;
    }

    @Override
    public String getType(boolean state)
    {
        return "UserHasCompanyOrders";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        obj.put(mEmailTag, email);
        obj.put(mPasswordTag, password);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        TaxiMessageResponse res = new TaxiMessageResponse();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        return null;
    }
}

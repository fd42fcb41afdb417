/*
 * Builds a sign-out request from the e-mail and password given to the chained setters and reads
 * the object reply into a LogOffResponse.
 */
package com.solteno.requests;

import com.solteno.responses.LogOffResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user out on the server.
 */
public class LogOff implements TaxiMessage
{
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";

    private String email;
    private String password;

    public LogOff setEmail(String email)
    {
        this.email = email;
        return this;
    }

    public LogOff setPassword(String password)
    {
        this.password = password;
        return this;
    }

    @Override
    public String getType(boolean state)
    {
        // The flag is ignored; the method name is the same either way.
        return "LogOff";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        // Either value left null is left out of the body, as org.json drops null values.
        obj.put(mEmailTag, email);
        obj.put(mPasswordTag, password);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        LogOffResponse res = new LogOffResponse();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        // No array reply is parsed; this path gives null.
        return null;
    }
}

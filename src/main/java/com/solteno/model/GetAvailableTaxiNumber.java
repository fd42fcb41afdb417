/*
 * Builds the GetAvailableTaxiNumber request from e-mail and password and turns the server's object
 * reply into a GetAvailableTaxiNumberResponse. Unlike the order requests it has no anonymous mode,
 * and toJson returns the bare object without an Ekstra id.
 */
package com.solteno.model;

import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetAvailableTaxiNumberResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks how many taxis are free now.
 */
public class GetAvailableTaxiNumber implements TaxiMessage {

    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";

    private String email;
    private String password;

    /**
     * Returns this for chaining, while setPassword returns void.
     */
    public GetAvailableTaxiNumber setEmail(String email) {
        this.email = email;
        return this;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getType(boolean state) {
        return "GetAvailableTaxiNumber";
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(mEmailTag, email);
        // With email or password null, put removes that key, so the body can be just {}.
        json.put(mPasswordTag, password);
        return json.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        GetAvailableTaxiNumberResponse response = new GetAvailableTaxiNumberResponse();
        response.fromJson(json);
        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        // Array replies are not parsed; null is returned.
        return null;
    }
}

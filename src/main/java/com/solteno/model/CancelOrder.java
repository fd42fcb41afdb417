/*
 * Builds the CancelOrder request for the TaxiMessage sender. The setters fill in credentials,
 * toJson writes them, and parseResponseFromJson turns the reply into a CancelOrderResponse. The
 * anonymous flag picks which credentials are written, so it and the setters that match it must be
 * set before toJson.
 */
package com.solteno.model;

import android.content.Context;

import com.solteno.requests.TaxiMessage;
import com.solteno.responses.CancelOrderResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cancels the user's current order. An anonymous user's order is found by the imei, any other by
 * e-mail and password, as in AddTarget.
 */
public class CancelOrder implements TaxiMessage {

    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mImeiTag = "imei";
    private static final String mAnonymousTag = "anonymous";

    /**
     * Used only at the end of toJson, where the extra credentials are added.
     */
    private Context context;
    private String email;
    private String password;
    /**
     * It defaults to an empty string, so an anonymous cancel without setImei still sends the imei
     * key.
     */
    private String imei = "";
    /**
     * It is false by default, so e-mail and password are sent unless
     * setEnableAnonymousOrders(true) is called.
     */
    private boolean enableAnonymousOrders = false;

    public CancelOrder(Context context) {
        this.context = context;
    }

    /**
     * Only this setter returns the request for chaining; the others return void.
     */
    public CancelOrder setEmail(String email) {
        this.email = email;
        return this;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEnableAnonymousOrders(boolean value) {
        this.enableAnonymousOrders = value;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    @Override
    public String getType(boolean state) {
        // The same type is returned whatever state is passed.
        return "CancelOrder";
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The flag itself is always written, so the server can tell which credentials follow.
        json.put(mAnonymousTag, enableAnonymousOrders);

        if (enableAnonymousOrders) {
            json.put(mImeiTag, imei);
        } else {
            // If email or password is null, JSONObject.put removes that key instead of writing
            // null, so the body then lacks it.
            json.put(mEmailTag, email);
            json.put(mPasswordTag, password);
        }

        // The Ekstra id is added to this same object before toString, so it is part of the sent
        // body.
        return HelperMethods.mangleJSONWithEkstraCredentials(json, this.context).toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        CancelOrderResponse response = new CancelOrderResponse();
        response.fromJson(json);
        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        // Array replies are not parsed for this request; null is returned.
        return null;
    }
}

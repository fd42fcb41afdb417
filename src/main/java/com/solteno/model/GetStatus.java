/*
 * Builds the GetStatus request that SendMessageTask posts. The setters fill the fields, and toJson
 * reads them only when it is called, so every setter must run before it. The body always carries
 * isnotify, language and the anonymous flag, plus either the imei or the e-mail and password;
 * HelperMethods then adds the Ekstra id in Ekstra mode. Only object replies are read, into a
 * GetStatusResponse.
 */
package com.solteno.model;

import android.content.Context;

import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetStatusResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the state of the user's current order. An anonymous user's order is found by the
 * imei, any other by e-mail and password, as in AddTarget.
 */
public class GetStatus implements TaxiMessage {

    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mIsnotifyTag = "isnotify";
    private static final String mLanguageTag = "language";
    private static final String mImeiTag = "imei";
    private static final String mAnonymousTag = "anonymous";

    private Context context;
    private String email;
    private String password;
    private String isnotify;
    private String language;
    private String imei = "";
    /**
     * False unless setEnableAnonymousOrders(true) is called, so by default toJson sends the e-mail
     * and password and leaves out the imei.
     */
    private boolean enableAnonymousOrders = false;

    public GetStatus(Context context) {
        this.context = context;
    }

    public GetStatus setEmail(String email) {
        this.email = email;
        return this;
    }

    public GetStatus setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * "1" when the user has not yet been notified of the current stage, else "0".
     */
    public GetStatus setIsnotify(String isnotify) {
        this.isnotify = isnotify;
        return this;
    }

    /**
     * "en", "sl" or "tr".
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Unlike setEmail, setPassword and setIsnotify, this and the next two setters return void, so
     * a call chain must end before them.
     */
    public void setEnableAnonymousOrders(boolean value) {
        this.enableAnonymousOrders = value;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    @Override
    public String getType(boolean state) {
        return "GetStatus";
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(mIsnotifyTag, isnotify);
        json.put(mLanguageTag, language);
        // The flag goes into every body, next to whichever credentials the branch below adds.
        json.put(mAnonymousTag, enableAnonymousOrders);

        if (enableAnonymousOrders) {
            json.put(mImeiTag, imei);
        } else {
            // org.json's put removes the key for a null value, so an e-mail or password never set
            // is left out of the body.
            json.put(mEmailTag, email);
            json.put(mPasswordTag, password);
        }

        return HelperMethods.mangleJSONWithEkstraCredentials(json, this.context).toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        GetStatusResponse response = new GetStatusResponse();
        response.fromJson(json);
        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        // Array replies are not expected for this request, so none is turned into a response.
        return null;
    }
}

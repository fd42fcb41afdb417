/*
 * Sends the device id and a refreshed messaging token to the server as a two-field JSON object,
 * and wraps the server's object reply in an UpdateFirebaseInstanceIdResponse. Both values are
 * fixed at construction, since there are no setters.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UpdateFirebaseInstanceIdResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFirebaseInstanceId implements TaxiMessage {

    private static final String mImeiTag = "imei";
    private static final String mRefreshedTokenTag = "refreshedToken";

    private String imei;
    private String refreshedToken;

    public UpdateFirebaseInstanceId(String imei, String token)
    {
        this.imei = imei;
        refreshedToken = token;
    }

    @Override
    public String toJson() throws JSONException {

        JSONObject obj = new JSONObject();

        // Keys are imei and refreshedToken; a null value leaves its key out of the object.
        obj.put(mImeiTag, imei);
        obj.put(mRefreshedTokenTag, refreshedToken);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj) {

        // A null reply gives a response object too, marked 3 by fromJson.
        UpdateFirebaseInstanceIdResponse res = new UpdateFirebaseInstanceIdResponse();
        res.fromJson(obj);

        return res;
    }

    @Override
    public String getType(boolean state) {

        // The type name is constant and the state flag plays no part.
        return "UpdateFirebaseInstanceId";
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jArray) {
        // Array replies yield no response object for this request.
        return null;
    }
}

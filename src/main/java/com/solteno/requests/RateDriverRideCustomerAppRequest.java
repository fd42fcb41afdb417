/*
 * Collects the order id, device identifier, note and rating through plain setters and writes them
 * as one flat object; the object reply is parsed as a LoginResponse.
 */
package com.solteno.requests;

import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the customer's rating and note for the driver of a finished ride. The reply is not read.
 */
public class RateDriverRideCustomerAppRequest implements TaxiMessage
{
    private static final String mIdTargetTag = "idTarget";
    private static final String mImeiTag = "imei";
    private static final String mNoteTag = "note";
    private static final String mRatingTag = "rating";

    private int idTarget;
    private String imei;
    private String note;
    /**
     * Kept as a float; the rating scale is whatever the caller passes.
     */
    private float rating;

    /**
     * These setters return nothing, so each one is its own statement.
     */
    public void setIdTarget(int idTarget)
    {
        this.idTarget = idTarget;
    }

    public void setImei(String imei)
    {
        this.imei = imei;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public void setRating(float rating)
    {
        this.rating = rating;
    }

    @Override
    public String getType(boolean state)
    {
        return "RateDriverRideCustomerApp";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        obj.put(mIdTargetTag, idTarget);
        obj.put(mImeiTag, imei);
        // A null note is dropped from the body rather than sent as null.
        obj.put(mNoteTag, note);
        // A NaN or infinite rating makes put throw JSONException, which toJson passes on.
        obj.put(mRatingTag, rating);

        return obj.toString();
    }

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

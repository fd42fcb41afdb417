/*
 * Sends an e-mail address and a language under the ResendValidation method and reads the object
 * reply into a ResendValidationResponse.
 */
package com.solteno.requests;

import com.solteno.responses.ResendValidationResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to mail the account validation link again, in the given language.
 */
public class ResendValidation implements TaxiMessage
{
    private static final String mEmailTag = "email";
    private static final String mIso3LanguageTag = "iso3Language";

    private String email;
    private String iso3Language;

    /**
     * Both setters return nothing, so the two values are set in separate statements before toJson.
     */
    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setIso3Language(String iso3Language)
    {
        this.iso3Language = iso3Language;
    }

    @Override
    public String getType(boolean state)
    {
        return "ResendValidation";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        // A field that is still null is left out of the body; org.json drops null values.
        obj.put(mEmailTag, email);
        obj.put(mIso3LanguageTag, iso3Language);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        ResendValidationResponse res = new ResendValidationResponse();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        // Array replies are not parsed and give null.
        return null;
    }
}

package com.solteno.responses;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of every reply. response is 0 when the reply was read, 1 when the server could not be
 * reached and 3 when the reply was missing or could not be parsed.
 */
public class TaxiMessageResponse
{
    protected int response;

    public TaxiMessageResponse() {
    }

    public int getResponse()
    {
        return response;
    }

    public void setResponse(int response)
    {
        this.response = response;
    }

    /**
     * A null object (no reply yet, or none at all) marks the response 3; subclasses read their
     * fields only while response is still 0.
     */
    public void fromJson(JSONObject obj) {
        if (obj == null)
            response = 3;
    }

    public void fromJsonArray(JSONArray arr) {
        if (arr == null)
            response = 3;
    }
}

package com.solteno.responses;

import org.json.JSONObject;

/**
 * The driver's photo as Base64 text under "d"; "" when there is none or the reply was not read.
 */
public class GetDriverImageResponse extends TaxiMessageResponse
{
    private String base64Image = "";

    public GetDriverImageResponse() {
    }

    public String getBase64Image()
    {
        return base64Image;
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0 && !obj.isNull("d"))
            base64Image = obj.optString("d");
    }
}

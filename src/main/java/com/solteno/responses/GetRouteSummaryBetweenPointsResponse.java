package com.solteno.responses;

import org.json.JSONObject;

/**
 * Holds only what the base response parses; no route fields are read.
 */
public class GetRouteSummaryBetweenPointsResponse extends TaxiMessageResponse
{

    public GetRouteSummaryBetweenPointsResponse()
    {

    }

    @Override
    public void fromJson(JSONObject object)
    {
        super.fromJson(object);
    }
}

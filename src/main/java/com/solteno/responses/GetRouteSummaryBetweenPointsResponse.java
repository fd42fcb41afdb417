/*
 * Adds a required TotalTime field to route-summary parsing, and reads it only after the parent's
 * parsing leaves the response code at 0.
 */
package com.solteno.responses;

import com.solteno.model.RouteSummary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the route's TotalTime (seconds) into the RouteSummary it is.
 */
public class GetRouteSummaryBetweenPointsResponse extends RouteSummary
{
    private static final String mTotalTimeTag = "TotalTime";

    public GetRouteSummaryBetweenPointsResponse()
    {

    }

    @Override
    public void fromJson(JSONObject object)
    {
        super.fromJson(object);

        if (response == 0)
        {
            try {
                // A missing or non-integer TotalTime sets the response code to 3.
                totalTime = object.getInt(mTotalTimeTag);
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

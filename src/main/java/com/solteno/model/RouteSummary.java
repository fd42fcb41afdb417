package com.solteno.model;

import com.solteno.responses.TaxiMessageResponse;

/**
 * Summary of a route between two points: its driving time. GetRouteSummaryBetweenPointsResponse
 * fills it from the server's reply.
 */
public class RouteSummary extends TaxiMessageResponse {

    protected int totalTime;

    /**
     * Driving time in whole seconds; 0 when the reply could not be read.
     */
    public int getTotalTime() {
        return totalTime;
    }
}

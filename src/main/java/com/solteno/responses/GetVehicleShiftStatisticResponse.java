/*
 * Reads fifteen shift figures into public double fields once the parent fromJson has left response
 * at 0. Every tag is required and read in the order below. The first tag that is missing or not a
 * number stops the reads and marks the response 3. That field and those after it stay 0.0, while
 * the earlier ones keep the values already read.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Admin mode: statistics of a driver's current shift. All doubles, so the price per km of a shift
 * without distance divides by 0.0 rather than throwing.
 */
public class GetVehicleShiftStatisticResponse extends LoginResponse
{
    public double TaximeterStartKm;
    public double TaximeterEndKm;
    public double TotalDistanceTravelled;
    public double TakenDistanceTravelled;
    /**
     * Counts are stored as doubles like the distances, so 12 jobs reads back as 12.0.
     */
    public double DoneJobsCount;
    public double DispatchedJobsCount;
    public double StreetPickupCount;
    public double AuctionCount;
    public double RefusedJobCount;
    public double CancelledJobCount;
    public double MaxSpeed;
    public double LateJobsCount;
    /**
     * Dividing this by a distance of 0.0 gives Infinity when it is 1200.0, and NaN when it is also
     * 0.0.
     */
    public double TotalPaid;
    public double PurchaseOrderCount;
    public double TotalPurchaseOrder;

    public GetVehicleShiftStatisticResponse() {
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0)
        {
            // The reply tags are the field names.
            try {
                TaximeterStartKm = obj.getDouble("TaximeterStartKm");
                TaximeterEndKm = obj.getDouble("TaximeterEndKm");
                TotalDistanceTravelled = obj.getDouble("TotalDistanceTravelled");
                TakenDistanceTravelled = obj.getDouble("TakenDistanceTravelled");
                DoneJobsCount = obj.getDouble("DoneJobsCount");
                DispatchedJobsCount = obj.getDouble("DispatchedJobsCount");
                StreetPickupCount = obj.getDouble("StreetPickupCount");
                AuctionCount = obj.getDouble("AuctionCount");
                RefusedJobCount = obj.getDouble("RefusedJobCount");
                CancelledJobCount = obj.getDouble("CancelledJobCount");
                MaxSpeed = obj.getDouble("MaxSpeed");
                LateJobsCount = obj.getDouble("LateJobsCount");
                TotalPaid = obj.getDouble("TotalPaid");
                PurchaseOrderCount = obj.getDouble("PurchaseOrderCount");
                TotalPurchaseOrder = obj.getDouble("TotalPurchaseOrder");
            } catch (JSONException e) {
                // A partial read can end here too, so the fields must not be trusted unless
                // getResponse is 0.
                response = 3;
            }
        }
    }
}

/*
 * Reads an array reply into a list of running rides, one record per element. The base array parse
 * runs first, and only if it leaves code 0 are the records read. The list is swapped in only once
 * every record has parsed.
 */
package com.solteno.responses;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Admin mode: running orders of a driver or vehicle. The list is empty when the reply could not
 * be read.
 */
public class GetActiveTargetsByVehicleResponse extends TaxiMessageResponse
{
    private static final String mIdTargetTag = "IdTarget";
    private static final String mAddressTag = "Address";
    private static final String mDestinationTag = "Destination";
    private static final String mStatusTag = "Status";
    private static final String mDispatchAtTag = "DispatchAt";

    /**
     * One array element; Status keeps the raw number from the reply.
     */
    public static class ActiveRide
    {
        public int IdTarget;
        public String Address;
        public String Destination;
        public int Status;
        public String DispatchAt;
    }

    public ArrayList<ActiveRide> ActiveRideList = new ArrayList<>();

    public GetActiveTargetsByVehicleResponse() {
    }

    @Override
    public void fromJsonArray(JSONArray arr) {

        super.fromJsonArray(arr);

        if (response == 0)
        {
            // Rows go into a local list so that a bad record leaves ActiveRideList as it was,
            // never half filled.
            ArrayList<ActiveRide> list = new ArrayList<>();
            try {
                // An empty array gives an empty list, with the code left at 0.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject rec = arr.getJSONObject(i);
                    ActiveRide ride = new ActiveRide();
                    ride.IdTarget = rec.getInt(mIdTargetTag);
                    ride.Address = rec.getString(mAddressTag);
                    ride.Destination = rec.getString(mDestinationTag);
                    ride.Status = rec.getInt(mStatusTag);
                    ride.DispatchAt = rec.getString(mDispatchAtTag);
                    list.add(ride);
                }
                ActiveRideList = list;
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

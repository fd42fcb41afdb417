/*
 * Turns an array reply into a list of vehicles on shift, once the base array parse has left code
 * 0. A record with a missing or mistyped field sets the code to 3 and keeps the previous list.
 */
package com.solteno.responses;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Admin mode: the vehicles on shift. The list is empty when the reply could not be read.
 */
public class GetActiveVehiclesResponse extends TaxiMessageResponse
{
    private static final String mIdVehicleTag = "IdVehicle";
    private static final String mVehicleNumberTag = "VehicleNumber";
    private static final String mDriverNameTag = "DriverName";
    private static final String mIdDriverTag = "IdDriver";

    public static class ActiveVehicle
    {
        public int IdVehicle;
        /**
         * Read with getInt, so a vehicle number that does not read as a number fails the whole
         * parse.
         */
        public int VehicleNumber;
        public String DriverName;
        public int IdDriver;
    }

    public ArrayList<ActiveVehicle> ActiveVehicleList = new ArrayList<>();

    public GetActiveVehiclesResponse() {
    }

    @Override
    public void fromJsonArray(JSONArray arr) {

        super.fromJsonArray(arr);

        if (response == 0)
        {
            // Built apart and assigned at the end, so the public list is either the old one or the
            // complete new one.
            ArrayList<ActiveVehicle> list = new ArrayList<>();
            try {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject rec = arr.getJSONObject(i);
                    ActiveVehicle vehicle = new ActiveVehicle();
                    vehicle.IdVehicle = rec.getInt(mIdVehicleTag);
                    vehicle.VehicleNumber = rec.getInt(mVehicleNumberTag);
                    vehicle.DriverName = rec.getString(mDriverNameTag);
                    vehicle.IdDriver = rec.getInt(mIdDriverTag);
                    list.add(vehicle);
                }
                ActiveVehicleList = list;
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

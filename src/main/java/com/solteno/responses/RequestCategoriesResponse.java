/*
 * Reads two JSON arrays of strings, DriverCategories and then VehicleCategories, into lists that
 * start empty and are only appended to.
 */
package com.solteno.responses;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Names of the driver and vehicle categories an order can ask for.
 */
public class RequestCategoriesResponse extends LoginResponse
{
    private static final String mDriverCategoriesTag = "DriverCategories";
    private static final String mVehicleCategoriesTag = "VehicleCategories";

    /**
     * Never null: after a failed reply or an empty JSON array the lists are simply empty, so
     * callers can iterate without a check.
     */
    private ArrayList<String> driverCategories = new ArrayList<>();
    private ArrayList<String> vehicleCategories = new ArrayList<>();

    public RequestCategoriesResponse() {
    }

    public ArrayList<String> getDriverCategories()
    {
        return driverCategories;
    }

    public ArrayList<String> getVehicleCategories()
    {
        return vehicleCategories;
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0)
        {
            try {
                JSONArray drivers = obj.getJSONArray(mDriverCategoriesTag);
                for (int i = 0; i < drivers.length(); i++)
                    driverCategories.add(drivers.getString(i));
                // Read only after the driver list is filled, so when this tag is missing, response
                // becomes 3 while the driver names already added stay in driverCategories.
                JSONArray vehicles = obj.getJSONArray(mVehicleCategoriesTag);
                for (int i = 0; i < vehicles.length(); i++)
                    vehicleCategories.add(vehicles.getString(i));
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

/*
 * Parses the status reply once the parent fromJson has left response at 0. Status is the one
 * required tag, read with getInt; the order and taxi fields after it are read with the opt
 * methods, which never throw. Callers read everything through the getters.
 */
package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of the user's current order. Status: 0 no order, 1 searching for a taxi, 2 taxi on its
 * way, 3 customer in the car, 4 order ended. The order and taxi fields are read when present and
 * otherwise stay 0, false or ""; a JSON null reads as "null", except DriverGsm, which stays null.
 */
public class GetStatusResponse extends LoginResponse
{
    private static final String mStatusTag = "Status";
    private static final String mIdTargetTag = "IdTarget";
    private static final String mUnitLatTag = "UnitLat";
    private static final String mUnitLonTag = "UnitLon";
    private static final String mCarPlateTag = "CarPlate";
    private static final String mUnitIdTag = "UnitId";
    private static final String mDriverAtLocationTag = "DriverAtLocation";
    private static final String mArrivalTimeTag = "ArrivalTime";
    private static final String mDriverNameTag = "DriverName";
    private static final String mDriverGsmTag = "DriverGsm";
    private static final String mCarModelTag = "CarModel";

    private int status;
    private int idTarget;
    private int unitLat;
    private int unitLon;
    private String carPlate = "";
    private String unitId = "";
    private boolean driverAtLocation;
    private String arrivalTime = "";
    private String driverName = "";
    /**
     * No initializer, unlike the other strings, so it is null until a DriverGsm value is read.
     */
    private String driverGsm;
    private String carModel = "";

    public GetStatusResponse() {
    }

    public int getStatus() { return status; }
    public int getIdTarget() { return idTarget; }
    /**
     * Taxi position in micro-degrees.
     */
    public int getUnitLat() { return unitLat; }
    /**
     * Also micro-degrees, so divide by 1,000,000: 20390300 is 20.3903 degrees.
     */
    public int getUnitLon() { return unitLon; }
    public String getCarPlate() { return carPlate; }
    public String getUnitId() { return unitId; }
    public boolean getDriverAtLocation() { return driverAtLocation; }
    /**
     * "HH:MM".
     */
    public String getArrivalTime() { return arrivalTime; }
    public String getDriverName() { return driverName; }
    public String getDriverGsm() { return driverGsm; }
    public String getCarModel() { return carModel; }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0)
        {
            try {
                // A missing or non-integer Status sets response 3 and leaves status at 0, which
                // looks the same as "no order", so callers must check getResponse before
                // getStatus.
                status = obj.getInt(mStatusTag);
            } catch (JSONException e) {
                response = 3;
            }
            // optInt and optBoolean give 0 or false for a missing or non-numeric tag, so a reply
            // with no taxi yet leaves these at their zero values.
            idTarget = obj.optInt(mIdTargetTag);
            unitLat = obj.optInt(mUnitLatTag);
            unitLon = obj.optInt(mUnitLonTag);
            carPlate = obj.optString(mCarPlateTag);
            unitId = obj.optString(mUnitIdTag);
            driverAtLocation = obj.optBoolean(mDriverAtLocationTag);
            arrivalTime = obj.optString(mArrivalTimeTag);
            driverName = obj.optString(mDriverNameTag);
            // isNull is true both for a missing tag and for a JSON null, so either case skips the
            // read and keeps driverGsm null.
            if (!obj.isNull(mDriverGsmTag))
                driverGsm = obj.optString(mDriverGsmTag);
            carModel = obj.optString(mCarModelTag);
        }
    }
}

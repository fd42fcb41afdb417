/*
 * Serves as both request and reply for a single order. toJson sends only the id, and an object
 * reply is read into a new instance by fromJson. The base class parse runs first and sets the
 * response code. Only when that code is 0 are the ten order fields read, and any missing or
 * mistyped one turns the code to 3.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for one order by its id; the same class holds the reply. GetOrderHistory reads each of its
 * rows into one of these as well.
 */
public class GetTarget extends TaxiMessageResponse implements TaxiMessage
{
    private static final String mIdTargetTag = "idTarget";

    /**
     * Reply keys start with a capital letter, unlike the request key idTarget.
     */
    private static final String mIdTargetReplyTag = "IdTarget";
    private static final String mDriverFareTag = "DriverFare";
    private static final String mAddressTag = "Address";
    private static final String mDestinationTag = "Destination";
    private static final String mNumberOfCustomersTag = "NumberOfCustomers";
    private static final String mDispatchAtTag = "DispatchAt";
    private static final String mPickedUpAtTag = "PickedUpAt";
    private static final String mDropOffAtTag = "DropOffAt";
    private static final String mRideTimeTag = "RideTime";
    private static final String mRemarkTag = "Remark";

    /**
     * Public fields, set directly before toJson and filled by fromJson; IdTarget serves both
     * roles.
     */
    public int IdTarget;
    public double DriverFare;
    public String Address;
    public String Destination;
    public int NumberOfCustomers;
    public String DispatchAt;
    public String PickedUpAt;
    public String DropOffAt;
    public String RideTime;
    public String Remark;

    @Override
    public String getType(boolean state)
    {
        return "GetTarget";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        obj.put(mIdTargetTag, IdTarget);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        GetTarget res = new GetTarget();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        // An array reply yields no response; only the object form is parsed.
        return null;
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        // A nonzero code from the base parse skips the fields, which keep their defaults of 0 or
        // null.
        if (response == 0)
        {
            try {
                // Fields are read in order, so if Destination is missing, IdTarget, DriverFare and
                // Address are already set while the rest stay at their defaults.
                IdTarget = obj.getInt(mIdTargetReplyTag);
                DriverFare = obj.getDouble(mDriverFareTag);
                Address = obj.getString(mAddressTag);
                Destination = obj.getString(mDestinationTag);
                NumberOfCustomers = obj.getInt(mNumberOfCustomersTag);
                DispatchAt = obj.getString(mDispatchAtTag);
                PickedUpAt = obj.getString(mPickedUpAtTag);
                DropOffAt = obj.getString(mDropOffAtTag);
                RideTime = obj.getString(mRideTimeTag);
                Remark = obj.getString(mRemarkTag);
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

package com.solteno.responses;

import org.json.JSONObject;

/**
 * How an order that ended without a ride was closed, read from the object under "d". The type
 * stays null when the reply could not be read.
 */
public class GetCanceledTargetStatusResponse extends TaxiMessageResponse
{
    private static final String mTargetCancelTypeTag = "TargetCancelType";

    public enum CancelType { Preop, Handled, NoCustomerWithPhoneNumber, Unhandled, Cancel }

    public CancelType TargetCancelType;

    public GetCanceledTargetStatusResponse() {
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0)
        {
            // A missing object or a name outside the enum marks the reply unreadable.
            try {
                TargetCancelType = CancelType.valueOf(obj.getJSONObject("d").getString(mTargetCancelTypeTag));
            } catch (Exception e) {
                response = 3;
            }
        }
    }
}

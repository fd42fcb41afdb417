/*
 * Extends login reply parsing with a cancel-order status. The login fields are read first, and
 * CancelOrderStatus is read only when that parsing leaves the response code at 0. Any failure
 * along the way sets the response code to 3.
 */
package com.solteno.responses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelOrderResponse extends LoginResponse
{
    private static final String TAG = "CancelOrderResponse";

    public static final int TARGET_STATUS_CAN      = 0;
    public static final int TARGET_STATUS_ERROR    = 1;
    public static final int TARGET_STATUS_OTHER_PARSE_ERROR = 2;
    public static final int TARGET_STATUS_LOGIN_ERROR = 3;

    private static final String mCancelOrderStatusTag = "CancelOrderStatus";

    /**
     * Holds the server's CancelOrderStatus integer and stays 0 until it is parsed.
     */
    private int cancelOrderStatus;


    public CancelOrderResponse() {
    }

    public int getCancelOrderStatus()
    {
        return cancelOrderStatus;
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        // A reply without LoginStatus already fails in the parent, so the cancel status is read
        // only from replies that passed login parsing.
        if (response == 0)
        {

            if (obj.has(mCancelOrderStatusTag)) {
                try {
                    cancelOrderStatus = obj.getInt(mCancelOrderStatusTag);
                } catch (JSONException e) {
                    response = 3;
                }
            }
            else
            {
                response = 3;
            }

        }
        else
            response = 3;
    }

    @Override
    public void fromJsonArray(JSONArray obj) {

        super.fromJsonArray(obj);

        if (response == 0)
        {
            try
            {
                // An array reply carries no cancel status, so it is recorded as
                // TARGET_STATUS_ERROR.
                cancelOrderStatus = TARGET_STATUS_ERROR;
            }
            catch (Exception e) {
                response = 3;
            }
        }
        else
            response = 3;
    }
}

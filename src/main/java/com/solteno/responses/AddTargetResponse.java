package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order reply. TargetStatus: 0 accepted, 1 refused (an order is already running, or bad data);
 * -1 when the reply could not be read. IdTarget is the new order's id.
 */
public class AddTargetResponse extends LoginResponse
{
    private static final String mTargetStatusTag = "TargetStatus";
    private static final String mIdTargetTag = "IdTarget";

    private int targetStatus = -1;
    private int idTarget;

    public AddTargetResponse() {
    }

    public int getTargetStatus()
    {
        return targetStatus;
    }

    public int getIdTarget()
    {
        return idTarget;
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0)
        {
            try {
                targetStatus = obj.getInt(mTargetStatusTag);
                idTarget = obj.getInt(mIdTargetTag);
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

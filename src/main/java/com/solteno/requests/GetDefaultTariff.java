/*
 * Sends an empty GetDefaultTariff request. Acting as its own reply type, it reads the start fee,
 * price per km and hourly waiting price from the object under "d" into the nested Tariff holder.
 * Array replies are not parsed.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the default tariff; the same class holds the reply, read from the object under "d".
 * Tariff stays all zero when the reply could not be read.
 */
public class GetDefaultTariff extends TaxiMessageResponse implements TaxiMessage
{
    private static final String mStartFeeTag = "StartFee";
    private static final String mPriceKmTag = "PriceKm";
    private static final String mWaitTimeHourTag = "WaitTimeHour";

    public static class Tariff
    {
        public double startFee;
        public double priceKm;
        public double waitTimeHour;
    }

    /**
     * The field shares the nested class's name. In the methods below, Tariff.startFee resolves to
     * this field because Java prefers a variable over a type name.
     */
    public Tariff Tariff = new Tariff();

    @Override
    public String getType(boolean state)
    {
        return "GetDefaultTariff";
    }

    @Override
    public String toJson() throws JSONException
    {
        return new JSONObject().toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        GetDefaultTariff res = new GetDefaultTariff();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        return null;
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        // Reading starts only when the base fromJson left response at 0.
        if (response == 0)
        {
            try {
                JSONObject d = obj.getJSONObject("d");
                // Keys are read in this order, and the first missing one stops the reading and
                // sets response to 3.
                Tariff.startFee = d.getDouble(mStartFeeTag);
                Tariff.priceKm = d.getDouble(mPriceKmTag);
                Tariff.waitTimeHour = d.getDouble(mWaitTimeHourTag);
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

package com.solteno.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default tariff of the company behind the current Ekstra server, from a GetCompanyDefaultTariff
 * reply.
 */
public class CompanyTariff {
    public double PriceKm;
    public double StartFee;

    public CompanyTariff(JSONObject json) throws JSONException {
        this.PriceKm = json.getDouble("PriceKm");
        this.StartFee = json.getDouble("StartFee");
    }

    @Override
    public String toString() {
        return "CompanyTariff{PriceKm=" + PriceKm + ", StartFee=" + StartFee + "}";
    }
}

package com.solteno.util;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server of the Ekstra mode, from a GetAlternateConnections reply. It serves the area between
 * MinLat/MaxLat and MinLon/MaxLon; ConnectionUrl is the bare host.
 */
public class AlternateHost {
    public int IdAlternateHost;
    public String ConnectionUrl;
    public boolean IsEnabled;
    public double MinLat;
    public double MaxLat;
    public double MinLon;
    public double MaxLon;

    public AlternateHost(JSONObject json) throws JSONException {
        this.IdAlternateHost = json.getInt("IdAlternateHost");
        this.ConnectionUrl = json.getString("ConnectionUrl");
        this.IsEnabled = json.getBoolean("IsEnabled");
        this.MinLat = json.getDouble("MinLat");
        this.MaxLat = json.getDouble("MaxLat");
        this.MinLon = json.getDouble("MinLon");
        this.MaxLon = json.getDouble("MaxLon");
    }

    public boolean isLocationInRange(Location location) {
        return location.getLatitude() >= MinLat && location.getLatitude() <= MaxLat
                && location.getLongitude() >= MinLon && location.getLongitude() <= MaxLon;
    }
}

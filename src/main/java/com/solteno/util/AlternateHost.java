package com.solteno.util;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server of the Ekstra mode, from a GetAlternateConnections reply. It serves the circle of Radius
 * metres around Lat/Lon; ConnectionUrl is the bare host.
 */
public class AlternateHost {
    public int IdAlternateHost;
    public String ConnectionUrl;
    public boolean IsEnabled;
    public double Lat;
    public double Lon;
    public double Radius;

    public AlternateHost(JSONObject json) throws JSONException {
        this.IdAlternateHost = json.getInt("IdAlternateHost");
        this.ConnectionUrl = json.getString("ConnectionUrl");
        this.IsEnabled = json.getBoolean("IsEnabled");
        this.Lat = json.getDouble("Lat");
        this.Lon = json.getDouble("Lon");
        this.Radius = json.getDouble("Radius");
    }

    public boolean isLocationInRange(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(Lat, Lon, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= Radius;
    }
}

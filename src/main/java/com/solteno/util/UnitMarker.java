package com.solteno.util;

import org.osmdroid.util.GeoPoint;

/**
 * One taxi from a GetData reply, kept so the nearest units can be sorted and drawn. Units of the
 * main host keep AlternateHostId 0.
 */
public class UnitMarker {
    public GeoPoint Location;
    public String UnitId;
    public String Imsi;
    public String CarPlate;
    public int Status;
    public int AlternateHostId;

    public UnitMarker(GeoPoint location, String unitId, String imsi, String carPlate, int status) {
        this(location, unitId, imsi, carPlate, status, 0);
    }

    public UnitMarker(GeoPoint location, String unitId, String imsi, String carPlate, int status, int idAlternateHost) {
        this.Location = location;
        this.UnitId = unitId;
        this.Imsi = imsi;
        this.CarPlate = carPlate;
        this.Status = status;
        this.AlternateHostId = idAlternateHost;
    }
}

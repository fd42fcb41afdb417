/*
 * Serves as both the request and the reply for the unit map. toJson sends an empty object under
 * whichever type name the constructor chose, and each parse method makes a new GetData with that
 * same type and fills it. An array reply is spread into seven parallel arrays, where index i of
 * every array describes the i-th record. An object reply goes only through the base fromJson, so
 * the arrays stay null.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the units on the map; the same class holds the reply, one array slot per unit.
 * The type names the service method: GetData, or GetAllAvailableUnits / GetAdminData.
 */
public class GetData extends TaxiMessageResponse implements TaxiMessage
{
    private static final String mLatTag = "Lat";
    private static final String mLonTag = "Lon";
    private static final String mTitleTag = "Title";
    private static final String mImsiTag = "Imsi";
    private static final String mStatusTag = "Status";
    private static final String mIdAlternateHostTag = "IdAlternateHost";
    private static final String mBearingTag = "Bearing";

    /**
     * The default type name. The one-argument constructor overrides it, and the parse methods pass
     * it on.
     */
    private String mType = "GetData";

    private double[] lat;
    private double[] lon;
    private String[] title;
    private String[] imsi;
    private int[] status;
    private int[] idAlternateHost;
    private float[] bearing;

    public GetData()
    {
    }

    public GetData(String type)
    {
        mType = type;
    }

    /**
     * Positions in degrees.
     */
    public double[] getLat() { return lat; }
    public double[] getLon() { return lon; }
    /**
     * Unit ids.
     */
    public String[] getTitle() { return title; }
    public String[] getImsi() { return imsi; }
    /**
     * Unit status, -1 to 3.
     */
    public int[] getStatus() { return status; }
    public int[] getIdAlternateHost() { return idAlternateHost; }
    public float[] getBearing() { return bearing; }

    @Override
    public String getType(boolean state)
    {
        return mType;
    }

    @Override
    public String toJson() throws JSONException
    {
        return new JSONObject().toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        // Passing mType keeps the reply tagged with the same service name as the request.
        GetData res = new GetData(mType);
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        GetData res = new GetData(mType);
        res.fromJsonArray(arr);
        return res;
    }

    @Override
    public void fromJsonArray(JSONArray arr) {

        super.fromJsonArray(arr);

        // Records are read only when the base class accepted the array; otherwise all arrays stay
        // null.
        if (response == 0)
        {
            // Each array is sized to the record count, e.g. three records give arrays of length 3.
            lat = new double[arr.length()];
            lon = new double[arr.length()];
            title = new String[arr.length()];
            imsi = new String[arr.length()];
            status = new int[arr.length()];
            idAlternateHost = new int[arr.length()];
            bearing = new float[arr.length()];

            try {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject rec = arr.getJSONObject(i);
                    lat[i] = rec.getDouble(mLatTag);
                    lon[i] = rec.getDouble(mLonTag);
                    title[i] = rec.getString(mTitleTag);
                    imsi[i] = rec.getString(mImsiTag);
                    status[i] = rec.getInt(mStatusTag);
                    idAlternateHost[i] = rec.getInt(mIdAlternateHostTag);
                    // Read as a double and narrowed to float.
                    bearing[i] = (float) rec.getDouble(mBearingTag);
                }
            } catch (JSONException e) {
                // The arrays stay allocated, holding the slots filled before the failing record.
                // For example, with three records and no Bearing in the second, slot 0 is
                // complete, slot 1 has everything but its bearing, and slot 2 holds zeros and
                // nulls.
                response = 3;
            }
        }
    }
}

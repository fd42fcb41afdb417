/*
 * Asks the GetInformationAboutUnit call about one unit id and also acts as the reply.
 * parseResponseFromJson makes a fresh instance with the same id and runs fromJson on it. fromJson
 * lets LoginResponse read its part first, then takes the unit code, driver name, plate, image and
 * rating from the top level of the object. Array replies yield null.
 */
package com.solteno.requests;

import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the driver and car of one unit; the same class holds the reply. Text fields may hold
 * "null" when the server has no value.
 */
public class GetInformationAboutUnit extends LoginResponse implements TaxiMessage
{
    private static final String mUnitIdTag = "unitId";

    private static final String mUnitCodeTag = "UnitCode";
    private static final String mDriverNameTag = "DriverName";
    private static final String mCarPlateTag = "CarPlate";
    private static final String mBase64EncodedImageTag = "Base64EncodedImage";
    private static final String mAverageRatingTag = "AverageRating";

    /**
     * Request side. Fixed at construction and copied into each reply object.
     */
    private String unitId;

    /**
     * Reply side. Null until fromJson succeeds.
     */
    private String unitCode;
    private String driverName;
    private String carPlate;
    private String base64EncodedImage;
    private double averageRating;

    public GetInformationAboutUnit(String unitId)
    {
        this.unitId = unitId;
    }

    public String getUnitCode() { return unitCode; }
    public String getDriverName() { return driverName; }
    public String getCarPlate() { return carPlate; }
    public String getBase64EncodedImage() { return base64EncodedImage; }
    /**
     * 0 when the unit has no rating yet.
     */
    public double getAverageRating() { return averageRating; }

    @Override
    public String getType(boolean state)
    {
        return "GetInformationAboutUnit";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        obj.put(mUnitIdTag, unitId);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        GetInformationAboutUnit res = new GetInformationAboutUnit(unitId);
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

        // LoginResponse reads its own fields and sets response first, and the unit fields are read
        // only when that leaves 0.
        super.fromJson(obj);

        if (response == 0)
        {
            try {
                // Read in this order. A missing key stops the reading, sets response to 3 and
                // leaves the later fields null or 0.
                unitCode = obj.getString(mUnitCodeTag);
                driverName = obj.getString(mDriverNameTag);
                carPlate = obj.getString(mCarPlateTag);
                // Kept as Base64 text, and decoding is left to the caller.
                base64EncodedImage = obj.getString(mBase64EncodedImageTag);
                averageRating = obj.getDouble(mAverageRatingTag);
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}

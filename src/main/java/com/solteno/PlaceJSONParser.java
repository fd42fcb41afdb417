package com.solteno;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the predictions of a Google Places autocomplete reply into maps with the keys place_id,
 * main_text, secondary_text and description.
 */
public class PlaceJSONParser {

    /**
     * Returns an empty list when the reply cannot be read.
     */
    public List<HashMap<String, String>> parse(JSONObject jObject) {
        List<HashMap<String, String>> places = new ArrayList<>();
        try {
            JSONArray jPredictions = jObject.getJSONArray("predictions");
            for (int i = 0; i < jPredictions.length(); i++) {
                places.add(getPlace(jPredictions.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            places.clear();
        }
        return places;
    }

    private HashMap<String, String> getPlace(JSONObject jPrediction) throws JSONException {
        HashMap<String, String> place = new HashMap<>();
        JSONObject jFormatting = jPrediction.optJSONObject("structured_formatting");

        place.put("place_id", jPrediction.getString("place_id"));
        place.put("description", jPrediction.optString("description"));
        place.put("main_text", jFormatting != null ? jFormatting.optString("main_text") : jPrediction.optString("description"));
        place.put("secondary_text", jFormatting != null ? jFormatting.optString("secondary_text") : "");
        return place;
    }
}

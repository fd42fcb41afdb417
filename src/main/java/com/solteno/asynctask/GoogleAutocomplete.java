/*
 * Fetches place suggestions for a typed query from the Google Places Autocomplete web service on a
 * background thread, then hands them back on the main thread. doInBackground builds the request
 * URL from the query, the app's default location, search radius and Maps key, and the device
 * language. It downloads the JSON body with downloadUrl and parses it with PlaceJSONParser into a
 * list of maps. onPostExecute then passes that list to the callback together with the request
 * number given at construction.
 */
package com.solteno.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.solteno.PlaceJSONParser;
import com.solteno.util.AppSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class GoogleAutocomplete extends AsyncTask<String, Void, List<HashMap<String, String>>> {
    private static final String TAG = "GoogleAutocomplete";
    private GoogleAutocompleteResult callback;
    /**
     * Passed back unchanged with the results, so a caller that starts several searches can tell
     * which one a result answers.
     */
    private int requestCount;
    public interface GoogleAutocompleteResult{
        void onResult(int requestCount, List<HashMap<String, String>> results);
    }

     public GoogleAutocomplete(GoogleAutocompleteResult callback, int requestCount){
         this.callback = callback;
         this.requestCount = requestCount;
     }
    @Override
    protected List<HashMap<String, String>> doInBackground(String... params) {
        String data = "";
        try {
            Log.d(TAG, "SearchActivity: GoogleMaps");
            String key = AppSettings.getGoogleMapsApiKey();

            String input = "";

            try {
                // Only the first parameter is used; encoding makes spaces and other reserved
                // characters safe in the query string.
                input = "input=" + URLEncoder.encode(params[0], "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            // Latitude and longitude are joined with a comma, e.g. 10.5 and 20.25 give
            // location=10.5,20.25.
            String location = "location=" + AppSettings.getDefaultLat() + "," + AppSettings.getDefaultLon();

            String radius = "radius=" + AppSettings.getGoogleSearchRadius();

            // Building the parameters to the web service
            String parameters = input + "&" + "&rankby=distance" + "&" + location + "&" + radius;

            // The language code, such as en, asks the service for suggestions in the device
            // language.
            parameters += "&language=" + Locale.getDefault().getLanguage();
            parameters += "&strictbounds";
            parameters += "&key=" + key;

            String output = "json";

            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/"
                    + output + "?" + parameters;

            // Keep the API key out of the log
            Log.d(TAG, url.replace("&key=" + key, "&key=***"));

            try {
                data = downloadUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // When downloadUrl returns an empty body or text that is not valid JSON, the JSONObject
        // constructor throws and list stays null, so the callback must accept null.
        List<HashMap<String, String>> list = null;
        PlaceJSONParser parser = new PlaceJSONParser();

        try {
            Log.d(TAG, data);
            JSONObject jObject = new JSONObject(data);
            list = parser.parse(jObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    @Override
    protected void onPostExecute(List<HashMap<String, String>> result) {
        super.onPostExecute(result);
        // Runs on the main thread, so the callback may update views directly.
        callback.onResult(requestCount, result);
    }

    /**
     * Reads the whole body into one string without line breaks, since readLine strips them. Any
     * error while connecting or reading is printed and an empty string returned; only closing the
     * stream in finally can throw out of here.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream is = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting to url
            urlConnection.connect(); // Reading data from url
            is = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = "";
            StringBuilder sb = new StringBuilder();
            // Reading data from buffered reader and put in string builder
            while ((line = br.readLine()) != null)
                sb.append(line);
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, so the stream and connection are released either
            // way.
            if (is != null)
                is.close();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return data;
    }
}

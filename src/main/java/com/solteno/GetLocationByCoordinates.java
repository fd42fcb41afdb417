/*
 * Turns a coordinate into a display address for one text view, trying sources in a fixed order.
 * getLocationByCoordinate sends a nearest-address request to the taxi server on the thread pool.
 * Its onPostExecute uses the first street returned, falls back to the Android Geocoder when that
 * street is empty and Android search is on, and hands off to the Google Geocoding web service on
 * the thread pool when the reply has no street array or fails. The text view's tag holds the task
 * of the newest lookup, and any reply whose task is no longer the tag is dropped. Every path that
 * is not dropped sets the text and then calls the callback with the same string.
 */
package com.solteno;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.solteno.requests.GetNearestAddress;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetNearestAddressResponseArray;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class GetLocationByCoordinates implements SendMessageTask.OnTaxiServiceResponseListener {
    private static String TAG = "GetLocationByCoords";

    private final Context context;

    private TextView addressTextView;

    private GetLocByCoordInterface callback;

    private SendMessageTask.OnTaxiServiceEkstraListener mEkstraListener;

    /**
     * Scratch state shared by the lookup methods; addressLine is reset at the start of each source
     * and holds the last string built.
     */
    private List<Address> addresses;

    private String addressLine;

    GetLocationByCoordinates(Context context, TextView tv, SendMessageTask.OnTaxiServiceEkstraListener listener, GetLocByCoordInterface callback) {
        this.context = context;
        this.addressTextView = tv;
        this.mEkstraListener = listener;
        this.callback = callback;
    }

    /**
     * Returns null without a lookup when Android search is off. Otherwise it asks the Geocoder for
     * one result and throws when there is none or when it lacks a usable house number and street,
     * so callers must catch.
     */
    private String androidAddress(Location location) throws Exception {
        if (!AppSettings.getUseAndroidSearch()) {
            return null;
        }

        addressLine = null;

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

        if (addresses.size() > 0) {
            //jer cemo u ovom slucaju koristiti geocoder i napraviti string sami
            String houseNumber = addresses.get(0).getFeatureName(); // street number
            String street = addresses.get(0).getThoroughfare(); // street name
            String zip = addresses.get(0).getPostalCode(); // postal code
            String locality = addresses.get(0).getLocality(); // locality

            // Needs both parts present and different from each other; otherwise it throws below.
            if (houseNumber != null && street != null && !houseNumber.isEmpty() && !street.isEmpty() && !houseNumber.equalsIgnoreCase(street)) {
                Log.d(TAG, "GetLocationByCoordinates: Geocoder");

                // A numeric street drops the street part. For example, feature "12", street "Main
                // St", zip "10000" and locality "Town" give "Main St 12, 10000 Town", while street
                // "7" gives "12, 10000 Town".
                if (houseNumber.equalsIgnoreCase(street) || tryParse(street)) {
                    addressLine = houseNumber + ", " + zip + " " + locality;
                } else {
                    addressLine = street + " " + houseNumber + ", " + zip + " " + locality;
                }

                return addressLine;
            } else {
                throw new Exception("Geocoder not specific enough");
            }
        } else {
            throw new Exception("Geocoder returned no addresses");
        }
    }

    /**
     * Blocking HTTP GET to the Google Geocoding JSON service with 5 s connect and read timeouts,
     * so it must run off the UI thread. Any exception, including one from the Android fallback,
     * ends in a null return.
     */
    private String reverseGeocodeUsingGoogleMap(Location location) {
        try {
            Log.d(TAG, "GetLocationByCoordinates: GoogleMaps");
            addressLine = null;

            String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&sensor=false";

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 8);
            String line;

            StringBuilder sb = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            rd.close();
            conn.disconnect();

            JSONObject jsonObject = new JSONObject(sb.toString());

            // Any status other than OK goes to the same fallback as an unusable result.
            String status = jsonObject.getString("status");

            if ("OK".equalsIgnoreCase(status)) {
                JSONArray array = (JSONArray) jsonObject.get("results");
                // An empty results array throws here, and the method then returns null.
                JSONObject firstResult = array.getJSONObject(0);

                if (firstResult.has("formatted_address")) {

                    if (firstResult.has("types")) {
                        // The types array is checked as its JSON text, so this is a substring
                        // match on street_address or route.
                        if (firstResult.getString("types").contains("street_address") || firstResult.getString("types").contains("route")) {
                            addressLine = firstResult.getString("formatted_address");
                            // Drops the last comma part, so "Main St 12, 10000 Town, Country"
                            // becomes "Main St 12, 10000 Town". A value with no comma makes
                            // lastIndexOf return -1, substring throws, and the method returns
                            // null.
                            addressLine = addressLine.substring(0, addressLine.lastIndexOf(","));
                        }
                    }

                }

                if (addressLine != null && !addressLine.isEmpty()) {
                    return addressLine;
                } else {
                    // With Android search off, the not-found text is returned as the address;
                    // otherwise the Geocoder result or its exception decides.
                    if (!AppSettings.getUseAndroidSearch()) {
                        addressLine = context.getResources().getString(R.string.no_address_found);

                        return addressLine;
                    } else {

                        return androidAddress(location);
                    }
                }
            } else {
                if (!AppSettings.getUseAndroidSearch()) {
                    addressLine = context.getResources().getString(R.string.no_address_found);

                    return addressLine;
                } else {

                    return androidAddress(location);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * The Google lookup is network I/O, so it runs on the thread pool; its one answer goes to the
     * text view and the callback unless a newer lookup for the same field has overtaken it.
     */
    private void showGoogleAddress(final Location location, final Object lookup) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final String found = reverseGeocodeUsingGoogleMap(location);
            // Back on the UI thread; setText and the callback receive null when the lookup failed.
            addressTextView.post(() -> {
                if (addressTextView.getTag() != lookup) return;
                addressTextView.setText(found);
                callback.onLocationFound(found);
            });
        });
    }

    /**
     * True only when the whole string parses as an int: "7" passes, but "7a" and "99999999999" do
     * not.
     */
    private boolean tryParse(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The server request runs on the thread pool. Fallbacks run in onPostExecute, the Google lookup
     * on the thread pool.
     */
    void getLocationByCoordinate(Location location) {
        // Building the callbacks
        SendMessageTask task = new SendMessageTask(this, mEkstraListener, context) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.d(GetLocationByCoordinates.TAG, "getLocationByCoordinate onPreExecute()");
            }

            @Override
            protected TaxiMessageResponse doInBackground(TaxiMessage... request) {
                return super.doInBackground(request);
            }

            @Override
            protected void onPostExecute(TaxiMessageResponse result) {
                // super runs before the staleness check, so it sees every reply, dropped or not.
                super.onPostExecute(result);
                Log.d(GetLocationByCoordinates.TAG, "getLocationByCoordinate onPostExecute()");
                // Lookups run side by side: a reply overtaken by a newer lookup for the same field is dropped
                if (addressTextView.getTag() != this) return;
                try {
                    // A reply of another type, or an empty street array, throws and is handled by
                    // the catch below like a missing street.
                    if (result != null && ((GetNearestAddressResponseArray) result).getStreet() != null) {
                        addressLine = ((GetNearestAddressResponseArray) result).getStreet()[0];

                        // Only the first street is used; a null or empty one takes the not-found
                        // or Geocoder path.
                        if (addressLine != null && !addressLine.isEmpty()) {
                            addressTextView.setText(addressLine);
                            callback.onLocationFound(addressLine);
                        } else {
                            // Address was not found
                            if (!AppSettings.getUseAndroidSearch()) {
                                addressLine = context.getResources().getString(R.string.no_address_found);
                                addressTextView.setText(addressLine);
                                callback.onLocationFound(addressLine);
                            } else {
                                // Runs the Geocoder here on the UI thread; any exception from it
                                // ends in the not-found text.
                                try {
                                    addressLine = androidAddress(location);
                                    addressTextView.setText(addressLine);
                                    callback.onLocationFound(addressLine);
                                } catch (Exception e) {
                                    addressTextView.setText(context.getResources().getString(R.string.no_address_found));
                                    callback.onLocationFound(context.getResources().getString(R.string.no_address_found));
                                }
                            }
                        }
                    } else {
                        // With no reply or no street array, Google is tried if enabled; otherwise
                        // the not-found text is shown. The task itself is passed as the token that
                        // showGoogleAddress compares with the tag.
                        if (AppSettings.getUseGoogleSearch()) {
                            showGoogleAddress(location, this);
                        } else {
                            addressTextView.setText(context.getResources().getString(R.string.no_address_found));
                            callback.onLocationFound(context.getResources().getString(R.string.no_address_found));
                        }
                    }
                } catch (Exception ex) {
                    // Address was not found
                    ex.printStackTrace();

                    if (AppSettings.getUseGoogleSearch()) {
                        showGoogleAddress(location, this);
                    } else {
                        addressTextView.setText(context.getResources().getString(R.string.no_address_found));
                        callback.onLocationFound(context.getResources().getString(R.string.no_address_found));
                    }
                }
            }
        };

        GetNearestAddress getNearestAddress = new GetNearestAddress();
        getNearestAddress.setLat(location.getLatitude());
        getNearestAddress.setLon(location.getLongitude());

        // Execute
        addressTextView.setTag(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getNearestAddress);
    }

    /**
     * Left empty because replies are handled in onPostExecute of the task built above.
     */
    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {

    }

    /**
     * Receives the final address string, the not-found text, or null from a failed Google lookup.
     */
    public interface GetLocByCoordInterface {
        void onLocationFound(String locationString);
    }
}

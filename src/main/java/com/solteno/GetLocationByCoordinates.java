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

/**
 * Turns coordinates into an address line. It asks the taxi server first, then the Google geocoding
 * API or the platform Geocoder depending on AppSettings, and finally falls back to the
 * no_address_found string. The text view and the callback always get the same string.
 */
class GetLocationByCoordinates implements SendMessageTask.OnTaxiServiceResponseListener {
    private static String TAG = "GetLocationByCoords";

    private final Context context;

    private TextView addressTextView;

    private GetLocByCoordInterface callback;

    private SendMessageTask.OnTaxiServiceEkstraListener mEkstraListener;

    private List<Address> addresses;

    private String cityName;

    GetLocationByCoordinates(Context context, TextView tv, SendMessageTask.OnTaxiServiceEkstraListener listener, GetLocByCoordInterface callback) {
        this.context = context;
        this.addressTextView = tv;
        this.mEkstraListener = listener;
        this.callback = callback;
    }

    /**
     * Returns null when Android search is off. Throws when the Geocoder finds nothing or lacks a
     * house number or street name; callers catch this.
     */
    private String androidAddress(Location location) throws Exception {
        if (!AppSettings.getUseAndroidSearch()) {
            return null;
        }

        // Reset so that a name from an earlier lookup is not returned.
        cityName = null;

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        // At most one result. Geocoder does blocking I/O here.
        addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

        if (addresses.size() > 0) {
            //jer cemo u ovom slucaju koristiti geocoder i napraviti string sami
            String city = addresses.get(0).getFeatureName(); // street number
            String address = addresses.get(0).getThoroughfare(); // street name
            String zip = addresses.get(0).getPostalCode(); // postal code
            String state = addresses.get(0).getLocality(); // locality

            // Both house number and street name must be present, non-empty and different.
            if (city != null && address != null && !city.isEmpty() && !address.isEmpty() && !city.equalsIgnoreCase(address)) {
                Log.d(TAG, "GetLocationByCoordinates: Geocoder");

                // A purely numeric street name is dropped. Otherwise the result looks like "Main
                // Street 15, 10000 Springfield".
                if (city.equalsIgnoreCase(address) || tryParse(address)) {
                    cityName = city + ", " + zip + " " + state;
                } else {
                    cityName = address + " " + city + ", " + zip + " " + state;
                }

                return cityName;
            } else {
                throw new Exception("Geocoder not specific enough");
            }
        } else {
            throw new Exception("Geocoder returned no addresses");
        }
    }

    /**
     * Any network, parsing or indexing failure is printed and yields null. Connect and read each
     * time out after 5 s.
     */
    private String reverseGeocodeUsingGoogleMap(Location location) {
        try {
            Log.d(TAG, "GetLocationByCoordinates: GoogleMaps");
            // Reset so that a name from an earlier lookup is not returned.
            cityName = null;

            String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&sensor=false";

            URL url2 = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 8);
            String result;

            StringBuilder sb = new StringBuilder();
            while ((result = rd.readLine()) != null) {
                sb.append(result);
                sb.append("\n");
            }
            rd.close();
            conn.disconnect();

            JSONObject jsonObject = new JSONObject(sb.toString());

            String status = jsonObject.getString("status");

            if ("OK".equalsIgnoreCase(status)) {
                JSONArray array = (JSONArray) jsonObject.get("results");
                JSONObject route = array.getJSONObject(0);

                // Only the first result is considered, and only when it is a street address or
                // route.
                if (route.has("formatted_address")) {

                    if (route.has("types")) {
                        if (route.getString("types").contains("street_address") || route.getString("types").contains("route")) {
                            cityName = route.getString("formatted_address");
                            // Cuts the last comma-separated part: "Main Street 15, 10000
                            // Springfield, Country" becomes "Main Street 15, 10000 Springfield".
                            // An address with no comma throws here and ends in null.
                            cityName = cityName.substring(0, cityName.lastIndexOf(","));
                        }
                    }

                }

                if (cityName != null && !cityName.isEmpty()) {
                    return cityName;
                } else {
                    if (!AppSettings.getUseAndroidSearch()) {
                        cityName = context.getResources().getString(R.string.no_address_found);

                        return cityName;
                    } else {

                        return androidAddress(location);
                    }
                }
            } else {
                if (!AppSettings.getUseAndroidSearch()) {
                    cityName = context.getResources().getString(R.string.no_address_found);

                    return cityName;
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
            addressTextView.post(() -> {
                if (addressTextView.getTag() != lookup) return;
                addressTextView.setText(found);
                callback.onLocationFound(found);
            });
        });
    }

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
    void getLocationByCoordinate(Location l) {
        final Location location = l;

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
                super.onPostExecute(result);
                Log.d(GetLocationByCoordinates.TAG, "getLocationByCoordinate onPostExecute()");
                // Lookups run side by side: a reply overtaken by a newer lookup for the same field is dropped
                if (addressTextView.getTag() != this) return;
                try {
                    // A response of another type, or an empty street array, throws and lands in
                    // the catch below. That catch falls back to the Google lookup or the not-found
                    // text.
                    if (result != null && ((GetNearestAddressResponseArray) result).getStreet() != null) {
                        cityName = ((GetNearestAddressResponseArray) result).getStreet()[0];

                        if (cityName != null && !cityName.isEmpty()) {
                            addressTextView.setText(cityName);
                            callback.onLocationFound(cityName);
                        } else {
                            // Address was not found
                            if (!AppSettings.getUseAndroidSearch()) {
                                cityName = context.getResources().getString(R.string.no_address_found);
                                addressTextView.setText(cityName);
                                callback.onLocationFound(cityName);
                            } else {
                                try {
                                    cityName = androidAddress(location);
                                    addressTextView.setText(cityName);
                                    callback.onLocationFound(cityName);
                                } catch (Exception e) {
                                    addressTextView.setText(context.getResources().getString(R.string.no_address_found));
                                    callback.onLocationFound(context.getResources().getString(R.string.no_address_found));
                                }
                            }
                        }
                    } else {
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

        // The request carries only the coordinates.
        GetNearestAddress getNearestAddress = new GetNearestAddress();
        getNearestAddress.setLat(location.getLatitude());
        getNearestAddress.setLon(location.getLongitude());

        // Execute
        addressTextView.setTag(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getNearestAddress);
    }

    /**
     * Results are handled in onPostExecute, so nothing is needed here.
     */
    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {

    }

    public interface GetLocByCoordInterface {
        void onLocationFound(String locationString);
    }
}

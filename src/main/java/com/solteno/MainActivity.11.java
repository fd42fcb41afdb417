package com.solteno;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import com.solteno.activity.ActivityConnected;
import com.solteno.activity.ActivityPayment;
import com.solteno.activity.RateRideActivity;
import com.solteno.model.Model;
import com.solteno.permission.Permission;
import com.solteno.requests.AddAppUserLocallyForEkstra;
import com.solteno.requests.GetData;
import com.solteno.requests.GetDriverImage;
import com.solteno.requests.RequestCategories;
import com.solteno.responses.GetDriverImageResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AlternateHost;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.solteno.util.CompanyTariff;
import com.galdavex.netcab.R;
import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener, View.OnClickListener, GPSTracker.OnGPSTracker, SendMessageTask.OnTaxiServiceEkstraListener, FusedLocationTracker.FusedLocationTrackerInterface {

    Location lastUpdatedLocation;
    Location myTrueLocation = null;
    MapView mMapView = null;
    View view;
    Location tmpLocation;
    Location location;
    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay;
    ArrayList<OverlayItem> items;
    ImageView ivDriverImage;
    GeoPoint gPt;
    boolean locateMe = true;
    private double latitude = 0, longitude = 0;
    private TextView tvCenter;
    volatile boolean shouldUpdateTimeThreadRun = true;
    volatile boolean canUpdateLocationByTime = false;
    double distanceMovedFromLastLocationUpdate = 0;
    double distanceMovedUpdateThreshold = 20;
    private CompanyTariff companyTariff;
    Permission permission = new Permission(this);
    private AndroidId androidId;
    View locateMeButton;
    private boolean driverImageSet;
    public static String Driver;
    public static String UnitId;
    public static boolean alertOnRateRide;
    public static int idTarget;
    private String carPlate;
    private String unitId;

    public static boolean mapHasMoved = false;

    private boolean didntGetTaxiClicked = false;
    private boolean dontRefreshAfterScroll = false;

    private String searchAddress;
    private ItemizedIconOverlay.OnItemGestureListener<OverlayItem> markerListener;

    private void openRateRideDialog(String forcedUrl) {

        // alertOnRateRide is static, so this guard holds across activity instances. It is set at
        // the end of this method, so the screen opens at most once until the flag is cleared.
        if (alertOnRateRide || didntGetTaxiClicked) return;

        String DeviceId = androidId.getAndroidId();
        Intent intent;      // open rating view
        int reqCode;
        // The two request codes, 5 for rating and 13 for payment, tell the two results apart when
        // they come back.
        if (!AppSettings.getEstimatedPriceShownAfterRide()) {
            intent = new Intent(this, RateRideActivity.class);
            reqCode = 5;
        } else {     // open payment view
            intent = new Intent(this, ActivityPayment.class);
            reqCode = 13;
        }
        intent.putExtra("DeviceId", DeviceId);
        intent.putExtra("IdTarget", idTarget);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("loginactive", Settings.getInstance(getApplicationContext()).getLoginActive());
        intent.putExtra("DriverName", Driver);
        intent.putExtra("UnitId", UnitId);

        if (Settings.getInstance(getApplicationContext()).getLoginActive()) {
            intent.putExtra("maintosearch", true);
        } else {
            intent.putExtra("maintosearch", false);
        }
        // A host name is wrapped in the https scheme and the service path. A null host stays null.
        intent.putExtra("forcedConnectionUrl", forcedUrl != null ? "https://" + forcedUrl + "/NetCabAppServer.asmx/" : null);
        startActivityForResult(intent, reqCode);

        alertOnRateRide = true;
    }

    /**
     * Callback from GPSTracker class,
     * invoked after GPS location is retrieved.
     *
     * @param newThread true to take the GPS coordinates, otherwise the network coordinates may be used
     */
    @Override
    public void onGPSReceived(boolean newThread) {
        // Without fine-location permission, no coordinate, marker or map centre changes.
        if (!permission.checkFineLocationPermission())
            return;

        if (newThread) {
            // use the GPS coordinates
            latitude = GPSCoordinates.getGpsLat();
            longitude = GPSCoordinates.getGpsLon();
        } else {
            // fall back to the network location if there has been no GPS fix for a minute
            if (System.currentTimeMillis() > GPSCoordinates.getGpsTime() + 60000L && GPSCoordinates.getNetworkLat() != 0 && GPSCoordinates.getNetworkLon() != 0) {
                latitude = GPSCoordinates.getNetworkLat();
                longitude = GPSCoordinates.getNetworkLon();
            }
        }

        myTrueLocation = new Location("myTrueLocation1x33");
        myTrueLocation.setLatitude(latitude);
        myTrueLocation.setLongitude(longitude);

        Log.d("onGPSReceived", latitude + ", " + longitude + ", " + newThread);

        Location tmpcenter = new Location("tmpcenter");
        tmpcenter.setLatitude(latitude);
        tmpcenter.setLongitude(longitude);

        // distanceTo() gives metres. The first fix always gives 0, so the first update can only
        // happen through canUpdateLocationByTime.
        if (lastUpdatedLocation != null)
            distanceMovedFromLastLocationUpdate = lastUpdatedLocation.distanceTo(tmpcenter);
        else
            distanceMovedFromLastLocationUpdate = 0;

        // The update runs on the timer flag or on a move of at least 20 m. lastUpdatedLocation
        // only advances when an update runs, so small moves add up: three 8 m steps give 24 m and
        // trigger it.
        if (shouldUpdateTimeThreadRun && (canUpdateLocationByTime || distanceMovedFromLastLocationUpdate >= distanceMovedUpdateThreshold)) {
            Log.d("onGPSReceived", "started canUpdate: " + canUpdateLocationByTime + ", distanceMoved: " + distanceMovedFromLastLocationUpdate + ", " + latitude + ", " + longitude);
            locationUpdate();
            lastUpdatedLocation = tmpcenter;
            canUpdateLocationByTime = false;
            dontRefreshAfterScroll = false;
        } else {
            Log.d("onGPSReceived", "cancelled shouldRun: " + shouldUpdateTimeThreadRun + ", canUpdate: " + canUpdateLocationByTime + ", distanceMoved: " + distanceMovedFromLastLocationUpdate);
        }

        // locationUpdate() sets the static mapHasMoved to true, so once one update has been
        // accepted this block stops marking and recentering on every fix. The flag is static and
        // is shared by every instance of this activity.
        if (!mapHasMoved) {
            markMyLocation();
            dynamicCenterMap(new GeoPoint(latitude, longitude));
        }
    }

    /*
     * Updates the location and recenters the map on it.
     */
    private void locationUpdate() {
        tmpLocation = new Location("tmp");
        tmpLocation.setLatitude(latitude);
        tmpLocation.setLongitude(longitude);

        locateMeButton.setVisibility(View.VISIBLE);

        // getting map center
        if (!mapHasMoved) {
            Log.d("Location", "Location update: map moved");
            mapHasMoved = true;
            // mapHasMoved is set before the distance check. This block therefore runs at most once
            // while the flag stays true, even when the centre is within 20 m and nothing is
            // recentered.
            IGeoPoint mCenter = mMapView.getMapCenter();
            Location tmpCentre = new Location("tmpcenter");
            tmpCentre.setLatitude(mCenter.getLatitude());
            tmpCentre.setLongitude(mCenter.getLongitude());
            float distance = tmpCentre.distanceTo(tmpLocation);

            // Recenter only when the map centre and the location are at least 20 m apart.
            if (distance >= 20) {
                Log.d("Location", "Location updated");
                if (myTrueLocation != null)
                    markMyLocation();
                locateMe = false;

                tvCenter.setText(R.string.searching_address);
                AutoCompleteTextView acAddress = findViewById(R.id.acAddress);
                // The layout may lack this field, so it is only filled when present.
                if (acAddress != null)
                    acAddress.setText(searchAddress);

                gPt = new GeoPoint(tmpLocation.getLatitude(), tmpLocation.getLongitude());
                dynamicCenterMap(gPt);
                FillLocationFromLatLng();
            }
        }
    }

    private void onGetDriverImage(String unitId) {
        try {
            // driverImageSet becomes true only when the bytes decode to a bitmap. A failed or
            // empty response leaves it false, so the next call asks again.
            if (!driverImageSet) {
                final MainActivity ac = this;
                SendMessageTask task = new SendMessageTask((data, response) -> {
                    if (response instanceof GetDriverImageResponse) {
                        GetDriverImageResponse imageResponse = (GetDriverImageResponse) response;
                        // Flag 0 is Base64.DEFAULT. decodeByteArray returns null for data it
                        // cannot decode.
                        byte[] decodedBytes = Base64.decode(imageResponse.getBase64Image(), 0);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                        if (bitmap != null) {
                            ac.ivDriverImage.setImageBitmap(bitmap);
                            driverImageSet = true;
                        }
                    }
                }, getApplicationContext());

                GetDriverImage driverImage = new GetDriverImage();
                driverImage.setUnitId(unitId);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, driverImage);
            }
        } catch (Exception e) {
            // Failures are only logged, and the image view keeps what it showed before.
            e.printStackTrace();
        }
    }

    /*
     * request Fleet Categories
     */
    public void requestCategories() {
        SendMessageTask task = new SendMessageTask(this, getApplicationContext());
        RequestCategories requestCategories = new RequestCategories();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestCategories);
    }

    @Override
    public void onAlternateHostsFilled(ArrayList<AlternateHost> alternateHosts) {
        Log.d("MainActivity", "onAlternateHostsFilled " + alternateHosts.size());
        Model.alternateHosts = alternateHosts;
        drawAlternateHostsCircles();
    }

    private void drawAlternateHostsCircles() {
    }

    @Override
    public void onAlternateHostChanged() {

        // register the user with the new host when Ekstra mode is enabled
        SendMessageTask task = new SendMessageTask(this, getApplicationContext());
        Settings settings = Settings.getInstance(this);
        String deviceId = "";

        //when ekstra mode is enabled it is important to check for email parameter sent to the server as well
        if (permission.checkReadPhoneStatePermission())
            deviceId = androidId.getAndroidId();

        // Registration needs a non-empty device id or a non-empty email. Without read-phone-state
        // permission the id stays empty, so the email alone must be set.
        if (deviceId.compareTo("") != 0 || settings.getEmail().compareTo("") != 0) {
            if (AppSettings.getEnableEkstraMode()) {
                AddAppUserLocallyForEkstra addAppUser = new AddAppUserLocallyForEkstra();
                addAppUser.setName(settings.getName())
                        .setSurname(settings.getSurname())
                        .setPhone(settings.getMobile())
                        .setEmail(settings.getEmail())
                        .setPassword(settings.getPassword())
                        .setDeviceToken("")
                        .setDeviceType("android")
                        .setImei(deviceId)
                        .setEkstraIdAppUser(settings.getEkstraIdAppUser());

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addAppUser);
            }
        }

        // to load taxi locations on a map
        onGetData();
    }

    @Override
    public void onPriceListUpdated(CompanyTariff companyTariff) {
        Log.d("onPriceListUpdated", companyTariff.toString());
        this.companyTariff = companyTariff;
    }

    private void cancelTaxiWithCustomer() {

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }


    private class GetCentralLocation extends AsyncTask<Void, Integer, Void> {

        double latitudeCenter = 0, longitudeCenter = 0;

        @Override
        protected void onPreExecute() {
            Log.d("MainActivity", "onPreExecute() GetCentralLocation");

            // This runs on the UI thread before doInBackground, so the map centre is read from the
            // view there and only the coordinates are used in the background.
            IGeoPoint mCenter = mMapView.getMapCenter();
            latitudeCenter = mCenter.getLatitude();
            longitudeCenter = mCenter.getLongitude();
            // This overwrites the activity's latitude and longitude with the map centre. In
            // onGPSReceived, a fix that takes neither branch then reuses these centre values as
            // the user's position.
            latitude = latitudeCenter;
            longitude = longitudeCenter;
            SendMessageTask.locationLat = latitude;
            SendMessageTask.locationLon = longitude;
            Log.d("GetCentralLocation", "la " + latitude + " lo " + longitude);
            tvCenter.setText(R.string.searching_address);
        }

        @Override
        protected Void doInBackground(Void... params) {

            Log.d("MainActivity", "doInBackground() GetCentralLocation");
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            FillLocationFromMapCenter(location);

            return null;
        }
    }

    private class DrawMapMarkers extends AsyncTask<TaxiMessageResponse, Void, Void> {

        ArrayList<OverlayItem> itemsTmp = new ArrayList<>();

        @Override
        protected Void doInBackground(TaxiMessageResponse... params) {
            // The lat array sets the count. getLon, getTitle, getImsi, getStatus and getBearing
            // must have at least this many entries.
            int limit = ((GetData) params[0]).getLat().length;

            for (int i = 0; i < limit; i++) {
                Double lat = ((GetData) params[0]).getLat()[i];
                Double lon = ((GetData) params[0]).getLon()[i];
                Drawable icon;
                // carPlate is reset for every marker.
                carPlate = "null";
                unitId = ((GetData) params[0]).getTitle()[i];

                // The static UnitId takes only the first unit seen while it is null. Later markers
                // do not replace it.
                if (UnitId == null)
                    UnitId = unitId;

                String imsi = ((GetData) params[0]).getImsi()[i];
                if (AppSettings.getEnableAdminMode()) {

                    LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = mInflater.inflate(R.layout.my_customtoast_driver_id, findViewById(R.id.framelayoutMap), false);

                    TextView tv_taxi_unit_id = view.findViewById(R.id.taxiCenter);
                    tv_taxi_unit_id.setBackgroundColor(Color.parseColor(AppSettings.getMainColor()));

                    // 0 labels the marker with the unit id and 1 with the imsi. Any other value
                    // leaves the label empty. The strings "Unknown" and "null" mean no value.
                    switch (getResources().getInteger(R.integer.admin_unit_display_type)) {
                        case 0:
                            if (!unitId.equals("Unknown") && !unitId.equals("null")) {
                                tv_taxi_unit_id.setText(unitId);
                            } else {
                                tv_taxi_unit_id.setText(getString(R.string.taxi));
                            }
                            break;
                        case 1:
                            if (!imsi.equals("Unknown") && !imsi.equals("null")) {
                                tv_taxi_unit_id.setText(imsi);
                            } else {
                                tv_taxi_unit_id.setText(getString(R.string.taxi));
                            }
                            break;
                    }

                    // Status -1 is yellow with black text, 0 and 1 are green, 2 is red and 3 is
                    // blue. Any other status keeps the main colour set above.
                    switch (((GetData) params[0]).getStatus()[i]) {
                        case -1:
                            tv_taxi_unit_id.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.yellow));
                            tv_taxi_unit_id.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                            break;
                        case 0:
                            tv_taxi_unit_id.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
                            break;
                        case 1:
                            tv_taxi_unit_id.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
                            break;
                        case 2:
                            tv_taxi_unit_id.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                            break;
                        case 3:
                            tv_taxi_unit_id.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
                            break;
                    }

                    gPt = new GeoPoint(lat, lon);
                    OverlayItem here = new OverlayItem("Here", "Current Position", gPt);

                    BitmapDrawable bd = new BitmapDrawable(getResources(), createDrawableFromView(MainActivity.this, view));

                    here.setMarker(bd);
                    itemsTmp.add(here);

                } else {
                    gPt = new GeoPoint(lat, lon);
                    OverlayItem here = new OverlayItem("CarMarker", unitId, gPt);
                    //noinspection ConstantConditions
                    if (getResources().getBoolean(R.bool.enable_unit_display)) {
                        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = mInflater.inflate(R.layout.my_customtoast_driver_id, findViewById(R.id.framelayoutMap), false);

                        TextView tv_taxi_unit_id = view.findViewById(R.id.taxiCenter);
                        tv_taxi_unit_id.setText(unitId);
                        tv_taxi_unit_id.setBackgroundColor(Color.parseColor(AppSettings.getMainColor()));

                        switch (AppSettings.getMarkerDisplayType()) {
                            case 0:
                                //use default taxi icon
                                icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_taxi_marker_48dp);
                                break;
                            case 1:
                                // use unit ID
                                icon = new BitmapDrawable(getResources(), createDrawableFromView(MainActivity.this, view));
                                break;
                            case 2:
                                // use taxi icon which rotates according to heading
                                icon = new BitmapDrawable(getResources(), createDrawableFromView(MainActivity.this, view, ((GetData) params[0]).getBearing()[i]));
                                break;
                            default:
                                icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_taxi_marker_48dp);
                                break;
                        }

                    } else {
                        // The item is still added to the list; only its marker is invisible.
                        icon = new ColorDrawable(Color.TRANSPARENT); // don't display anything
                    }
                    here.setMarker(icon);
                    if (AppSettings.getEnableEkstraMode()) {
                        // In Ekstra mode the marker is anchored at its centre rather than the
                        // default hotspot.
                        here.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    }
                    itemsTmp.add(here);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            items = itemsTmp;
            // Remove the previous overlay before adding the new one, so markers from earlier
            // refreshes do not stack up.
            mMapView.getOverlays().remove(taxiLocationsOverlay);
            taxiLocationsOverlay = new ItemizedIconOverlay<>(MainActivity.this, itemsTmp, markerListener);
            mMapView.getOverlays().add(taxiLocationsOverlay);

            mMapView.postInvalidate();
            // Nearest-taxi times are refreshed only after the new markers are in place.
            if (AppSettings.getEnableNearestTaxiTimeDisplay()) {
                refreshNearestTaxiTime();
                onGetNearestTaxiTime();
            }
        }
    }

}

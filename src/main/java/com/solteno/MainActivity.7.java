package com.solteno;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solteno.activity.ActivityConnected;
import com.solteno.dialogs.HapticDialog;
import com.solteno.model.HelperMethods;
import com.solteno.model.Model;
import com.solteno.model.RouteSummary;
import com.solteno.responses.GetStatusResponse;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;
import java.util.ArrayList;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener,
        View.OnClickListener , GPSTracker.OnGPSTracker, SendMessageTask.OnTaxiServiceEkstraListener,
        FusedLocationTracker.FusedLocationTrackerInterface{
    MapView mMapView = null;
    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay;
    ItemizedIconOverlay<OverlayItem> customerLocationOverlay;
    ItemizedIconOverlay<OverlayItem> taxiDrivingToMeOverlay;
    ItemizedIconOverlay<OverlayItem> currentLocationOverlay;
    private boolean viewRemoved;
    boolean isNotifyDriverArrived = false;

    private HapticDialog hapticDialog = new HapticDialog(this);
    GeoPoint gPt;
    ImageButton ibCallDriver;
    ImageView ivDriverImage;
    LinearLayout myLayout;
    FrameLayout frameMap;
    View view;

    TextView tvCarPlate, tvCarPlateTag, tvUnitId, tvUnitIdTag, tvDriverName,
            tvCarModel, tvCarModelTag;
    private String carPlate, unitId, arrivalTime;
    private String arrivalTimeOld = "";
    private String driverGsm;
    private String taxiOnWay = "0";
    private String customerInCar = "0";
    private String bookComplete = "0";

    LinearLayout llStatusDisplay;
    LinearLayout llDriverMain;

    RelativeLayout rlTimeDisplay;
    private TextView tvStatusDisplay;
    private boolean driverAtLocation = false;

    boolean refreshCountdown = false;


    int previousStatus = 0;
    int currentStatus = 0;

    private double latitude = 0.0;
    private double longitude = 0.0;
    private double bookedTargetLat = 0.0;
    private double bookedTargetLon = 0.0;
    private double myAssignedTaxiLat = 0.0;
    private double myAssignedTaxiLon = 0.0;




    GeoPoint last_centered = null;


    /**
     * Handles a status response while the assigned taxi drives to the customer. It marks status 2,
     * replaces the map markers, draws the route when the taxi position is known, rebuilds the
     * driver panel on entry, starts the countdown and shows the arrival dialog once.
     */
    private void onTaxiDrivingToMeResponse(GetStatusResponse getStatusResponse) {

        currentStatus = 2;

        Model.currentState = Model.SessionState.WaitingForTaxi;

        // While a taxi is assigned, the nearby taxis and the current-location marker are taken off
        // the map.
        mMapView.getOverlays().remove(taxiLocationsOverlay);
        mMapView.getOverlays().remove(currentLocationOverlay);

        showHideMessageButton(true, 2);

        stopRepeatingTask();

        displaySearchingMarker(false);
        NotificationSettings notificationSettings = NotificationSettings.getInstance(this);
        // taxiOnWay moves from "0" to "1" on the first response and from "1" to "2" on the next,
        // and stays at "2" after that. Only the step to "2" is written to the notification
        // settings.
        if (taxiOnWay.equals("0")) {
            taxiOnWay = "1";
            customerInCar = "0";
            bookComplete = "0";

        } else if (taxiOnWay.equals("1")) {
            taxiOnWay = "2";
            customerInCar = "0";
            bookComplete = "0";

            notificationSettings.setTaxiOnWay(taxiOnWay);
        }

        notificationSettings.setDrivingStatus("false");

        Settings st = Settings.getInstance(this);

        // The stored pickup coordinates must be numeric strings. This parse is outside any try, so
        // a bad value ends the whole update.
        double tx_lat = Double.parseDouble(st.getLat());
        double tx_lon = Double.parseDouble(st.getLon());

        // unit position arrives in micro-degrees
        double taxiLat = getStatusResponse.getUnitLat() / 1E06;
        // For example, 45123456 becomes 45.123456. A zero stays 0, and that skips the taxi marker
        // and the route below.
        double taxiLon = getStatusResponse.getUnitLon() / 1E06;


        String tx_location = st.getLocation();

        // These start as the booked pickup point and are replaced by the taxi position further
        // down when the taxi coordinates are non-zero.
        latitude = tx_lat;
        longitude = tx_lon;

        bookedTargetLat = tx_lat;
        bookedTargetLon = tx_lon;

        carPlate = getStatusResponse.getCarPlate();
        unitId = getStatusResponse.getUnitId();

        driverAtLocation = getStatusResponse.getDriverAtLocation();


        // arrivalTime is replaced only when the new value is not contained in the last one kept,
        // so a repeated time leaves it and arrivalTimeOld unchanged.
        if (!arrivalTimeOld.contains(getStatusResponse.getArrivalTime())) {
            arrivalTime = getStatusResponse.getArrivalTime();
            arrivalTimeOld = arrivalTime;
        }

        // A plate of "0" or a single space counts as missing. It becomes "Unknown", which the
        // label choice below skips.
        if (carPlate.equals("0") || carPlate.equals(" ")) {
            carPlate = "Unknown";
        }

        gPt = new GeoPoint(tx_lat, tx_lon);

        //--set current location marker--
        OverlayItem overlayCurrentLocation =
                new OverlayItem("Here", "Current Position", gPt);

        Drawable d = null;
        if(!AppSettings.getEnableEkstraMode()) {
            d = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_person_pin_circle_black_24dp);
        }else{
            RouteSummary routeSummary = HelperMethods.getRouteSummaryBetweenPoints(String.valueOf(tx_lat), String.valueOf(tx_lon), String.valueOf(taxiLat), String.valueOf(taxiLon));

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated against the map frame for its layout params but not attached.
            // It is only turned into a bitmap marker.
            View inflatedLayout = inflater.inflate(R.layout.marker_time_layout, findViewById(R.id.framelayoutMap), false);
            TextView textView = inflatedLayout.findViewById(R.id.tvTimeDisplay);
            textView.setText(String.valueOf(routeSummary.getTotalTime() / 60 + 1));

            d = new BitmapDrawable(getResources(),
                    createDrawableFromView(this, inflatedLayout));
        }
        overlayCurrentLocation.setMarker(d);

        ArrayList<OverlayItem> locations = new ArrayList<OverlayItem>();
        locations.add(overlayCurrentLocation);

        // The previous overlay is removed before it is replaced, so markers do not pile up on each
        // refresh.
        mMapView.getOverlays().remove(customerLocationOverlay);
        customerLocationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), locations, null);

        ContextThemeWrapper ctw = new ContextThemeWrapper(getApplicationContext(),
                R.style.Transparent);

        LayoutInflater inflater = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedLayout = inflater.inflate(R.layout.info_marker, findViewById(R.id.framelayoutMap), false);
        TextView textView = inflatedLayout.findViewById(R.id.customerCenter);
        textView.setText(tx_location);

        if(llStatusDisplay != null) {
            llStatusDisplay.setVisibility(View.VISIBLE);
            if(tvStatusDisplay != null) {
                tvStatusDisplay.setText(String.format(getResources().getString(R.string.taxi_driving_to_me_message), carPlate));
            }
        }

        if(rlTimeDisplay != null) {
            rlTimeDisplay.setVisibility(View.GONE);
        }

        mMapView.getOverlays().add(customerLocationOverlay);
        //--END OF : set current location marker--

        myLayout.setVisibility(View.GONE);

        //------------draw route processing------------
        if (taxiLat != 0 && taxiLon != 0) {

            // Only a NullPointerException is caught here. It is logged and the rest of the update
            // still runs, but any other exception from this block propagates.
            try {
                latitude = taxiLat;
                longitude = taxiLon;

                //--set assigned taxi marker--
                LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View inflatedLayout1 = inflater1.inflate(R.layout.my_customtoast, findViewById(R.id.framelayoutMap), false);
                TextView textView1 = inflatedLayout1.findViewById(R.id.taxiCenter);
                // The setting must parse as an integer. Type 1 shows the unit id. Otherwise the
                // plate is tried, then the unit id, then the generic taxi text, skipping the
                // "Unknown" and "null" strings.
                if (Integer.parseInt(AppSettings.getAssignUnitDisplayLabelType()) == 1) {
                    textView1.setText(unitId);
                } else {
                    if (!carPlate.equals("Unknown") && !carPlate.equals("null")) {
                        textView1.setText(carPlate);

                    } else if (!unitId.equals("Unknown") && !unitId.equals("null")) {
                        textView1.setText(unitId);
                    } else {
                        textView1.setText(getString(R.string.taxi));
                    }
                }

                gPt = new GeoPoint(latitude, longitude);
                myAssignedTaxiLat = latitude;
                myAssignedTaxiLon = longitude;

                OverlayItem overlayCurrentLocation1 =
                        new OverlayItem("Here", "Current Position", gPt);

                if (getResources().getBoolean(R.bool.use_old_taxi_info_display)) {
                    d = new BitmapDrawable(getResources(),
                            createDrawableFromView(this, inflatedLayout1));
                } else {
                    if(AppSettings.getEnableEkstraMode()){
                        d = ContextCompat.getDrawable(getApplicationContext(), R.drawable.taximarker);
                        // Only this marker is centred on its point. The others keep the default
                        // hotspot.
                        overlayCurrentLocation1.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    }else {
                        d = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_taxi_marker_48dp);
                    }
                }

                overlayCurrentLocation1.setMarker(d);

                ArrayList<OverlayItem> nearbyLocations1 = new ArrayList<OverlayItem>();
                nearbyLocations1.add(overlayCurrentLocation1);
                // The old taxi marker is dropped first, so only the latest taxi position is drawn.
                mMapView.getOverlays().remove(taxiDrivingToMeOverlay);
                taxiDrivingToMeOverlay = new ItemizedIconOverlay<>(getApplicationContext(), nearbyLocations1, null);
                mMapView.getOverlays().add(taxiDrivingToMeOverlay);
                //--END OF : set assigned taxi marker--

                callDrawRouteToTaxi(taxiLat, taxiLon,
                        tx_lat, tx_lon,
                        this);

                if(rlTimeDisplay != null) {
                    rlTimeDisplay.setVisibility(View.GONE);
                }
            }catch(NullPointerException ex) {
                ex.printStackTrace();
            }

        }

        //------------end of draw route processing------------


        if (previousStatus != 2
                || viewRemoved) {//only creates once when taxi started driving to customer

            // The old panel is removed before a new one is inflated, so frameMap holds one panel,
            // and the view fields below are bound to the new one.
            frameMap.removeView(view);
            view = getLayoutInflater().inflate(R.layout.my_custom_dialog, frameMap, false);

            if (!getResources().getBoolean(R.bool.use_old_taxi_info_display)) {

                llDriverMain = (LinearLayout) view.findViewById(R.id.llDriverMain);
                LinearLayout llDriverMainIn = (LinearLayout) llDriverMain.findViewById(R.id.myLayoutIn);

                tvDriverName = (TextView) llDriverMainIn.findViewById(R.id.tvDriverName);
                tvUnitId = (TextView) llDriverMainIn.findViewById(R.id.tvUnitId);

                tvUnitIdTag = (TextView) llDriverMainIn.findViewById(R.id.tvUnitIdTag);

                tvCarPlate = (TextView) llDriverMainIn.findViewById(R.id.tvCarPlate);
                tvCarPlateTag = (TextView) llDriverMainIn.findViewById(R.id.tvCarPlateTag);

                tvCarModel = (TextView) llDriverMainIn.findViewById(R.id.tvCarModel);
                tvCarModelTag = (TextView) llDriverMainIn.findViewById(R.id.tvCarModelTag);

                ivDriverImage = (ImageView) llDriverMainIn.findViewById(R.id.ivDriverImage);
                ibCallDriver = llDriverMainIn.findViewById(R.id.ibCallDriver);


                findViewById(R.id.llBookingContinueButton).setVisibility(View.GONE);
                findViewById(R.id.clFromToAddress).setVisibility(View.GONE);
                findViewById(R.id.llBookingButtons).setVisibility(View.GONE);
                findViewById(R.id.llBookingCancelButton).setVisibility(View.VISIBLE);


                if(llDriverMain != null) {
                    // The map is re-centred on the last centre only when the panel was hidden and
                    // a centre exists, before the panel is made visible.
                    if(llDriverMain.getVisibility() == View.GONE && last_centered != null){
                        dynamicCenterMap(last_centered);
                    }

                    if(!AppSettings.getEnableEkstraMode()) {
                        llDriverMain.setVisibility(View.VISIBLE);
                    }
                }

            } else {//old taxi information display
                if(!AppSettings.getEnableNewTaxiInfoDisplay()){
                    llDriverMain = (LinearLayout) view.findViewById(R.id.llDriverMain);
                    if (llDriverMain != null) {
                        llDriverMain.setVisibility(View.GONE);
                    }
                }
            }

            frameMap.addView(view);
            viewRemoved = false;
        }

        // refreshCountdown makes sure a single countdown is started while the time holds a ":". It
        // is cleared when a response lacks one, so a later clock time starts a fresh countdown.
        if (arrivalTime.contains(":")) {

            if (getStatusResponse.getStatus() == 2 && !refreshCountdown) {
                refreshCountdown = true;
                countdown();
            }

        } else {
            refreshCountdown = false;
        }


        Log.d("MainActivity", "arrivalTime "+arrivalTime);


        if (!AppSettings.getUseOldTaxiInfoDisplay()) {

            if (llDriverMain != null) {
                if(!AppSettings.getEnableEkstraMode()){
                    llDriverMain.setVisibility(View.VISIBLE);
                }
            }

            // A blank plate hides both the value and its tag. The tag is assumed to be bound
            // whenever tvCarPlate is.
            if (getStatusResponse.getCarPlate().trim().compareTo("") != 0) {
                if (tvCarPlate != null) {
                    tvCarPlate.setText(getStatusResponse.getCarPlate());
                    tvCarPlate.setVisibility(View.VISIBLE);
                }
            } else {
                if (tvCarPlate != null) {
                    tvCarPlate.setVisibility(View.GONE);
                    tvCarPlateTag.setVisibility(View.GONE);
                }

            }

            if (getStatusResponse.getDriverName().trim().compareTo("") != 0) {
                if (tvDriverName != null) {
                    tvDriverName.setText(getStatusResponse.getDriverName());
                    tvDriverName.setVisibility(View.VISIBLE);
                }
            } else {
                if (tvDriverName != null) {
                    tvDriverName.setVisibility(View.GONE);
                }

            }

            if (getStatusResponse.getUnitId().trim().compareTo("") != 0) {
                if (tvUnitId != null) {

                    onGetDriverImage(getStatusResponse.getUnitId());

                    tvUnitId.setText(getStatusResponse.getUnitId());
                    tvUnitId.setVisibility(View.VISIBLE);

                }
            } else {
                if (tvUnitId != null) {
                    tvUnitId.setVisibility(View.GONE);
                    tvUnitIdTag.setVisibility(View.GONE);
                }

            }

            //CALL DRIVER
            if (getStatusResponse.getDriverGsm() != null) {
                if (ibCallDriver != null) {
                    driverGsm = getStatusResponse.getDriverGsm();
                    ibCallDriver.setVisibility(View.VISIBLE);
                    // The listener is set again on every response, replacing the previous one, and
                    // dials the latest driverGsm.
                    ibCallDriver.setOnClickListener(l -> {
                        boolean permission = (ActivityCompat.checkSelfPermission(getApplicationContext(),
                                Manifest.permission.CALL_PHONE)
                                == PackageManager.PERMISSION_GRANTED);

                        // Without the permission, this tap only requests it and does not dial.
                        if (!permission) {
                            ActivityCompat.requestPermissions(MainActivity.this, new
                                    String[]{Manifest.permission.CALL_PHONE}, 1343);
                        } else {
                            callDriver();
                        }
                    });
                }
            }

            // A model that is blank or the literal "null" hides both the value and its tag.
            if (getStatusResponse.getCarModel().trim().compareTo("") != 0 &&
                    getStatusResponse.getCarModel().trim().compareTo("null") != 0) {
                if (tvCarModel != null) {
                    tvCarModel.setText(getStatusResponse.getCarModel());
                    tvCarModel.setVisibility(View.VISIBLE);
                }
            } else {
                if (tvCarModel != null) {
                    tvCarModel.setVisibility(View.GONE);
                    tvCarModelTag.setVisibility(View.GONE);
                }
            }
        }


        // The arrival dialog is shown only once, because this method never clears
        // isNotifyDriverArrived.
        if(driverAtLocation & !isNotifyDriverArrived) {
            isNotifyDriverArrived = true;
            hapticDialog.showHapticDialog(AppSettings.getAppName(), getResources().getString(R.string.taxi_arrived),
                    HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.DoNothing);
        }

        // This must stay after the panel check above, which needs the status from the previous
        // response.
        previousStatus = 2;
        showMyLocation();
    }



    // Dials the assigned driver when the call permission has been granted
    private void callDriver() {
        // The permission is checked again right before dialling, since ACTION_CALL needs
        // CALL_PHONE. Nothing happens when no number has been received.
        boolean permission = (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED);
        if (permission && driverGsm != null) {
            String phoneNumber = "tel:" + driverGsm;
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
            startActivity(intent);
        }
    }
}

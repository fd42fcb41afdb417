package com.solteno;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solteno.activity.ActivityConnected;
import com.solteno.dialogs.HapticDialog;
import com.solteno.model.Model;
import com.solteno.responses.GetStatusResponse;
import com.solteno.util.AppSettings;
import com.solteno.util.UnitMarker;
import com.galdavex.netcab.R;
import java.util.ArrayList;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

/**
 * Main map screen that redraws markers, the info panel and the action button as ride status
 * responses arrive. Status 3 is handled by onDrivingResponse and status 4 by
 * onBookCompleteResponse. The map overlays are replaced in place rather than stacked.
 */
public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener,
        View.OnClickListener, GPSTracker.OnGPSTracker,
        SendMessageTask.OnTaxiServiceEkstraListener, FusedLocationTracker.FusedLocationTrackerInterface {
    Location myTrueLocation;
    GeoPoint gPt;

    boolean locateMe = true;
    ItemizedIconOverlay<OverlayItem> customerLocationOverlay, currentLocationOverlay, taxiDrivingToMeOverlay,
            taxiLocationsOverlay, taxiLocationsOverlay5;

    public static String UnitId, Driver;

    private ImageButton btnBookNow;
    private TextView txbButtonText;
    private String carPlate, unitId, arrivalTime;
    TextView tvDriverName, tvUnitId, tvCarPlate, tvCarPlateTag, tvCarModelTag, tvUnitIdTag, tvCarModel;
    ImageView ivDriverImage;
    LinearLayout myLayout, llDriverMain;
    LinearLayout llStatusDisplay;
    private String arrivalTimeOld = "";
    /**
     * Each flag moves one way, "0" to "1" to "2". Only the step to "2" is written to
     * NotificationSettings, so the second response of a kind is the one that persists it.
     */
    private String taxiOnWay = "0", customerInCar = "0", bookComplete = "0";
    boolean refreshCountdown = false;
    /**
     * previousStatus holds the last handled status, so one-time work runs only on the first
     * response of a new status.
     */
    int previousStatus = 0, currentStatus = 0;

    RelativeLayout rlTimeDisplay;

    NotificationManager mNotificationManager;

    boolean isNotifyCustomerInCar = false, enableUpdateLocation, driverImageSet;

    /**
     * Keeps searchingView from being added to the map more than once.
     */
    private boolean isSearchingMarkerShowing;
    /**
     * When true, the driving info view is rebuilt even if the status has not changed.
     */
    private boolean viewRemoved;

    private ItemizedIconOverlay.OnItemGestureListener<OverlayItem> markerListener;

    ArrayList<OverlayItem> items;

    private double latitude = 0, longitude = 0;

    private Polyline myPath;

    /**
     * Sorted in place on a background thread by displaySortedMarkers.
     */
    UnitMarker[] sortedMarkers;

    private HapticDialog hapticDialog = new HapticDialog(this);

    FrameLayout frameMap;
    View searchingView;
    View view;
    MapView mMapView = null;

    /**
     * Handles status 3. It clears all earlier overlays, shows the taxi position and driver
     * details, and draws a route to a stored destination when one exists.
     */
    private void onDrivingResponse(GetStatusResponse info) {
        currentStatus = 3;

        Model.currentState = Model.SessionState.Driving;
        showHideMessageButton(true, 3);

        mMapView.getOverlays().remove(taxiLocationsOverlay5);
        mMapView.getOverlays().remove(currentLocationOverlay);
        mMapView.getOverlays().remove(taxiLocationsOverlay);
        mMapView.getOverlays().remove(customerLocationOverlay);
        mMapView.getOverlays().remove(taxiDrivingToMeOverlay);

        mMapView.getOverlays().remove(myPath);

        if (llStatusDisplay != null) {
            llStatusDisplay.setVisibility(View.GONE);
        }

        // The dialog and the driver image reset happen only when entering status 3, not on
        // repeated status 3 polls.
        if (previousStatus != 3) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.drive_taxi_msg), HapticDialog.HapticDialogButtonType.Close,
                    hapticDialogResultListener, HapticDialog.HapticDialogType.DoNothing, null);
            driverImageSet = false;
        }

        refreshCountdown = false;
        stopRepeatingTask();

        isNotifyCustomerInCar = true;

        // The button's view id also records which action it currently stands for. Checking first
        // avoids resetting the text on every poll.
        if (btnBookNow.getId() != R.id.didnt_get_taxi_button) {
            txbButtonText.setText(getResources().getString(R.string.btn_notaxi));
            btnBookNow.setId(R.id.didnt_get_taxi_button);
        }

        NotificationSettings settings = NotificationSettings.getInstance(this);

        // Once customerInCar is "2", later driving responses leave all three flags unchanged.
        if (customerInCar.equals("0")) {
            taxiOnWay = "0";
            customerInCar = "1";
            bookComplete = "0";
        } else if (customerInCar.equals("1")) {
            taxiOnWay = "0";
            customerInCar = "2";
            bookComplete = "0";
            settings.setCustomerInCar(customerInCar);
        }
        settings.setDrivingStatus("true");

        myLayout.setVisibility(View.GONE);

        // unit coordinates arrive as microdegrees
        double tLat = info.getUnitLat() / 1000000.0;
        double tLon = info.getUnitLon() / 1000000.0;
        carPlate = info.getCarPlate();

        // This replacement affects only the marker label. The plate text view below reads
        // info.getCarPlate() again.
        if (carPlate.equals("0") || carPlate.equals(" "))
            carPlate = "Unknown";
        // A zero on either axis counts as "no position", so the previous taxi marker stays
        // removed.
        if (tLat != 0 && tLon != 0) {

            try {
                locateMe = false;
                latitude = tLat;
                longitude = tLon;

                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.my_customtoast,
                        (ViewGroup) findViewById(R.id.framelayoutMap), false);
                TextView markerText = (TextView) layout.findViewById(R.id.taxiCenter);
                markerText.setText(carPlate);

                gPt = new GeoPoint(latitude, longitude);
                OverlayItem myLocationOverlayItem = new OverlayItem("Here", "Current Position", gPt);
                Drawable myCurrentLocationMarker = null;
                if (AppSettings.getEnableEkstraMode())
                    myCurrentLocationMarker = ContextCompat.getDrawable(getApplicationContext(),
                            R.drawable.taximarker);
                else
                    myCurrentLocationMarker = ContextCompat.getDrawable(getApplicationContext(),
                            R.drawable.ic_taxi_marker_48dp);
                myLocationOverlayItem.setMarker(myCurrentLocationMarker);
                items = new ArrayList<>();
                items.add(myLocationOverlayItem);

                // taxiLocationsOverlay5 is removed before it is reassigned. Otherwise the old
                // instance would stay on the map with no reference left to remove it.
                mMapView.getOverlays().remove(taxiLocationsOverlay5);

                taxiLocationsOverlay5 = new ItemizedIconOverlay<>(getApplicationContext(), items, null);
                mMapView.getOverlays().add(taxiLocationsOverlay5);
                dynamicCenterMap(gPt);

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // The info view is rebuilt only on entry to status 3 or after it was flagged as removed.
        // Otherwise the existing text view references are reused.
        if (!getResources().getBoolean(R.bool.use_old_taxi_info_display) && (previousStatus != 3 || viewRemoved)) {
            frameMap.removeView(view);
            view = getLayoutInflater().inflate(R.layout.my_custom_dialog, frameMap, false);
            TextView textView = (TextView) view.findViewById(R.id.myalertCenter);
            textView.setText(
                    Html.fromHtml("<font color=" + AppSettings.getMainColor() + getString(R.string.mresponce72)));
            textView.setVisibility(View.VISIBLE);

            llDriverMain = (LinearLayout) view.findViewById(R.id.llDriverMain);
            LinearLayout llDriverMainInner = (LinearLayout) llDriverMain.findViewById(R.id.myLayoutIn);

            tvDriverName = (TextView) llDriverMainInner.findViewById(R.id.tvDriverName);
            tvUnitId = (TextView) llDriverMainInner.findViewById(R.id.tvUnitId);
            tvCarPlate = (TextView) llDriverMainInner.findViewById(R.id.tvCarPlate);
            ivDriverImage = (ImageView) llDriverMainInner.findViewById(R.id.ivDriverImage);
            tvCarPlateTag = (TextView) llDriverMainInner.findViewById(R.id.tvCarPlateTag);
            tvCarModelTag = (TextView) llDriverMainInner.findViewById(R.id.tvCarModelTag);
            tvCarModel = (TextView) llDriverMainInner.findViewById(R.id.tvCarModel);

            if (llDriverMain != null) {
                if (!AppSettings.getEnableEkstraMode()) {
                    llDriverMain.setVisibility(View.VISIBLE);
                }
            }
            frameMap.addView(view);
            viewRemoved = false;
        } else {
            if (!AppSettings.getEnableNewTaxiInfoDisplay()) {
                llDriverMain = (LinearLayout) view.findViewById(R.id.llDriverMain);
                if (llDriverMain != null) {
                    llDriverMain.setVisibility(View.GONE);
                }
            }
        }

        if (!getResources().getBoolean(R.bool.use_old_taxi_info_display)) {
            if (info.getCarPlate().trim().compareTo("") != 0 && tvCarPlate != null) {
                tvCarPlate.setText(info.getCarPlate());
                tvCarPlate.setVisibility(View.VISIBLE);
            } else if (tvCarPlate != null) {
                tvCarPlate.setVisibility(View.GONE);
                tvCarPlateTag.setVisibility(View.GONE);
            }

            if (info.getCarModel().trim().compareTo("") != 0 && info.getCarModel().trim().compareTo("null") != 0
                    && tvCarModel != null) {
                tvCarModel.setText(info.getCarModel());
                tvCarModel.setVisibility(View.VISIBLE);
            } else if (tvCarModel != null) {
                tvCarModel.setVisibility(View.GONE);
                tvCarModelTag.setVisibility(View.GONE);
            }

            if (info.getDriverName().trim().compareTo("") != 0 && tvDriverName != null) {
                tvDriverName.setText(info.getDriverName());
                if (MainActivity.Driver == null)
                    MainActivity.Driver = info.getDriverName();
                tvDriverName.setVisibility(View.VISIBLE);
            } else if (tvDriverName != null) {
                tvDriverName.setVisibility(View.GONE);
            }

            if (info.getUnitId().trim().compareTo("") != 0 && tvUnitId != null) {
                // The driver image is requested only when a unit id is present.
                onGetDriverImage(info.getUnitId());
                tvUnitId.setText(info.getUnitId());
                tvUnitId.setVisibility(View.VISIBLE);
            } else if (tvUnitId != null) {
                tvUnitId.setVisibility(View.GONE);
                tvUnitIdTag.setVisibility(View.GONE);
            }
        }

        if (rlTimeDisplay != null) {
            rlTimeDisplay.setVisibility(View.GONE);
        }

        Settings existingSettings = Settings.getInstance(getApplicationContext());
        // The comparison is against the literal "0.0", so only that exact stored text counts as
        // "no destination".
        if (existingSettings.getDestinationLat().compareTo("0.0") != 0
                && existingSettings.getDestinationLon().compareTo("0.0") != 0) {
            double desLat = Double.parseDouble(existingSettings.getDestinationLat());
            double desLon = Double.parseDouble(existingSettings.getDestinationLon());

            OverlayItem myLocationOverlayItem = new OverlayItem("Here", "Current Position", new GeoPoint(desLat, desLon));
            Drawable myLocationBackground = null;
            if (!AppSettings.getEnableEkstraMode())
                myLocationBackground = ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.ic_person_pin_circle_black_24dp);
            else
                myLocationBackground = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_marker_time);

            myLocationOverlayItem.setMarker(myLocationBackground);
            ArrayList<OverlayItem> anotherOverlayItemArray = new ArrayList<>();
            anotherOverlayItemArray.add(myLocationOverlayItem);
            mMapView.getOverlays().remove(customerLocationOverlay);
            customerLocationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), anotherOverlayItemArray, null);
            mMapView.getOverlays().add(customerLocationOverlay);
            // The route starts at the taxi coordinates received in this response.
            callDrawRouteToTaxi(tLat, tLon, desLat, desLon, this);
        }

        previousStatus = 3;
    }

    /**
     * Shows the searching marker when request is true and hides it when false. Repeated calls with
     * the same value do nothing.
     */
    private void displaySearchingMarker(boolean request) {

        if (!isSearchingMarkerShowing && request) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            searchingView = inflater.inflate(R.layout.marker_searching_layout,
                    (ViewGroup) findViewById(R.id.framelayoutMap), false);
            ImageView ivSearching = (ImageView) searchingView.findViewById(R.id.ivSearching);
            Glide.with(getApplicationContext()).load(R.drawable.ic_marker_time_searching).into(ivSearching);
            // Marker size is 75dp converted to pixels, for example 150px at a display density of
            // 2.0.
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75,
                    getResources().getDisplayMetrics());
            // The marker is anchored at gPt. gPt is shared with the other marker code, so it
            // points at whichever position was set last. Index 0 places the view below other child
            // views of the map.
            mMapView.addView(searchingView, 0,
                    new org.osmdroid.views.MapView.LayoutParams(pixels, pixels, gPt,
                            org.osmdroid.views.MapView.LayoutParams.BOTTOM_CENTER,
                            pixels * 0 / 24, -pixels * 0 / 24));
            isSearchingMarkerShowing = true;
        } else if (isSearchingMarkerShowing && !request && searchingView != null) {
            mMapView.removeView(searchingView);
            isSearchingMarkerShowing = false;
        }
    }

    /**
     * Handles status 4. It resets the panel to a plain view, tracks the arrival time and starts
     * the countdown once.
     */
    private void onBookCompleteResponse(GetStatusResponse info) {
        showHideMessageButton(true, 4);
        stopRepeatingTask();

        NotificationSettings settings = NotificationSettings.getInstance(this);

        if (taxiOnWay.equals("0")) {
            taxiOnWay = "1";
            customerInCar = "0";
            bookComplete = "0";
        } else if (taxiOnWay.equals("1")) {
            taxiOnWay = "2";
            customerInCar = "0";
            bookComplete = "0";
            settings.setTaxiOnWay(taxiOnWay);
        }
        settings.setDrivingStatus("false");

        stopRepeatingTask();
        carPlate = info.getCarPlate();
        unitId = info.getUnitId();

        // arrivalTime is replaced only when the new value is not contained in the old one. An
        // identical or substring value keeps the current time.
        if (!arrivalTimeOld.contains(info.getArrivalTime())) {
            arrivalTime = info.getArrivalTime();
            arrivalTimeOld = arrivalTime;
        }
        // The view is rebuilt only on entry to status 4, so repeated polls don't flicker the
        // panel.
        if (previousStatus != 4) {
            frameMap.removeView(view);
            view = getLayoutInflater().inflate(R.layout.my_custom_dialog, frameMap, false);
            llDriverMain = (LinearLayout) view.findViewById(R.id.llDriverMain);
            if (llDriverMain != null) {

                llDriverMain.setVisibility(View.GONE);
            }
            frameMap.addView(view);
        }
        // The countdown starts once per stretch of clock-style arrival times. A time without ":"
        // clears the flag so a later one can restart it.
        if (arrivalTime.contains(":")) {
            if (info.getStatus() == 4) {
                if (!refreshCountdown) {
                    refreshCountdown = true;
                    countdownNew();
                }
            }
        } else {
            refreshCountdown = false;
        }

        // The placeholder image and the cleared flag make the driver image load again on the next
        // driving status.
        if (ivDriverImage != null) {
            ivDriverImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi_gray_placeholder));
            driverImageSet = false;
        }

        previousStatus = 4;
    }

    /**
     * Shows the nearest taxis, but only while there is no order. The work runs on a background
     * thread, and the overlay swap is posted to the UI thread.
     */
    private void displaySortedMarkers() {
        if (Model.currentState != Model.SessionState.WithoutOrder)
            return;

        new Thread(() -> {
            if (sortedMarkers == null || sortedMarkers.length == 0)
                return;

            // Sorting happens first so the loop below keeps the first N entries after the sort.
            bubbleSortUnitMarkersArray(sortedMarkers);

            // The loop is capped by both the array length and the configured display count, so a
            // count larger than the array is safe.
            for (int dskv = 0; dskv < sortedMarkers.length
                    && dskv < AppSettings.getnNearestVehicleDisplayNumber(); dskv++) {

                if (sortedMarkers[dskv] != null && sortedMarkers[dskv].Location != null) {

                    if (AppSettings.getEnableAdminMode()) {

                        View nearestTaxiAdminToast = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.my_customtoast_driver_id,
                                        (ViewGroup) findViewById(R.id.framelayoutMap), false);
                        TextView taxiCenter = (TextView) nearestTaxiAdminToast.findViewById(R.id.taxiCenter);
                        taxiCenter.setBackgroundColor(Color.parseColor(AppSettings.getMainColor()));

                        // Admin labels show the unit id (type 0) or the Imsi (type 1). A value of
                        // "Unknown" or "null" falls back to the generic taxi text.
                        switch (getResources().getInteger(R.integer.admin_unit_display_type)) {
                            case 0:
                                if (!sortedMarkers[dskv].UnitId.equals("Unknown")
                                        && !sortedMarkers[dskv].UnitId.equals("null"))
                                    taxiCenter.setText(sortedMarkers[dskv].UnitId);
                                else
                                    taxiCenter.setText(getString(R.string.taxi));
                                break;
                            case 1:
                                if (!sortedMarkers[dskv].Imsi.equals("Unknown")
                                        && !sortedMarkers[dskv].Imsi.equals("null"))
                                    taxiCenter.setText(sortedMarkers[dskv].Imsi);
                                else
                                    taxiCenter.setText(getString(R.string.taxi));
                                break;
                        }

                        // Statuses 0 and 1 are green, 2 is red and 3 is blue. Other values keep
                        // the main color set above.
                        switch (sortedMarkers[dskv].Status) {
                            case 0:
                                taxiCenter.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
                                break;
                            case 1:
                                taxiCenter.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
                                break;
                            case 2:
                                taxiCenter.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                                break;
                            case 3:
                                taxiCenter.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));

                                break;
                            default:
                                break;
                        }

                        gPt = new GeoPoint(sortedMarkers[dskv].Location.getLatitude(),
                                sortedMarkers[dskv].Location.getLongitude());
                        OverlayItem myNearestTaxiAdminOverlayItem = new OverlayItem("Here", "Current Position", gPt);
                        Drawable myNearestTaxiAdmin = new BitmapDrawable(getResources(),
                                createDrawableFromView(this, nearestTaxiAdminToast));
                        myNearestTaxiAdminOverlayItem.setMarker(myNearestTaxiAdmin);

                        // Markers are appended to the shared items list. Its existing contents are
                        // not cleared here.
                        items.add(myNearestTaxiAdminOverlayItem);

                    } else {
                        gPt = new GeoPoint(sortedMarkers[dskv].Location.getLatitude(),
                                sortedMarkers[dskv].Location.getLongitude());
                        OverlayItem myneareststaxiOverlayItem = new OverlayItem("CarMarker", sortedMarkers[dskv].UnitId,
                                gPt);
                        Drawable neareststaxiMarker;
                        if (getResources().getBoolean(R.bool.enable_unit_display)) {
                            neareststaxiMarker = ContextCompat.getDrawable(getApplicationContext(),
                                    R.drawable.ic_taxi_marker_48dp);
                        } else {
                            // A fully transparent marker keeps the item on the map and reachable
                            // through markerListener while showing nothing.
                            neareststaxiMarker = new ColorDrawable(0);
                        }
                        myneareststaxiOverlayItem.setMarker(neareststaxiMarker);

                        if (AppSettings.getEnableEkstraMode())
                            myneareststaxiOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

                        items.add(myneareststaxiOverlayItem);
                    }
                }
            }

            // Overlay list changes are made on the UI thread because the MapView owns that list.
            runOnUiThread(() -> {
                mMapView.getOverlays().remove(taxiLocationsOverlay);

                taxiLocationsOverlay = new ItemizedIconOverlay<>(getApplicationContext(), items, markerListener);
                mMapView.getOverlays().add(taxiLocationsOverlay);
                mMapView.postInvalidate();
            });

            drawAlternateHostsCircles();

            if (AppSettings.getEnableNearestTaxiTimeDisplay()) {
                refreshNearestTaxiTime();
            }

            onGetNearestTaxiTime();
        }).start();
    }

    /**
     * Keeps the current location overlay at index 0 so it is drawn first, beneath the taxi and
     * route overlays. myTrueLocation must be non-null.
     */
    private void markMyLocation() {
        // The first entry is dropped only when it is this overlay and others exist. The remove
        // below also covers the case where it sits elsewhere.
        if (mMapView.getOverlays().size() > 1 && mMapView.getOverlayManager().get(0).equals(currentLocationOverlay))
            mMapView.getOverlays().remove(0);
        gPt = new GeoPoint(myTrueLocation.getLatitude(), myTrueLocation.getLongitude());
        OverlayItem myLocationOverlayItem = new OverlayItem("Here", "Current Position", gPt);

        myLocationOverlayItem.setMarker(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_my_location_vect));

        ArrayList<OverlayItem> anotherOverlayItemArray = new ArrayList<>();
        anotherOverlayItemArray.add(myLocationOverlayItem);
        mMapView.getOverlays().remove(currentLocationOverlay);
        currentLocationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), anotherOverlayItemArray, null);

        mMapView.getOverlays().add(0, currentLocationOverlay);
        if (enableUpdateLocation)
            showMyLocation();
    }

    /**
     * Posts a high-priority "order canceled" notification. Tapping it returns to this activity.
     */
    private void showNotificationOrderCanceled(Context context) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.order_canceled))
                .setContentText(getString(R.string.order_canceled)).setPriority(NotificationCompat.PRIORITY_HIGH);

        Intent resultIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back the existing MainActivity instead of stacking a
        // new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 1 means a later cancel notification replaces the earlier one instead of
        // adding a second.
        mNotificationManager.notify(1, mBuilder.build());

    }
}

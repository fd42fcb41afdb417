package com.solteno;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solteno.activity.ActivityConnected;
import com.solteno.activity.ActivityLogin;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.Model;
import com.solteno.requests.AddAppUserLocallyForEkstra;
import com.solteno.requests.GetData;
import com.solteno.requests.GetInformationAboutUnit;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.AddAnonymousAppUserLocallyForEkstraResponse;
import com.solteno.responses.CancelOrderResponse;
import com.solteno.responses.GetAvailableTaxiNumberResponse;
import com.solteno.responses.GetRouteBetweenPointsResponse;
import com.solteno.responses.GetStatusResponse;
import com.solteno.responses.LogOffResponse;
import com.solteno.responses.RequestCategoriesResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AndroidId;
import com.solteno.util.AnimatorHelper;
import com.solteno.util.AppSettings;
import com.solteno.util.UnitMarker;
import com.galdavex.netcab.R;
import java.util.ArrayList;
import java.util.Timer;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

/**
 * This is the main map screen. Every server response arrives in onResponse and drives the map
 * overlays, the bottom panel and the booking button.
 */
public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener,
        View.OnClickListener, GPSTracker.OnGPSTracker, SendMessageTask.OnTaxiServiceEkstraListener,
        FusedLocationTracker.FusedLocationTrackerInterface {
    public static ArrayList<String> driverCategories;
    /**
     * This is static, so a pan recorded in one instance suppresses auto-framing in all of them.
     */
    public static boolean mapHasMoved;
    public static ArrayList<String> vehicleCategories;
    private AndroidId androidId;
    private ImageButton btnBookNow;
    private String carPlate;
    ItemizedIconOverlay<OverlayItem> customerLocationOverlay;
    DatabaseHandler db;
    boolean driverMarkerOpened;
    FrameLayout frameMap;
    GeoPoint gPt;
    ArrayList<OverlayItem> items;
    ImageView ivDriverImage;
    ImageView ivPullUpArrow;
    LinearLayout llDriverMain;
    LinearLayout llStatusDisplay;
    Location location;
    LinearLayout myLayout;
    private Polyline myPath;
    Location myTrueLocation;
    RatingBar ratingBarAverageRide;
    Timer repeatTask;
    RelativeLayout rlTimeDisplay;
    UnitMarker[] sortedMarkers;
    ItemizedIconOverlay<OverlayItem> taxiDrivingToMeOverlay;
    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay5;
    TextView tvAverageRating;
    TextView tvAverageRatingValue;
    TextView tvCarModel;
    TextView tvCarModelTag;
    TextView tvCarPlate;
    TextView tvCarPlateTag;
    private TextView tvCenter;
    TextView tvDriverName;
    TextView tvUnitId;
    TextView tvUnitIdTag;
    private TextView txbButtonText;
    private String unitId;
    View view;
    /**
     * Set to 1 after every cancellation outcome.
     */
    private int mActivityState = 0;
    boolean refreshCountdown = false;
    private GetCentralLocation gcl = null;
    /**
     * currentStatus 0 means no active order. The GetData and available-count responses set it back
     * to 0.
     */
    int previousStatus = 0;
    int currentStatus = 0;
    MapView mMapView = null;
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * Zero in any of these four means not yet known. The route code skips a point whose latitude
     * or longitude is zero.
     */
    private double bookedTargetLat = 0.0;
    private double bookedTargetLon = 0.0;
    private double myAssignedTaxiLat = 0.0;
    private double myAssignedTaxiLon = 0.0;
    LoadingDialog loadingDialog = new LoadingDialog(this);
    private HapticDialog hapticDialog = new HapticDialog(this);
    /**
     * This is set just before markMyLocation runs after each response.
     */
    private boolean dontRefreshAfterScroll = false;
    private boolean viewRemoved;
    /**
     * True only while a decoded driver photo, rather than the placeholder, is shown.
     */
    private boolean driverImageSet;

    //*************************************************
    // Handles server responses and updates the map and booking UI.
    //*************************************************

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
    Log.d("MainActivity", "onResponse() " + response.getResponse());

    // The loading dialog is hidden for every response, before any handling, so a failed request
    // never leaves it on screen.
    if (loadingDialog != null)
        loadingDialog.hideLoading();


    // A non-zero response code means the request did not succeed normally. Only cancel code 3 with
    // cancel status 0 is handled as a cancellation.
    if (response.getResponse() != 0) {
        // This branch needs response code 3 and cancel status 0 together. Any other non-zero code
        // falls to the error dialogs.
        if (response instanceof CancelOrderResponse && response.getResponse() == 3
                && ((CancelOrderResponse) response).getCancelOrderStatus() == 0) {
            CancelOrderResponse cancelOrderResponse = (CancelOrderResponse) response;
            if (cancelOrderResponse.getCancelOrderStatus() == 0) {
                startRepeatingTask();

                frameMap.removeView(this.view);
                Settings settings = Settings.getInstance(this);
                db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
                UnregisterSettings unregs = UnregisterSettings.getInstance(this);

                unregs.setDevicebook("3");
                NotificationSettings s = NotificationSettings.getInstance(this);
                s.setTaxiOnWay("0");
                s.setBookComplete("0");
                s.setCustomerInCar("0");

                if (repeatTask != null)
                    repeatTask.cancel();
                myLayout.setVisibility(LinearLayout.VISIBLE);
                tvCenter.setVisibility(View.VISIBLE);
                if (getResources().getBoolean(R.bool.show_driver_id))
                    myLayout.setVisibility(LinearLayout.GONE);
                btnBookNow.setId(R.id.book_now_button);
                txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                mActivityState = 1;
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.OrderCancelled, null);

                this.btnBookNow.setEnabled(true);

                if (gcl != null)
                    gcl.cancel(true);
                gcl = new GetCentralLocation();
                gcl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (cancelOrderResponse.getCancelOrderStatus() == 1) {

                frameMap.removeView(this.view);
                startRepeatingTask();
                Settings settings = Settings.getInstance(this);
                db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
                if (repeatTask != null)
                    repeatTask.cancel();
                myLayout.setVisibility(LinearLayout.VISIBLE);
                tvCenter.setVisibility(View.VISIBLE);
                if (getResources().getBoolean(R.bool.show_driver_id))
                    myLayout.setVisibility(LinearLayout.GONE);
                btnBookNow.setId(R.id.book_now_button);
                txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                mActivityState = 1;
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce1), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);

            } else if (cancelOrderResponse.getCancelOrderStatus() == 2) {
                frameMap.removeView(this.view);
                startRepeatingTask();
                Settings settings = Settings.getInstance(this);
                db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
                if (repeatTask != null)
                    repeatTask.cancel();
                myLayout.setVisibility(LinearLayout.VISIBLE);
                tvCenter.setVisibility(View.VISIBLE);
                if (getResources().getBoolean(R.bool.show_driver_id))
                    myLayout.setVisibility(LinearLayout.GONE);
                btnBookNow.setId(R.id.book_now_button);
                txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                mActivityState = 1;
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce2), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
            } else if (cancelOrderResponse.getCancelOrderStatus() == 3) {
                frameMap.removeView(this.view);
                startRepeatingTask();
                Settings settings = Settings.getInstance(this);
                db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
                if (repeatTask != null)
                    repeatTask.cancel();
                myLayout.setVisibility(LinearLayout.VISIBLE);
                tvCenter.setVisibility(View.VISIBLE);
                if (getResources().getBoolean(R.bool.show_driver_id))
                    myLayout.setVisibility(LinearLayout.GONE);

                btnBookNow.setId(R.id.book_now_button);
                txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                mActivityState = 1;
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce3), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
            } else {
                Log.d("MainActivity", "STATUS_SEARCHING_FOR_TAXI");
                refreshCountdown = false;
                stopRepeatingTask();
                frameMap.removeView(this.view);
                myLayout.setVisibility(LinearLayout.GONE);
                NotificationSettings s = NotificationSettings.getInstance(this);
                s.setDrivingStatus("false");
                Settings settings = Settings.getInstance(this);
                double dLat = Double.parseDouble(settings.getLat());
                double dLon = Double.parseDouble(settings.getLon());
                Log.d("Searching", "Main lat: " + dLat + " lon: " + dLon);
                String location = settings.getLocation();

                latitude = dLat;
                longitude = dLon;
                gPt = new GeoPoint(dLat, dLon);
                OverlayItem xo = new OverlayItem("Here", "Current Position", gPt);
                if (!AppSettings.getEnableEkstraMode())
                    xo.setMarker(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_person_pin_circle_black_24dp));
                else
                    xo.setMarker(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_marker_time));

                ArrayList<OverlayItem> x0 = new ArrayList<>();
                x0.add(xo);
                mMapView.getOverlays().remove(customerLocationOverlay);
                customerLocationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), x0, null);
                Context ctx = new ContextThemeWrapper(getApplicationContext(), R.style.Transparent);
                LayoutInflater inflater = (LayoutInflater) ctx
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View camera_view = inflater.inflate(R.layout.info_marker, (ViewGroup) findViewById(R
                        .id.framelayoutMap), false);
                TextView txtD = (TextView) camera_view.findViewById(R.id.customerCenter);
                txtD.setText(location);
                mMapView.getOverlays().add(customerLocationOverlay);

                this.view = getLayoutInflater().inflate(R.layout.my_custom_dialog, this.frameMap, false);
                TextView mAlertCenter = (TextView) this.view.findViewById(R.id.myalertCenter);

                mAlertCenter.setText(Html.fromHtml("<font color=" + AppSettings.getMainColor() + getString(R.string.mresponce42)));
                mAlertCenter.setVisibility(View.VISIBLE);

                if (!AppSettings.getUseOldTaxiInfoDisplay()) {
                    llDriverMain = (LinearLayout) this.view.findViewById(R.id.llDriverMain);
                    if (llDriverMain != null) {
                        llDriverMain.setVisibility(View.GONE);

                        if (ivDriverImage != null) {
                            ivDriverImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi_gray_placeholder));
                            driverImageSet = false;
                        }
                    }
                }

                if (rlTimeDisplay != null)
                    rlTimeDisplay.setVisibility(View.GONE);

                frameMap.addView(this.view);
                previousStatus = 1;
            }

        } else {
            // Code 1 is reported as a connectivity problem. Every other non-zero code gets the
            // generic error message.
            if (response.getResponse() == 1)
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_connectivity_error), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
            else
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_error_message), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);

            // viewRemoved is set after either error dialog is shown.
            viewRemoved = true;
        }
    } else {
        // This runs on every successful response while no order is active, before dispatch by
        // type. It clears booking overlays and the driver-image flag, so a finished or cancelled
        // order leaves nothing on the map.
        if (currentStatus == 0) {
            driverImageSet = false;
            displaySearchingMarker(false);
            this.mMapView.getOverlays().remove(this.taxiLocationsOverlay5);
            this.mMapView.getOverlays().remove(this.customerLocationOverlay);
            this.mMapView.getOverlays().remove(this.taxiDrivingToMeOverlay);
            this.mMapView.getOverlays().remove(this.myPath);

            // The cancel row is swapped back for the booking buttons only when it is showing, so
            // the buttons are not forced visible otherwise.
            if (findViewById(R.id.llBookingCancelButton).getVisibility() == View.VISIBLE) {
                findViewById(R.id.llBookingCancelButton).setVisibility(View.GONE);
                findViewById(R.id.llBookingButtons).setVisibility(View.VISIBLE);
            }

            // In Ekstra mode the time display replaces the status display whenever there is no
            // order.
            if (AppSettings.getEnableEkstraMode() && rlTimeDisplay != null) {
                rlTimeDisplay.setVisibility(View.VISIBLE);

                if (llStatusDisplay != null)
                    llStatusDisplay.setVisibility(View.GONE);
            }
        }

        if (response instanceof GetRouteBetweenPointsResponse) {

            final ArrayList<GeoPoint> geoPoints = new ArrayList<>();

            // A coordinate pair with a zero in either half counts as not yet known and is left
            // out. For example, if no taxi is assigned yet, only the target goes to the router. If
            // neither is set, the list is empty.
            if (myAssignedTaxiLat != 0 && myAssignedTaxiLon != 0)
                geoPoints.add(new GeoPoint(myAssignedTaxiLat, myAssignedTaxiLon));
            if (bookedTargetLat != 0 && bookedTargetLon != 0)
                geoPoints.add(new GeoPoint(bookedTargetLat, bookedTargetLon));
            final RoadManager roadManager = new OSRMRoadManager(this);

            final MainActivity activity = this;
            // Falls back to the server-supplied points when road routing fails
            new Thread(() -> {
                Road road = roadManager.getRoad(geoPoints);
                Polyline roadOverlay;
                if (road.mStatus == Road.STATUS_OK) {
                    roadOverlay = RoadManager.buildRoadOverlay(road);
                } else {
                    roadOverlay = new Polyline();
                    roadOverlay.setPoints(((GetRouteBetweenPointsResponse) response).getPoints());
                }
                roadOverlay.setColor(ContextCompat.getColor(getApplicationContext(), R.color.darkgray));
                roadOverlay.setWidth(5);
                // The route goes in at index 0 so it is drawn beneath the markers. The old path is
                // removed only after the new one is added, so there is never a frame without a
                // route.
                activity.mMapView.getOverlays().add(0, roadOverlay);
                activity.mMapView.getOverlays().remove(myPath);
                myPath = roadOverlay;
                activity.mMapView.postInvalidate();
            }).start();

            // The map centre is the plain average of taxi and target. For example, taxi (45.0,
            // 19.0) and target (45.2, 19.4) give (45.1, 19.2).
            GeoPoint location = new GeoPoint((myAssignedTaxiLat + bookedTargetLat) / 2, (myAssignedTaxiLon + bookedTargetLon) / 2);

            ArrayList<GeoPoint> geoPoints2 = new ArrayList<>();

            // Index 0 seeds all four extremes, so the starting zeros never widen the box. Unlike
            // the routing list, both points are always added here, even when zero.
            double maxLat = 0, minLat = 0, maxLon = 0, minLon = 0;

            geoPoints2.add(new GeoPoint(myAssignedTaxiLat, myAssignedTaxiLon));
            geoPoints2.add(new GeoPoint(bookedTargetLat, bookedTargetLon));

            for (int i = 0; i < geoPoints2.size(); i++) {
                if (geoPoints2.get(i) != null) {
                    double latitude = geoPoints2.get(i).getLatitude();
                    double longitude = geoPoints2.get(i).getLongitude();
                    if (i == 0 || latitude > maxLat)
                        maxLat = latitude;
                    if (i == 0 || latitude < minLat)
                        minLat = latitude;

                    if (i == 0 || longitude < minLon)
                        minLon = longitude;
                    if (i == 0 || longitude > maxLon)
                        maxLon = longitude;
                }
            }


            // BoundingBox takes north, east, south, west. For example, points (45.0, 19.4) and
            // (45.2, 19.0) give north 45.2, east 19.4, south 45.0, west 19.0.
            BoundingBox boundingBox = new BoundingBox(maxLat, maxLon, minLat, minLon);


            // The route is framed automatically only while the user has not panned. mapHasMoved is
            // static, so its value is shared by every instance.
            if (!mapHasMoved) {
                dynamicCenterMap(location);

                mMapView.zoomToBoundingBox(boundingBox, true);
            }

        } else if (response instanceof CancelOrderResponse && ((CancelOrderResponse) response).getCancelOrderStatus() == 0) {
            startRepeatingTask();

            frameMap.removeView(this.view);
            Settings settings = Settings.getInstance(this);
            db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
            UnregisterSettings unregs = UnregisterSettings.getInstance(this);

            unregs.setDevicebook("3");
            NotificationSettings s = NotificationSettings.getInstance(this);
            s.setTaxiOnWay("0");
            s.setBookComplete("0");
            s.setCustomerInCar("0");

            if (repeatTask != null)
                repeatTask.cancel();
            myLayout.setVisibility(LinearLayout.VISIBLE);
            tvCenter.setVisibility(View.VISIBLE);
            // With show_driver_id set, myLayout stays hidden even though it was just made visible.
            if (getResources().getBoolean(R.bool.show_driver_id))
                myLayout.setVisibility(LinearLayout.GONE);

            // Each cancel path removes the customer pin, so the next order starts from a clean
            // map.
            mMapView.getOverlays().remove(customerLocationOverlay);
            // Restoring the button's id together with its label puts it back into its booking
            // role.
            btnBookNow.setId(R.id.book_now_button);
            txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
            // mActivityState is set to 1 after every cancellation outcome.
            mActivityState = 1;
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.OrderCancelled, null);

            // Only status 0 re-enables the booking button. For statuses 1 to 3 it keeps whatever
            // enabled state it had.
            this.btnBookNow.setEnabled(true);

            // Any running lookup is cancelled first, so only one GetCentralLocation task is alive
            // at a time.
            if (gcl != null)
                gcl.cancel(true);
            gcl = new GetCentralLocation();
            gcl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (response instanceof CancelOrderResponse && ((CancelOrderResponse) response).getCancelOrderStatus() == 1) {

            frameMap.removeView(this.view);
            startRepeatingTask();
            Settings settings = Settings.getInstance(this);
            db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
            if (repeatTask != null)
                repeatTask.cancel();
            myLayout.setVisibility(LinearLayout.VISIBLE);
            tvCenter.setVisibility(View.VISIBLE);
            if (getResources().getBoolean(R.bool.show_driver_id))
                myLayout.setVisibility(LinearLayout.GONE);

            mMapView.getOverlays().remove(customerLocationOverlay);
            btnBookNow.setId(R.id.book_now_button);
            txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
            mActivityState = 1;
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce1), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
        } else if (response instanceof CancelOrderResponse && ((CancelOrderResponse) response).getCancelOrderStatus() == 2) {
            frameMap.removeView(this.view);
            startRepeatingTask();
            Settings settings = Settings.getInstance(this);
            db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
            if (repeatTask != null)
                repeatTask.cancel();
            myLayout.setVisibility(LinearLayout.VISIBLE);
            tvCenter.setVisibility(View.VISIBLE);
            if (getResources().getBoolean(R.bool.show_driver_id))
                myLayout.setVisibility(LinearLayout.GONE);

            mMapView.getOverlays().remove(customerLocationOverlay);
            btnBookNow.setId(R.id.book_now_button);
            txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
            mActivityState = 1;
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce2), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
        } else if (response instanceof CancelOrderResponse && ((CancelOrderResponse) response).getCancelOrderStatus() == 3) {

            frameMap.removeView(this.view);
            startRepeatingTask();
            Settings settings = Settings.getInstance(this);
            db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
            if (repeatTask != null)
                repeatTask.cancel();
            myLayout.setVisibility(LinearLayout.VISIBLE);
            tvCenter.setVisibility(View.VISIBLE);
            if (getResources().getBoolean(R.bool.show_driver_id))
                myLayout.setVisibility(LinearLayout.GONE);

            mMapView.getOverlays().remove(customerLocationOverlay);
            btnBookNow.setId(R.id.book_now_button);
            txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
            mActivityState = 1;
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce3), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
        } else if (response instanceof GetStatusResponse && ((GetStatusResponse) response).getStatus() == 1) {
            onSearchingForTaxiResponse();
        } else if (response instanceof GetStatusResponse && ((GetStatusResponse) response).getStatus() == 0) {
            onNoOrderResponse();
        } else if (response instanceof GetStatusResponse && ((GetStatusResponse) response).getStatus() == 2) {
            GetStatusResponse response1 = (GetStatusResponse) response;
            onTaxiDrivingToMeResponse(response1);
        } else if (response instanceof GetStatusResponse && ((GetStatusResponse) response).getStatus() == 3) {
            GetStatusResponse response1 = (GetStatusResponse) response;
            onDrivingResponse(response1);
        } else if (response instanceof GetStatusResponse && ((GetStatusResponse) response).getStatus() == 4) {
            GetStatusResponse response1 = (GetStatusResponse) response;
            onBookCompleteResponse(response1);
        } else if (response instanceof LogOffResponse && response.getResponse() == 0) {
            // The login flag is cleared before the login screen opens, with request code 4 for the
            // result.
            Intent login = new Intent(this, ActivityLogin.class);
            Settings settings = Settings.getInstance(getApplicationContext());

            settings.setLoginAtive(false);

            startActivityForResult(login, 4);
        } else if (response instanceof LogOffResponse && response.getResponse() == 1) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_connectivity_error), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
        } else if (response instanceof GetData) {

            currentStatus = 0;
            Model.currentState = Model.SessionState.WithoutOrder;

            showHideMessageButton(false, -1);

            GetData getDataResponse = (GetData) response;
            // The count comes from the latitude array. The lon, title, imsi, status and
            // alternate-host arrays must be at least as long.
            int entries = getDataResponse.getLat().length;

            items = new ArrayList<>();

            if (AppSettings.getEnableDisplayOnlyNearestNVehicles()) {

                // The array is sized to every entry even when units are hidden from this user. In
                // that case it stays all null, and displaySortedMarkers still runs.
                sortedMarkers = new UnitMarker[entries];

                if (AppSettings.getEnableUnitDisplayForUnregisteredUsers() || Settings.getInstance(getApplicationContext()).getLoginActive()) {

                    for (int i = 0; i < entries; i++) {
                        Double lat = getDataResponse.getLat()[i];
                        Double lon = getDataResponse.getLon()[i];
                        // The plate is not part of this response. The field is set to the "null"
                        // marker that other code treats as absent.
                        carPlate = "null";
                        unitId = getDataResponse.getTitle()[i];
                        String imsi = getDataResponse.getImsi()[i];
                        int status = getDataResponse.getStatus()[i];
                        int idAlternateHost = getDataResponse.getIdAlternateHost()[i];

                        // A positive alternate-host id selects the constructor that records it.
                        // Zero or negative uses the plain one.
                        if (idAlternateHost > 0)
                            sortedMarkers[i] = new UnitMarker(new GeoPoint(lat, lon), unitId, imsi, carPlate, status, idAlternateHost);
                        else
                            sortedMarkers[i] = new UnitMarker(new GeoPoint(lat, lon), unitId, imsi, carPlate, status);

                    }
                }

                displaySortedMarkers();
            } else {
                // Alternate-host circles are drawn for every user. The unit markers are drawn only
                // for logged-in users, or when display for unregistered users is enabled.
                drawAlternateHostsCircles();

                if (AppSettings.getEnableUnitDisplayForUnregisteredUsers() || Settings.getInstance(getApplicationContext()).getLoginActive())
                    new DrawMapMarkers().execute(response);
            }

        } else if (response instanceof GetAvailableTaxiNumberResponse) {

            currentStatus = 0;
            Model.currentState = Model.SessionState.WithoutOrder;

            showHideMessageButton(false, -1);

            // While a driver panel is open, the available-count banner does not replace it.
            if (!driverMarkerOpened) {
                frameMap.removeView(this.view);
                if (repeatTask != null)
                    repeatTask.cancel();
                int taxiNumber = ((GetAvailableTaxiNumberResponse) response).getFree();
                this.view = getLayoutInflater().inflate(R.layout.my_custom_dialog, this.frameMap, false);
                TextView mAlertCenter = (TextView) this.view.findViewById(R.id.myalertCenter);

                // The banner is still inflated and added when hidden, so this.view always holds
                // the current overlay view.
                mAlertCenter.setVisibility(AppSettings.getHideAvailableTaxisDisplay() ? View.GONE : View.VISIBLE);

                // The count is wrapped in the main colour and the message in white. For example, 7
                // free taxis shows "7" in the main colour, followed by the available_taxi text.
                String freetx = Integer.toString(taxiNumber);
                String availableMessage = getResources().getString(R.string.available_taxi);
                mAlertCenter.setText(Html.fromHtml("<font color=" + AppSettings.getMainColor() + ">" + freetx + "</font> <font color=#ffffff>" + availableMessage + "</font>"));

                llDriverMain = (LinearLayout) this.view.findViewById(R.id.llDriverMain);

                if (llDriverMain != null) {
                    llDriverMain.setVisibility(View.GONE);
                }

                frameMap.addView(this.view);
            }
        } else if (response instanceof RequestCategoriesResponse) {
            // The shared static category lists are replaced by the response's lists. Every
            // instance sees the new ones.
            if (response.getResponse() == 0) {
                if (vehicleCategories == null)
                    vehicleCategories = new ArrayList<String>();

                if (driverCategories == null)
                    driverCategories = new ArrayList<String>();

                driverCategories = ((RequestCategoriesResponse) response).getDriverCategories();
                vehicleCategories = ((RequestCategoriesResponse) response).getVehicleCategories();
            }
        } else if (response instanceof GetInformationAboutUnit) {
            String unit = ((GetInformationAboutUnit) response).getUnitCode();
            String driver = ((GetInformationAboutUnit) response).getDriverName();
            String carPlate = ((GetInformationAboutUnit) response).getCarPlate();
            String base64String = ((GetInformationAboutUnit) response).getBase64EncodedImage();
            double averageRating = ((GetInformationAboutUnit) response).getAverageRating();

            // The panel is rebuilt when none is open, or when it shows a different unit. A
            // repeated response for the same unit leaves the open panel untouched. tvUnitId still
            // refers to the previous panel when this check runs.
            if (!driverMarkerOpened || ((tvUnitId != null) && tvUnitId.getText().toString().compareTo(unit) != 0)) {
                this.driverMarkerOpened = true;
                frameMap.removeView(this.view);

                this.view = getLayoutInflater().inflate(R.layout.my_custom_dialog, this.frameMap, false);

                if (!getResources().getBoolean(R.bool.use_old_taxi_info_display)) {
                    llDriverMain = (LinearLayout) this.view.findViewById(R.id.llDriverMain);
                    LinearLayout layoutIn = (LinearLayout) llDriverMain.findViewById(R.id.myLayoutIn);
                    tvDriverName = (TextView) layoutIn.findViewById(R.id.tvDriverName);
                    tvUnitId = (TextView) layoutIn.findViewById(R.id.tvUnitId);
                    tvUnitIdTag = (TextView) layoutIn.findViewById(R.id.tvUnitIdTag);
                    tvCarPlate = (TextView) layoutIn.findViewById(R.id.tvCarPlate);
                    tvCarPlateTag = (TextView) layoutIn.findViewById(R.id.tvCarPlateTag);

                    ivDriverImage = (ImageView) layoutIn.findViewById(R.id.ivDriverImage);

                    ratingBarAverageRide = (RatingBar) layoutIn.findViewById(R.id.ratingBarAverageRide);
                    tvAverageRating = (TextView) layoutIn.findViewById(R.id.tvAverageRating);
                    tvAverageRatingValue = (TextView) layoutIn.findViewById(R.id.tvAverageRatingValue);

                    ivPullUpArrow = (ImageView) this.view.findViewById(R.id.ivPullUpArrow);

                    this.tvCarModel = (TextView) layoutIn.findViewById(R.id.tvCarModel);
                    this.tvCarModelTag = (TextView) layoutIn.findViewById(R.id.tvCarModelTag);

                    final MainActivity activity = (MainActivity) this;

                    // This keeps the numeric label in step with the bar whenever the rating
                    // changes.
                    ratingBarAverageRide.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
                        if (tvAverageRatingValue != null)
                            tvAverageRatingValue.setText(String.valueOf(rating));
                    });

                    if (ivPullUpArrow != null) {
                        ivPullUpArrow.setVisibility(View.VISIBLE);

                        // The driver panel is hidden only when the slide-up animation ends, so the
                        // slide stays visible until it finishes.
                        ivPullUpArrow.setOnClickListener(view -> {

                            if (llDriverMain != null) {
                                ObjectAnimator animator = AnimatorHelper.createUpSlideAnimation(this.view, activity);

                                animator.addListener(new AnimatorListenerAdapter() {

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        llDriverMain.setVisibility(View.GONE);
                                    }

                                });

                                animator.start();
                            }

                        });
                    }

                    if (llDriverMain != null) {
                        llDriverMain.setVisibility(View.VISIBLE);

                        // Tapping the panel offers an order on this unit, but only when
                        // enable_order_on_specific_unit is set. "{0}" in the message is replaced
                        // by the unit code.
                        llDriverMain.setOnClickListener(view -> {
                            if (getResources().getBoolean(R.bool.enable_order_on_specific_unit)) {
                                hapticDialog.showHapticDialog(getResources().getString(R.string.order_on_unit_title),
                                        getResources().getString(R.string.order_on_unit_message).replace("{0}", unit),
                                        HapticDialog.HapticDialogButtonType.YesNo, hapticDialogResultListener,
                                        HapticDialog.HapticDialogType.OrderOnSelectedRide, unit);
                            }
                        });
                    }

                }

                // The panel is attached before its fields are filled. Every visibility change
                // below acts on views that are already on screen.
                frameMap.addView(this.view);

                if (!getResources().getBoolean(R.bool.use_old_taxi_info_display)) {
                    this.tvCarModel.setVisibility(View.GONE);
                    this.tvCarModelTag.setVisibility(View.GONE);

                    // The literal string "null" marks an absent field throughout these responses,
                    // alongside the empty string.
                    if (carPlate.length() > 0 && carPlate.compareTo("null") != 0 && tvCarPlate != null) {
                        tvCarPlate.setText(carPlate);
                        tvCarPlate.setVisibility(View.VISIBLE);
                    } else if (tvCarPlate != null && tvCarPlateTag != null) {
                        tvCarPlate.setVisibility(View.GONE);
                        tvCarPlateTag.setVisibility(View.GONE);
                    }

                    if (driver.length() > 0 && driver.compareTo("null") != 0 && tvDriverName != null) {
                        tvDriverName.setText(driver);
                        tvDriverName.setVisibility(View.GONE);
                    } else if (tvDriverName != null) {
                        tvDriverName.setVisibility(View.GONE);
                    }

                    if (unit.length() > 0 && unit.compareTo("null") != 0 && tvUnitId != null) {
                        // The photo is considered only when a unit code is present. Base64 flag 0
                        // is the default alphabet. BitmapFactory.decodeByteArray returns null for
                        // bytes it cannot decode.
                        if (!base64String.equals("null")) {
                            byte[] imageBytes = Base64.decode(base64String, 0);
                            Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                            if (ivDriverImage != null) {
                                ivDriverImage.setImageBitmap(bmp);
                                // driverImageSet is true only while a decoded photo, rather than
                                // the placeholder, is on ivDriverImage.
                                driverImageSet = true;
                            }
                        } else {
                            ivDriverImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi_gray_placeholder));

                            driverImageSet = false;
                        }

                        tvUnitId.setText(unit);
                        tvUnitId.setVisibility(View.VISIBLE);
                    } else if (tvUnitId != null && tvUnitIdTag != null) {
                        tvUnitId.setVisibility(View.GONE);
                        tvUnitIdTag.setVisibility(View.GONE);
                    }

                    // A positive rating shows the bar and its numeric value. Exactly zero shows
                    // the "unavailable" text instead. A negative value leaves the widgets as
                    // inflated.
                    if (averageRating > 0 && ratingBarAverageRide != null) {
                        ratingBarAverageRide.setRating((float) averageRating);
                        ratingBarAverageRide.setVisibility(View.VISIBLE);
                        tvAverageRating.setVisibility(View.GONE);
                        tvAverageRatingValue.setVisibility(View.VISIBLE);
                        tvAverageRatingValue.setText(String.valueOf(averageRating));
                    } else if (tvAverageRating != null && ratingBarAverageRide != null && averageRating == 0) {
                        tvAverageRating.setText(getResources().getString(R.string.rating_unavailable));
                        tvAverageRating.setVisibility(View.VISIBLE);
                        ratingBarAverageRide.setVisibility(View.GONE);
                        tvAverageRatingValue.setVisibility(View.GONE);
                    }
                }
            }
        } else if (response instanceof AddAnonymousAppUserLocallyForEkstraResponse) {
            // The returned id is kept both in Model and in the stored settings, so it is still
            // there after a restart.
            AddAnonymousAppUserLocallyForEkstraResponse resp = (AddAnonymousAppUserLocallyForEkstraResponse) response;

            Model.ekstraIdAppUser = resp.getEkstraIdAppUser();

            Settings settings = Settings.getInstance(getApplicationContext());

            settings.setEkstraIdAppUser(Model.ekstraIdAppUser);

            String imei = androidId.getAndroidId();

            // The follow-up registration needs either a device id or an email. It is sent only in
            // Ekstra mode, with an empty device token.
            if (imei.compareTo("") != 0 || settings.getEmail().compareTo("") != 0) {
                SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());

                if (AppSettings.getEnableEkstraMode()) {
                    AddAppUserLocallyForEkstra req = new AddAppUserLocallyForEkstra();

                    req.setName(settings.getName()).setSurname(settings.getSurname())
                            .setPhone(settings.getMobile()).setEmail(settings.getEmail()).setPassword(settings.getPassword())
                            .setDeviceToken("").setDeviceType("android").setImei(imei)
                            .setEkstraIdAppUser(settings.getEkstraIdAppUser());

                    sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
                }
            }
        }
    }


    // The available-count response changes only the banner, so the map redraw is skipped for it.
    if (!(response instanceof GetAvailableTaxiNumberResponse))
        mMapView.postInvalidate();

    // Whenever a location fix exists, the user's position is re-marked after every response.
    // dontRefreshAfterScroll is set first, so it is already in place when markMyLocation runs.
    if (myTrueLocation != null) {
        this.dontRefreshAfterScroll = true;

        markMyLocation();
    }
    }
}
